/*
 * Sealed root for targets an argument may affect; MethodCallArgument extends it.
 */
package com.obbevia.analysis.surge

sealed class Affected
