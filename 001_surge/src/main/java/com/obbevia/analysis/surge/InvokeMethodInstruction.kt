package com.obbevia.analysis.surge

/**
 * Internal ASM helper class.
 */
internal data class InvokeMethodInstruction(
    val methodInfo: MethodInfo,
    val args: List<SourceValue>
)
