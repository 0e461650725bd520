/*
 * An Affected target: the argument at position in a call to method.
 */
package com.obbevia.analysis.surge

data class MethodCallArgument(
        val method: MethodInfo,
        val position: Int,
        val type: JavaType): Affected() {}
