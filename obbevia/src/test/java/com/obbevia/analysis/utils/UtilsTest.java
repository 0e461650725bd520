/*
 * Checks the archive and helper methods of Utils against archives that the tests build in memory
 * or in a JUnit temporary directory. Small builders make an empty class file with ASM, a tar or a
 * gzip stream from a map of entry names to bytes, and a jar that mixes two classes, a duplicate
 * path, a module-info.class, a folder and a text file. The tests then cover reading classes from
 * jars, finding the root of Python and RubyGems archives, unpacking tar entries, hashing, and the
 * bit-set, access-flag and descriptor helpers.
 */
package com.obbevia.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevia.methods.MethodInfo;
import com.zaxxer.sparsebits.SparseBitSet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class UtilsTest {
    @TempDir
    Path dir;

    /**
     * ClassWriter(0) computes neither frames nor stack sizes, which the class can do without
     * because it has no methods. The result is a public class of the given internal name that
     * extends Object.
     */
    private static byte[] classBytes(String internalName) {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, internalName, null, "java/lang/Object", null);
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A jar of two classes, one of them under two paths, beside a module-info.class, a folder and a text file. */
    private Path jar() throws IOException {
        // Insertion order fixes the order of entries in the jar, which the test of readEntries
        // relies on when it expects a/A before b/B.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("module-info.class", classBytes("module-info"));
        entries.put("a/", new byte[0]);
        entries.put("a/A.class", classBytes("a/A"));
        // The same class bytes under a second path, so a/A appears twice in the jar.
        entries.put("copy/a/A.class", classBytes("a/A"));
        entries.put("b/B.class", classBytes("b/B"));
        entries.put("README.txt", utf8("not a class"));
        Path jar = dir.resolve("lib.jar");
        // Closing the jar stream ends the last entry and writes the zip directory, so the file is
        // only complete once the try block has left. Each putNextEntry closes the entry before it.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return jar;
    }

    private static byte[] tar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                TarArchiveEntry tarEntry = new TarArchiveEntry(entry.getKey());
                // A tar header records the entry's length, so the size must be set before the
                // entry is put.
                tarEntry.setSize(entry.getValue().length);
                out.putArchiveEntry(tarEntry);
                out.write(entry.getValue());
                // Closing the entry ends its data before the next header is written.
                out.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GzipCompressorOutputStream(bytes)) {
            // The gzip trailer is written when the stream closes, so the bytes are read only after
            // the try block.
            out.write(data);
        }
        return bytes.toByteArray();
    }

    @Test
    void readEntriesHandsOnEachClassOnce() throws IOException {
        List<String> names = new ArrayList<>();
        Utils.readEntries(new JarInputStream(Files.newInputStream(jar())), classReader -> {
            names.add(classReader.getClassName());
            return Optional.empty();
        });
        // Only a/A and b/B come back, each once, although a/A is stored twice and the jar also
        // holds module-info.class, a folder and a text file.
        assertEquals(List.of("a/A", "b/B"), names);

        // A callback that returns a non-empty Optional ends the reading, and readEntries throws
        // that very exception, which assertSame checks by identity.
        IOException stop = new IOException("stop");
        assertSame(stop, assertThrows(IOException.class,
                () -> Utils.readEntries(new JarInputStream(Files.newInputStream(jar())), classReader -> Optional.of(stop))));
    }

    @Test
    void classReadersReadsTheClassesOfAJarFile() throws IOException {
        try (JarFile jar = new JarFile(jar().toFile())) {
            // Unlike readEntries, classReaders gives both copies of a/A. Sorting the names makes
            // the check hold whatever order the entries come back in.
            assertEquals(List.of("a/A", "a/A", "b/B"),
                    Utils.classReaders(jar).stream().map(ClassReader::getClassName).sorted().collect(Collectors.toList()));
        }
    }

    @Test
    void processPythonArchiveFindsTheRootOfAnSdistAndOfAWheel() throws IOException {
        // The sdist is a gzipped tar with one top-level folder, pkg-1.0; the callback is expected
        // to receive that folder as the root and to find setup.py in it.
        Path sdist = Files.write(dir.resolve("pkg-1.0.tar.gz"),
                gzip(tar(Map.of("pkg-1.0/setup.py", utf8("setup()")))));
        List<String> sdistRoot = Utils.processPythonArchive(new FileInputStream(sdist.toFile()),
                root -> List.of(root.getFileName().toString(), Files.readString(root.resolve("setup.py"))));
        assertEquals(List.of("pkg-1.0", "setup()"), sdistRoot);

        // The wheel holds two empty entries and no top-level folder, so its root is expected to be
        // the directory that contains pkg/__init__.py.
        ByteArrayOutputStream wheel = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(wheel)) {
            out.putNextEntry(new ZipEntry("pkg/__init__.py"));
            out.putNextEntry(new ZipEntry("pkg-1.0.dist-info/METADATA"));
        }
        List<Boolean> wheelRoot = Utils.processPythonArchive(Utils.fromByteArray(wheel.toByteArray()),
                root -> List.of(Files.exists(root.resolve("pkg/__init__.py"))));
        assertEquals(List.of(true), wheelRoot);
    }

    @Test
    void processRubyGemsArchiveUnpacksTheGemsData() throws IOException {
        // A gem is a plain tar; its data.tar.gz is itself a gzipped tar, and the callback is
        // expected to receive the directory it was unpacked into.
        Map<String, byte[]> gem = new LinkedHashMap<>();
        gem.put("metadata.gz", gzip(utf8("--- !ruby/object:Gem::Specification")));
        gem.put("data.tar.gz", gzip(tar(Map.of("lib/gem.rb", utf8("module Gem; end")))));
        String code = Utils.processRubyGemsArchive(new ByteArrayInputStream(tar(gem)),
                data -> Files.readString(data.resolve("lib/gem.rb")));
        assertEquals("module Gem; end", code);
    }

    @Test
    void unarchiveIntoDirectorySkipsEntriesLeadingOutside() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // This entry would land in dir, the parent of target, which the test checks stays free of
        // it while inside.txt is still written.
        entries.put("../outside.txt", utf8("no"));
        entries.put("inside.txt", utf8("yes"));
        Path target = Files.createDirectory(dir.resolve("target"));
        Utils.unarchiveIntoDirectory(new TarArchiveInputStream(new ByteArrayInputStream(tar(entries))), target);

        assertEquals("yes", Files.readString(target.resolve("inside.txt")));
        assertFalse(Files.exists(dir.resolve("outside.txt")));
    }

    @Test
    void hashObjectsGivesTheSameSha256ForTheSameObjects() throws IOException {
        String hash = Utils.hashObjects(List.<Serializable>of("a", 1));
        // A SHA-256 digest is 32 bytes, which makes 64 characters in hexadecimal.
        assertEquals(64, hash.length());
        assertEquals(hash, Utils.hashObjects(List.<Serializable>of("a", 1)));
        assertNotEquals(hash, Utils.hashObjects(List.<Serializable>of("a", 2)));
    }

    @Test
    void bitSetsDescriptorsAndFlags() {
        // With a = {1, 5, 100} and b = {5}, the difference keeps {1, 100}; an empty set minus an
        // empty set stays empty.
        SparseBitSet a = new SparseBitSet();
        a.set(1);
        a.set(5);
        a.set(100);
        SparseBitSet b = new SparseBitSet();
        b.set(5);
        SparseBitSet expected = new SparseBitSet();
        expected.set(1);
        expected.set(100);
        assertEquals(expected, Utils.setDifference(a, b));
        assertTrue(Utils.setDifference(new SparseBitSet(), new SparseBitSet()).isEmpty());

        // SYNTHETIC wins over ABSTRACT
        assertEquals(EnumSet.of(MethodInfo.Attribute.SYNTHETIC),
                Utils.attributesFromAccess(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ABSTRACT));
        assertEquals(EnumSet.of(MethodInfo.Attribute.ABSTRACT), Utils.attributesFromAccess(Opcodes.ACC_ABSTRACT));
        // Only the return type V is dropped; the parameter list keeps its parentheses.
        assertEquals("(ILjava/lang/String;)", Utils.stripReturnType("(ILjava/lang/String;)V"));
        assertEquals("a/b/C", Utils.classNameToInternalName("a.b.C"));
        // is tests whether the flag's bits are set in the access mask, so PUBLIC | STATIC has
        // STATIC and PUBLIC alone does not.
        assertTrue(Utils.is(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, Opcodes.ACC_STATIC));
        assertFalse(Utils.is(Opcodes.ACC_PUBLIC, Opcodes.ACC_STATIC));
    }
}
