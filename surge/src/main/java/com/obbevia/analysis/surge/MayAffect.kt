package com.obbevia.analysis.surge

/**
 * A status that expresses some possibility: `argument` may affect `affected`
 * through the value returned from `returnFrom`.
 */
data class MayAffect(
        val argument: MethodArgument,
        val returnFrom: MethodInfo,
        val affected: Affected): Status()
