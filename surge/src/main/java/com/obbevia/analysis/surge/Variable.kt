package com.obbevia.analysis.surge

/**
 * A surge argument variable. Corresponds to the value of the local variable at `index`
 */
data class Variable(val index: Int) : Source()
