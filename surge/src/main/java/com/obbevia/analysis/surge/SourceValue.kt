package com.obbevia.analysis.surge

import org.objectweb.asm.tree.analysis.Value

/**
 * An ASM analysis value of `size` words, together with the sources it came from.
 */
data class SourceValue(
        private val size: Int,
        val sources: Set<Source> = emptySet()): Value {
    override fun getSize() = size
}
