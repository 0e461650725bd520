/*
 * Tests the surge analysis end to end by compiling small Java classes with the system compiler and
 * comparing which method arguments reach called methods' arguments or the return value. Affects
 * pairs a MethodArgument, which counts arguments from 0, with its target, and MethodInfo
 * descriptors keep only the parameter list. Further tests cover loops, return values resolved
 * across classes in a jar, tryResolve on hand-made statuses, and the descriptor helpers.
 */
package com.obbevia.analysis.surge

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.assertTimeoutPreemptively
import org.objectweb.asm.Type
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.time.Duration
import java.util.jar.JarEntry
import java.util.jar.JarInputStream
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider

class SurgeTest {
    /**
     * Calc mixes a static call, an unused long argument, an instance method that prints, and a
     * string concatenation.
     */
    private val calc = listOf(
            "public class Calc {",
            "  static int id(int x) { return x; }",
            "  static int wrap(long pad, int y) { return id(y); }",
            "  int twice(String s, int z) { System.out.println(s); return z * 2; }",
            "  static String greet(String name) { return \"Hello \" + name; }",
            "}")
    private val string = JavaType.Object("java.lang.String", "Ljava/lang/String;")
    private val id = MethodInfo("Calc", "id", "(I)")
    private val wrap = MethodInfo("Calc", "wrap", "(JI)")
    private val twice = MethodInfo("Calc", "twice", "(Ljava/lang/String;I)")
    private val greet = MethodInfo("Calc", "greet", "(Ljava/lang/String;)")
    /**
     * The long pad in wrap takes two variables, yet y is still argument 1; in twice, s is argument
     * 0 because this is not counted. pad reaches nothing and so has no entry, and System.out is a
     * field read, so only s reaches the argument of println.
     */
    private val calcAffects = setOf(
            Affects(MethodArgument(id, 0, JavaType.Primitive.Integer), ReturnValue),
            Affects(MethodArgument(wrap, 1, JavaType.Primitive.Integer), MethodCallArgument(id, 0, JavaType.Primitive.Integer)),
            Affects(MethodArgument(wrap, 1, JavaType.Primitive.Integer), ReturnValue),
            Affects(MethodArgument(twice, 0, string),
                    MethodCallArgument(MethodInfo("java/io/PrintStream", "println", "(Ljava/lang/String;)"), 0, string)),
            Affects(MethodArgument(twice, 1, JavaType.Primitive.Integer), ReturnValue),
            Affects(MethodArgument(greet, 0, string), ReturnValue))

    /** Compiles [code], the source of [className], with `javac -g`: the bytes of each class file it makes, by file name. */
    private fun compileWithDebugInfo(className: String, code: List<String>): Map<String, ByteArray> {
        val dir = Files.createTempDirectory("surge-test")
        val file = Files.write(dir.resolve("$className.java"), code).toString()
        // The compiler returns 0 on success; the null arguments leave it on the standard streams,
        // -g adds debug information and -d writes the class files into the temporary directory.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", dir.toString(), file))
        // use closes the directory listing, and the directory is deleted only after every class
        // file has been read into memory.
        return Files.list(dir).use { files ->
            files.filter { it.toString().endsWith(".class") }.toList().associate { it.fileName.toString() to Files.readAllBytes(it) }
        }.also { dir.toFile().deleteRecursively() }
    }

    @Test
    fun `analyzeClassFile reports which arguments reach calls and the return value`() {
        assertEquals(calcAffects, analyzeClassFile(compileClass("Calc", calc)))
    }

    @Test
    fun `a class compiled with debug information gives the same effects`() {
        // Debug information such as local variable tables must not change which arguments reach
        // what.
        val bytes = compileWithDebugInfo("Calc", calc).getValue("Calc.class")
        assertEquals(calcAffects, analyzeClassFile(ByteArrayInputStream(bytes)))
    }

