/*
 * Cuts a method descriptor after its parameter list, dropping the return type.
 */
package com.obbevia.analysis.surge

/**
 * "(ILjava/lang/String;)V" becomes "(ILjava/lang/String;)"; with no ")" present, the result is
 * "()".
 */
fun stripReturnValue(methodDescriptor: String): String = methodDescriptor.substringBefore(")", "(") + ")"
