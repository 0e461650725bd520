package com.obbevia.analysis.surge

/**
 * The return value of the analysed method.
 */
data object ReturnValue : Affected()
