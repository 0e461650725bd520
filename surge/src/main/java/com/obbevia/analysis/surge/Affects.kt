/*
 * Pairs a method argument with the Affected target it reaches.
 */
package com.obbevia.analysis.surge

data class Affects(
        val argument: MethodArgument,
        val affected: Affected)
