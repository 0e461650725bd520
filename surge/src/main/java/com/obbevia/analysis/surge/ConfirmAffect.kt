/*
 * Status pairing an argument with its target; unlike MayAffect, no returning method.
 */
package com.obbevia.analysis.surge

data class ConfirmAffect(
        val argument: MethodArgument,
        val affected: Affected): Status()
