/*
 * Models Java types as a closed hierarchy: eight singleton primitives, class types holding a name
 * and descriptor, and arrays wrapping their element type.
 */
package com.obbevia.analysis.surge

sealed class JavaType {
    sealed class Primitive : JavaType() {
        // Stringify as the simple class name, e.g. `Integer`, `Boolean`.
        override fun toString() = this::class.java.simpleName

        object Boolean : Primitive()
        object Integer : Primitive()
        object Double : Primitive()
        object Byte : Primitive()
        object Short : Primitive()
        object Long : Primitive()
        object Float : Primitive()
        object Char : Primitive()
    }

    data class Object(
            val className: String,
            val descriptor: String): JavaType()

    /**
     * Arrays nest, so int[][] becomes Array(Array(Integer)).
     */
    data class Array(
            val type: JavaType) : JavaType()
}
