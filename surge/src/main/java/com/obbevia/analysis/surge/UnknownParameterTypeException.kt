/*
 * Runtime error carrying the ASM parameter Type that could not be handled.
 */
package com.obbevia.analysis.surge

import org.objectweb.asm.Type

data class UnknownParameterTypeException(val type: Type) : RuntimeException("Unknown parameter type: $type")
