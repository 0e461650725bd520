package com.obbevia.analysis.surge

/**
 * The value returned from the call of `returnFrom`, whose arguments came from `argSources`.
 */
data class MethodReturnValue(
        val returnFrom: MethodInfo,
        val argSources: Set<Source>): Source()