    @Test
    fun `the analysis ends where a loop passes a call's result to the same call`() {
        // n is passed to floorDiv and its result flows back into n, so the value of each pass goes
        // into the next call.
        val code = listOf("public class Loop { static int halve(int n) { while (n > 9) n = Math.floorDiv(n, 2); return n; } }")
        val halve = MethodArgument(MethodInfo("Loop", "halve", "(I)"), 0, JavaType.Primitive.Integer)
        // The timeout makes the test fail if the sources keep growing and the analysis never ends.
        // Only argument 0 of floorDiv is expected, since the divisor is the constant 2.
        val affects = assertTimeoutPreemptively(Duration.ofSeconds(10)) { analyzeClassFile(compileClass("Loop", code)) }
        assertEquals(setOf(Affects(halve, ReturnValue),
                Affects(halve, MethodCallArgument(MethodInfo("java/lang/Math", "floorDiv", "(II)"), 0, JavaType.Primitive.Integer))),
                affects)
    }

    @Test
    fun `analyzeJar resolves a return value through a method of another class`() {
        // B nested in A, as classes that javac makes for Java 11 and later record in their attributes
        val classes = compileWithDebugInfo("A", listOf(
                "public class A {",
                "  static int outer(int x) { return B.inner(x); }",
                "  static class B { static int inner(int y) { return y; } }",
                "}"))
        // Both A.class and A$B.class go into one jar, so that the return value of inner can be
        // found while analysing outer.
        val jar = ByteArrayOutputStream()
        JarOutputStream(jar).use { out ->
            classes.forEach { (name, bytes) -> out.putNextEntry(JarEntry(name)); out.write(bytes) }
        }
        val affects = analyzeJar(JarInputStream(ByteArrayInputStream(jar.toByteArray())))
        assertTrue(Affects(MethodArgument(MethodInfo("A", "outer", "(I)"), 0, JavaType.Primitive.Integer), ReturnValue) in affects)
    }

    @Test
    fun `tryResolve confirms through a chain of calls and drops what stays unknown`() {
        fun arg(method: String) = MethodArgument(MethodInfo("C", method, "(I)"), 0, JavaType.Primitive.Integer)
        // a depends on the return of b, b on that of c, and c is confirmed, so the chain confirms
        // a and then b. d depends on Unknown.e, for which no status exists, so it is dropped.
        val statuses = setOf(
                MayAffect(arg("a"), MethodInfo("C", "b", "(I)"), ReturnValue),
                MayAffect(arg("b"), MethodInfo("C", "c", "(I)"), ReturnValue),
                ConfirmAffect(arg("c"), ReturnValue),
                MayAffect(arg("d"), MethodInfo("Unknown", "e", "(I)"), ReturnValue))
        assertEquals(setOf(Affects(arg("a"), ReturnValue), Affects(arg("b"), ReturnValue), Affects(arg("c"), ReturnValue)),
                tryResolve(statuses))
    }

    @Test
    fun `descriptor helpers count long and double as two variables`() {
        // The three object arguments take variables 0 to 2, the double takes 3 and 4, and the long
        // 5 and 6. So variable 6 belongs to argument 4, variable 4 to argument 3, variable 5 holds
        // a long, 6 is still an argument and 7 is past the end.
        val descriptor = "(Lfoo/OuterClass\$InnerClass;Lfoo/Bar;Lfoo/InnerClass2;DJ)Lfoo/Baz;"
        assertEquals(4, descriptor.argPosition(6))
        assertEquals(3, descriptor.argPosition(4))
        assertEquals(JavaType.Primitive.Long, descriptor.argAt(5))
        assertEquals(JavaType.Array(JavaType.Primitive.Integer), "([I)V".argAt(0))
        assertTrue(descriptor.isArg(6))
        assertFalse(descriptor.isArg(7))
        assertEquals("(Ljava/lang/String;)", stripReturnValue("(Ljava/lang/String;)V"))
        // void can be no parameter type, so its conversion throws.
        assertThrows<UnknownParameterTypeException> { Type.VOID_TYPE.toJavaType() }
    }
}
