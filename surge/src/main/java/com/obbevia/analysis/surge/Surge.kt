package com.obbevia.analysis.surge

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.jar.JarInputStream
import javax.tools.JavaCompiler
import javax.tools.ToolProvider

import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes.ASM9
import org.objectweb.asm.Type

val api = ASM9

/**
 * Analyze contents of a Jar in order to figure out behaviour of the methods in that jar.
 * @param jarInputStream [JarInputStream] of a JAR file which will be analyzed.
 */
fun analyzeJar(jarInputStream: JarInputStream): Set<Affects> {
    val result = mutableSetOf<Status>()
    jarInputStream.use {
        var entry = it.nextJarEntry
        while(entry != null) {
            if (!entry.isDirectory && entry.name.endsWith(".class")) {
                result.addAll(analyze(ClassReader(it)))
            }
            entry = it.nextJarEntry
        }
    }
    return tryResolve(result)
}

/**
 * Analyze class file.
 * @param clazz [InputStream] of a class file
 */
fun analyzeClassFile(clazz: InputStream) = tryResolve(analyze(ClassReader(clazz)))

/**
 * Analyze class file.
 * @param clazz [ByteArray] with class file contents
 */
fun analyzeClassFile(clazz: ByteArray?) = tryResolve(analyze(ClassReader(clazz)))

/**
 * Given result of class analysis resolve to which argument of the method is it's return value assigned to.
 * @param analysisResult [Set] of unprocessed analyzis results containing [MayAffect] and [ConfirmAffect]
 */
fun tryResolve(analysisResult: Set<Status>): Set<Affects> {
    val maybeResults = analysisResult.filterIsInstance<MayAffect>()
    val confirmedResults = analysisResult.filterIsInstance<ConfirmAffect>()

    return if (maybeResults.isEmpty())
        confirmedResults.map { Affects(it.argument, it.affected) }.toSet()
    else {
        val affectsMap = mutableMapOf(*confirmedResults.map { it.argument.method to it.affected }.toTypedArray())

        val findFixedPoint = { input: List<Status> ->
            var hasChanged: Boolean
            var result = input
            // Repeat until no further MayAffect can be resolved to a confirmed return value
            do {
                hasChanged = false
                result = result.map { status ->
                    if (status is MayAffect) {
                        val affected = affectsMap[status.returnFrom]
                        when {
                            affected == null -> status
                            affected is ReturnValue -> {
                                hasChanged = true
                                affectsMap[status.argument.method] = ReturnValue
                                ConfirmAffect(status.argument, ReturnValue)
                            }
                            else -> status
                        }
                    } else status
                }
            } while (hasChanged)
            result
        }

        val maybeResultsFixedPoint = findFixedPoint(maybeResults)

        maybeResultsFixedPoint
                .union(confirmedResults)
                .filterIsInstance<ConfirmAffect>()
                .map { Affects(it.argument, it.affected) }
                .toSet()
    }
}

/**
 * Analyze class file using ASM library.
 * @param classReader [classReader] - ASM class reader.
 */
fun analyze(classReader: ClassReader) =
    mutableSetOf<Status>().also {
        classReader.accept(SurgeAnalyzeClosure(it, api), 0)
    }

/**
 * Get [JavaType] for method argument at [variableIndex] index.
 * @receiver a method descriptor: e.g. (Ljava/lang/Object;ID)Ljava/lang/System;
 * @param variableIndex the index instruction (ALOAD, ILOAD, DLOAD) refers to.
 */
fun String.argAt(variableIndex: Int): JavaType =
        Type.getArgumentTypes(this)[argPosition(variableIndex)].toJavaType()

internal fun Type.toJavaType(): JavaType {
    return when(this.sort) {
        Type.BOOLEAN -> JavaType.Primitive.Boolean
        Type.CHAR    -> JavaType.Primitive.Char
        Type.BYTE    -> JavaType.Primitive.Byte
        Type.SHORT   -> JavaType.Primitive.Short
        Type.INT     -> JavaType.Primitive.Integer
        Type.FLOAT   -> JavaType.Primitive.Float
        Type.LONG    -> JavaType.Primitive.Long
        Type.DOUBLE  -> JavaType.Primitive.Double
        Type.ARRAY   -> JavaType.Array(Type.getType(descriptor.substring(1)).toJavaType())
        Type.OBJECT  -> JavaType.Object(className, descriptor)
        else         -> throw UnknownParameterTypeException(this)
    }
}

fun String.isArg(variableIndex: Int): Boolean =
    variableIndex < methodArgSize(this)

/**
 * Get argument position of variable with [variableIndex] in the method descriptor this is called on.
 * Both doubles and longs take 2 positions in the list of variable indices.
 * E.g.:
 *  "(Lfoo/OuterClass\$InnerClass;Lfoo/Bar;Lfoo/InnerClass2;DJ)Lfoo/Baz;".argPosition(6) = 4
 */
fun String.argPosition(variableIndex: Int): Int {
    val rawPosition = Type.getArgumentTypes(this).foldIndexed(emptyList<Int>()) {
        idx, acc, type ->
            acc + (1..type.size).map { idx }
    }
    return rawPosition[variableIndex]
}

private fun methodArgSize(methodDescriptor: String) =
    Type.getArgumentTypes(methodDescriptor).sumBy { it.size }

/**
 * Compile Java class.
 * @param className the name of the class
 * @param code Java source code - each element of the list is a new line.
 */
fun compileClass(className: String, code: List<String>): ByteArray? {
    val compiler: JavaCompiler = ToolProvider.getSystemJavaCompiler()
    val fileManager = compiler.getStandardFileManager(null, null, null)

    val tempDir = Files.createTempDirectory("surge")
    try {
        val sourceFile = tempDir.resolve(Paths.get("$className.java"))
        val file = Files.write(sourceFile, code).toFile()
        // Prepare any input parameters
        val compilationUnits = fileManager.getJavaFileObjectsFromFiles(listOf(file))
        compiler.getTask(null, fileManager, null, null, null, compilationUnits).call()

        val classFile = tempDir.resolve(Paths.get("$className.class"))
        return Files.readAllBytes(classFile)
    } finally {
        fileManager.close()
        tempDir.toFile().deleteRecursively()
    }
}
