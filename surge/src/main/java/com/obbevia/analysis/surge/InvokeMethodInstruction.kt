package com.obbevia.analysis.surge

/**
 * Internal ASM helper class: a called method together with the stack values passed as its arguments.
 */
internal data class InvokeMethodInstruction(
    val methodInfo: MethodInfo,
    val args: List<SourceValue>
)
