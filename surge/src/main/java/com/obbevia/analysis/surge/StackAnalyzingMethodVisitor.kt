/*
 * Derives data-flow statuses for one method once its bytecode is complete. Visit events are
 * forwarded into a MethodNode; visitEnd then runs an ASM Analyzer with SourceInterpreter to get a
 * stack frame for each instruction. For each reachable MethodInsnNode, the popped argument values
 * are traced back to the current method's parameters and recorded as ConfirmAffect. The values on
 * the stack of the last reachable frame are then checked the same way, giving ConfirmAffect or
 * MayAffect against ReturnValue. All results go into the statuses set of the owning
 * SurgeAnalyzeClosure.
 */
package com.obbevia.analysis.surge

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Type
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.analysis.Analyzer
import org.objectweb.asm.tree.analysis.AnalyzerException
import org.objectweb.asm.tree.analysis.Frame

/**
 * Checks MethodNodes using ASM to find method calls and responds to those found with new `ConfirmAffect` and `MayAffect` statuses.
 *
 * @property outer Parent `SurgeAnalyzeClosure`
 */
class StackAnalyzingMethodVisitor(
        private val outer: SurgeAnalyzeClosure,
        private val methodNode: MethodNode,
        api: Int,
        methodVisitor: MethodVisitor
) : MethodVisitor(api, methodVisitor) {
    override fun visitEnd() {
        // Delegates first, so the MethodNode that receives these events holds the whole
        // instruction list before it is analyzed.
        super.visitEnd()

        val analyzer = Analyzer(SourceInterpreter())
        val frames = try {
            analyzer.analyze(outer.className, methodNode)
        } catch (e: AnalyzerException) {
            // A method the analyzer rejects yields no statuses at all.
            return
        }
        // An empty array means there are no instructions to examine, as with an abstract method.
        if (frames.isEmpty()) {
            return
        }
        // Frames are indexed like the instructions, so zipping pairs each instruction with the
        // frame before it runs; unreachable instructions get null frames.
        val insnToFrame = methodNode.instructions.toArray().zip(frames).toMap()
        val currentMethod = MethodInfo(outer.className ?: "", methodNode.name, stripReturnValue(methodNode.desc))
        val invokeMethodInstructions = insnToFrame.keys.filterIsInstance<MethodInsnNode>().map { insn ->
            val frame = insnToFrame[insn] ?: return@map null
            InvokeMethodInstruction(
                    MethodInfo(insn.owner, insn.name, stripReturnValue(insn.desc)),
                    stackToArgs(frame, insn)
            )
        }.filterNotNull()
        for ((callee, args) in invokeMethodInstructions) {
            for ((index, value) in args.withIndex()) {
                // Each call argument whose value may come from a parameter slot of the current
                // method yields one ConfirmAffect, keyed by the callee's argument index.
                value.sources.filterIsInstance<Variable>().filter { currentMethod.descriptor.isArg(it.index) }.forEach { variable ->
                    val argPosition = currentMethod.descriptor.argPosition(variable.index)
                    val argument = MethodArgument(currentMethod, argPosition, currentMethod.descriptor.argAt(variable.index))
                    val type = Type.getArgumentTypes(callee.descriptor)[index]
                    outer.statuses += ConfirmAffect(argument, MethodCallArgument(callee, index, type.toJavaType()))
                }
            }
        }

        // The frame of the last reachable instruction serves as the return frame; without one, the
        // return checks are skipped.
        val returnFrame = frames.lastOrNull { it != null } ?: return
        val sources = (0 until returnFrame.stackSize).flatMap { i ->
            returnFrame.getStack(i).sources
        }
        outer.statuses += sources.filterIsInstance<Variable>().filter { methodNode.desc.isArg(it.index) }.map {
            ConfirmAffect(MethodArgument(
                    currentMethod,
                    methodNode.desc.argPosition(it.index),
                    methodNode.desc.argAt(it.index)
            ), ReturnValue)
        }
        // If the returned value came from another call, parameters that fed that call's arguments
        // may only affect the result, so MayAffect also records the intermediate callee.
        for (methodReturnValueSource in sources.filterIsInstance<MethodReturnValue>()) {
            val returnFrom = methodReturnValueSource.returnFrom
            outer.statuses += methodReturnValueSource.argSources.filterIsInstance<Variable>().filter { methodNode.desc.isArg(it.index) }.map {
                MayAffect(MethodArgument(
                        currentMethod,
                        methodNode.desc.argPosition(it.index),
                        methodNode.desc.argAt(it.index)
                ), returnFrom, ReturnValue)
            }
        }
    }

    private fun stackToArgs(frame: Frame<SourceValue>, insn: MethodInsnNode): List<SourceValue> {
        val copiedFrame = Frame(frame)
        // Pops one value per declared argument from a copy, so the analyzer's frame stays intact
        // and an instance call's receiver is left on the stack. Reversing restores declaration
        // order: for (IJ)V with stack [recv, a, b], the pops give [b, a] and the result is [a, b].
        val popped = (0.until(Type.getArgumentTypes(insn.desc).size)).map { copiedFrame.pop() }
        return popped.asReversed()
    }
}
