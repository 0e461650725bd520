package com.obbevia.analysis.surge

import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.analysis.Interpreter

/**
 * ASM interpreter that tells for each value the `Source`s it came from: the arguments of the analysed method
 * (as `Variable`s counted from its first argument), the fields read and the values returned from called methods.
 */
class SourceInterpreter : Interpreter<SourceValue>(api) {
    override fun newValue(type: Type?): SourceValue? =
            if (type == Type.VOID_TYPE) null else SourceValue(type?.size ?: 1)

    override fun newParameterValue(isInstanceMethod: Boolean, local: Int, type: Type): SourceValue = when {
        // `this` is no argument
        isInstanceMethod && local == 0 -> SourceValue(type.size)
        isInstanceMethod -> SourceValue(type.size, setOf(Variable(local - 1)))
        else -> SourceValue(type.size, setOf(Variable(local)))
    }

    override fun newOperation(insn: AbstractInsnNode): SourceValue = when (insn.opcode) {
        LCONST_0, LCONST_1, DCONST_0, DCONST_1 -> SourceValue(2)
        LDC -> SourceValue(if ((insn as LdcInsnNode).cst is Long || insn.cst is Double) 2 else 1)
        GETSTATIC -> fieldRead(insn as FieldInsnNode)
        else -> SourceValue(1)
    }

    override fun copyOperation(insn: AbstractInsnNode, value: SourceValue) = value

    override fun unaryOperation(insn: AbstractInsnNode, value: SourceValue): SourceValue = when (insn.opcode) {
        LNEG, DNEG, I2L, I2D, L2D, F2L, F2D, D2L -> SourceValue(2, value.sources)
        GETFIELD -> fieldRead(insn as FieldInsnNode)
        else -> SourceValue(1, value.sources)
    }

    override fun binaryOperation(insn: AbstractInsnNode, value1: SourceValue, value2: SourceValue): SourceValue {
        val size = when (insn.opcode) {
            LALOAD, DALOAD, LADD, DADD, LSUB, DSUB, LMUL, DMUL, LDIV, DDIV, LREM, DREM,
            LSHL, LSHR, LUSHR, LAND, LOR, LXOR -> 2
            else -> 1
        }
        return SourceValue(size, value1.sources + value2.sources)
    }

    // Array stores push nothing
    override fun ternaryOperation(insn: AbstractInsnNode, value1: SourceValue, value2: SourceValue, value3: SourceValue): SourceValue? = null

    override fun naryOperation(insn: AbstractInsnNode, values: List<SourceValue>): SourceValue? {
        if (insn !is MethodInsnNode) {
            // invokedynamic (string concatenation, say) and multianewarray compute their value from their operands
            val size = if (insn is InvokeDynamicInsnNode) Type.getReturnType(insn.desc).size else 1
            return SourceValue(size, values.flatMap { it.sources }.toSet())
        }
        // The receiver is no argument; a call's result among the arguments counts with the sources of its own
        // arguments, so that the sources stay finite through loops
        val argSources = values.takeLast(Type.getArgumentCount(insn.desc)).flatMap { it.sources }.flatMap {
            if (it is MethodReturnValue) it.argSources else setOf(it)
        }.toSet()
        val returnFrom = MethodInfo(insn.owner, insn.name, stripReturnValue(insn.desc))
        return SourceValue(Type.getReturnType(insn.desc).size, setOf(MethodReturnValue(returnFrom, argSources)))
    }

    override fun returnOperation(insn: AbstractInsnNode, value: SourceValue, expected: SourceValue) {}

    override fun merge(value1: SourceValue, value2: SourceValue): SourceValue =
            if (value1.getSize() == value2.getSize() && value1.sources.containsAll(value2.sources)) value1
            else SourceValue(minOf(value1.getSize(), value2.getSize()), value1.sources + value2.sources)

    private fun fieldRead(insn: FieldInsnNode) =
            SourceValue(Type.getType(insn.desc).size, setOf(Field(insn.owner, insn.name, insn.desc)))
}
