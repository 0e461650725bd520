package com.obbevia.analysis.surge

/**
 * Where a value on the stack or in a local variable came from.
 */
sealed class Source
