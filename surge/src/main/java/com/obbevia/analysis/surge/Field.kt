/*
 * A Source naming a field by owning class, name and descriptor.
 */
package com.obbevia.analysis.surge

data class Field(
        val className: String,
        val name: String,
        val descriptor: String): Source()
