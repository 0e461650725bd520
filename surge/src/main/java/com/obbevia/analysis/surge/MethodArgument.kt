package com.obbevia.analysis.surge

/**
 * Models the static type of argument at `position` in `method`, making it hyper-specific
 * to `method`.
 */
data class MethodArgument(
        val method: MethodInfo,
        val position: Int,
        val type: JavaType)
