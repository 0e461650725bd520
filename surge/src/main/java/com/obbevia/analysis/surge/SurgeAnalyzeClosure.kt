/*
 * A class visitor records the class name and hands each method to a StackAnalyzingMethodVisitor,
 * which fills a fresh MethodNode, analyzes it at visitEnd and adds results to the shared statuses
 * set.
 */
package com.obbevia.analysis.surge

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.tree.MethodNode

/**

 * Collects symbolic information from the methods of a visited class.

 * @property statuses Method status sink
 */
class SurgeAnalyzeClosure(val statuses: MutableSet<Status>, api: Int) : ClassVisitor(api) {
    /**
     * Null until visit runs; the method analysis then substitutes an empty string.
     */
    var className: String? = null

    override fun visit(version: Int,
                       access: Int,
                       name: String?,
                       signature: String?,
                       superName: String?,
                       interfaces: Array<out String>?) {
        this.className = name
    }

    /**
     * The node is both the analyzed tree and the delegate, so the forwarded events build it.
     */
    override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<out String>?): MethodVisitor =
            MethodNode(access, name, descriptor, signature, exceptions).let { node ->
                StackAnalyzingMethodVisitor(this, node, api, node)
            }


}
