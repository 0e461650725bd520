/*
 * Identifies a method; toString joins parts, e.g. Foo, bar, (I)V gives Foo.bar(I)V.
 */
package com.obbevia.analysis.surge

data class MethodInfo(
        val className: String,
        val methodName: String,
        val descriptor: String) {
    override fun toString() = "$className.$methodName$descriptor"
}
