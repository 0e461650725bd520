package com.obbevia.analysis.utils;

import com.google.common.io.ByteStreams;
import com.obbevia.methods.MethodInfo;
import com.zaxxer.sparsebits.SparseBitSet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set of utility methods used by different analyzers
 *
 */
@SuppressWarnings("WeakerAccess")
public class Utils {
    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    private static final Path DATA_ARCHIVE = Paths.get("data.tar.gz");
    private static final CompressorStreamFactory COMP_STREAM_FACTORY = new CompressorStreamFactory();
    private static final ArchiveStreamFactory ARCHIVE_STREAM_FACTORY = new ArchiveStreamFactory();
    private static final PathMatcher DIST_INFO_MATCHER =
            FileSystems.getDefault().getPathMatcher("glob:*.dist-info");

    public static String stripReturnType(String descriptor) {
        return descriptor.split("\\)")[0] + ")";
    }

    public static EnumSet<MethodInfo.Attribute> attributesFromAccess(int access) {
        EnumSet<MethodInfo.Attribute> attributes = EnumSet.noneOf(MethodInfo.Attribute.class);
        if ((access & Opcodes.ACC_SYNTHETIC) == Opcodes.ACC_SYNTHETIC) {
            attributes.add(MethodInfo.Attribute.SYNTHETIC);
        } else if ((access & Opcodes.ACC_ABSTRACT) == Opcodes.ACC_ABSTRACT) {
            attributes.add(MethodInfo.Attribute.ABSTRACT);
        }
        return attributes;
    }

    public static SparseBitSet setDifference(@NotNull SparseBitSet a, @NotNull SparseBitSet b) {
        Objects.requireNonNull(a, "BitSet[a] must not be null");
        Objects.requireNonNull(b, "BitSet[b] must not be null");

        int nbits = Math.max(a.length(), b.length());
        if (nbits == 0) {
            return new SparseBitSet();
        }

        SparseBitSet result = new SparseBitSet(nbits);
        result.or(a); // result = a; size(result) == nbits

        result.andNot(b);
        return result;
    }

    public static String classNameToInternalName(String className) {
        return className.replaceAll(Pattern.quote("."), "/");
    }

    /**
     * Return true if {@code value} is set for {@code flag}. This is the conventional way of checking
     * JVM constants like {@link org.objectweb.asm.Opcodes#ACC_PUBLIC}.
     * @see Opcodes
     * @see Opcodes#ACC_PUBLIC
     */
    public static boolean is(int value, int flag) {
        return (value & flag) != 0;
    }

    /**
     * Create a list of ClassReaders from a JarFile
     * @param jar input
     * @return ClassReader list
     */
    public static List<ClassReader> classReaders(final JarFile jar) {
        final Function<JarEntry, Optional<InputStream>> getIS =
                jarEntry -> {
                    try {
                        return Optional.ofNullable(jar.getInputStream(jarEntry));
                    } catch (IOException e) {
                        return Optional.empty();
                    }
                };

        final Function<Optional<InputStream>, Optional<ClassReader>> newOptionalCR =
                is -> is.map(
                        inputStream -> {
                            try (InputStream in = inputStream) {
                                return new ClassReader(in);
                            } catch (IOException e) {
                                return null;
                            }
                        }
                );

        return jar.stream()
                .filter(jarEntry -> !isInvalidEntry(jarEntry))
                .map(getIS)
                .map(newOptionalCR)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .distinct()
                .filter(classReader -> getOptionalClassName(classReader).isPresent())
                .collect(Collectors.toList());
    }

    public static void readEntries(JarInputStream jar, JarStreamConsumer consumer) throws IOException {
        Set<String> classes = new HashSet<>();
        try (JarInputStream jis = jar) {
            for (JarEntry jarEntry = jis.getNextJarEntry(); jarEntry != null; jarEntry = jis.getNextJarEntry()) {
                if (isInvalidEntry(jarEntry)) {
                    jis.closeEntry();
                    continue;
                }

                // ClassReader.<init> will read the stream it is given, i.e. the current entry
                ClassReader classReader = null;
                try {
                    classReader = new ClassReader(jis);
                } catch (Exception ignored) { }

                if (classReader == null || isInvalidClass(classReader, classes)) {
                    jis.closeEntry();
                    continue;
                }

                // record the class, so that if a class occurs more than once, we can disregard it
                classes.add(classReader.getClassName());

                try {
                    Optional<IOException> maybeThrow = consumer.apply(classReader);
                    if (maybeThrow.isPresent()) {
                        throw maybeThrow.get();
                    }
                }
                finally {
                    jis.closeEntry();
                }
            }
        }
    }

    private static boolean isInvalidEntry(JarEntry jarEntry) {
        String entryName = jarEntry.getName();

        final boolean notClass = jarEntry.isDirectory() || !entryName.endsWith(".class");
        final boolean ignored = entryName.equals("module-info.class");

        return notClass || ignored;
    }

    @NotNull
    private static Optional<String> getOptionalClassName(@Nonnull ClassReader classReader) {
        String className;
        try {
            className = classReader.getClassName();
        } catch (Exception ex) {
            return Optional.empty();
        }

        return Optional.ofNullable(className);
    }

    private static boolean isInvalidClass(@NotNull ClassReader classReader, Set<String> classes) {
        Optional<String> optionalClassName = getOptionalClassName(classReader);
        return !optionalClassName.isPresent() || classes.contains(optionalClassName.get());
    }

    /**
     * Create temporary directory, expand archive into it, let the action do
     * whatever it needs, and do cleanup after the action is over.
     * @param archiveStream is an archive stream usually from within an artifact payload
     * @param action is the instance of {@link CheckedFunction} which is used to process
     *               contents of archive once it is extracted
     * @param <T> is a generic parameter needed to return the result of processing stored in an archive
     * @return result of processing that is usually a dependency graph or a list of dependencies
     * @throws IOException
     */
    public static <T> List<T> processPythonArchive(InputStream archiveStream, CheckedFunction<Path, List<T>, IOException> action) throws IOException {
        Path tempDirectory = Files.createTempDirectory(null);

        InputStream stream = new BufferedInputStream(archiveStream);

        try {
            stream = COMP_STREAM_FACTORY.createCompressorInputStream(stream);
        } catch (CompressorException e) {
            LOGGER.debug("Could not create compressor input stream: {}", e.getMessage());
        }

        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }

        try (ArchiveInputStream archiveInputStream = ARCHIVE_STREAM_FACTORY.createArchiveInputStream(stream)) {
            unarchiveIntoDirectory(archiveInputStream, tempDirectory);

            Path projectRoot = tempDirectory;
            // wheel archive will have it root completely at the root of archive
            // other archives usually contain additional dir at the root
            boolean isWheel = containsDistInfo(tempDirectory);
            if (!isWheel && archiveInputStream instanceof TarArchiveInputStream) {
                try (DirectoryStream<Path> paths = Files.newDirectoryStream(tempDirectory)) {
                    for (Path path: paths) {
                        projectRoot = path;
                        break;
                    }
                }
            }


            return action.apply(projectRoot);

        } catch (ArchiveException e) {
            throw new IOException(e);
        } finally {
            IOUtils.closeQuietly(stream);
            FileUtils.deleteQuietly(tempDirectory.toFile());
        }
    }

    /**
     * This function is different to processPythonArchive because of this particular peculiarity of the Gem archive:
     * if we just use a generic tar.gz extraction we will get data and metadata contained within tar bundle
     * but we need to extract data.tar.gz contained within that tar bundle
     * the other reason of treating gems this way is that gemspec is located inside the metadata bundle and
     * we want to keep metadata and data extraction consistent to make it clear
     *
     * @param archiveStream is a tar archive stream from within an artifact payload
     * @param action is the instance of {@link CheckedFunction} which is used to process
     *               contents of archive once it is extracted
     * @param <T> is a generic parameter needed to return the result of processing stored in an archive
     * @return result of processing that is usually a dependency graph or a list of dependencies
     * @throws IOException
     */
    public static <T> T processRubyGemsArchive(InputStream archiveStream, CheckedFunction<Path, T, IOException> action)
            throws IOException {
        Path tempDirectory = Files.createTempDirectory(null);

        try (ArchiveInputStream archiveInputStream = ARCHIVE_STREAM_FACTORY.createArchiveInputStream("tar", archiveStream)) {
            unarchiveIntoDirectory(archiveInputStream, tempDirectory);

            Path dataDir = lookForDataTarAndUnarchive(tempDirectory);
            return action.apply(dataDir);
        } catch (ArchiveException e) {
            throw new IOException(e);
        } finally {
            IOUtils.closeQuietly(archiveStream);
            FileUtils.deleteQuietly(tempDirectory.toFile());
        }
    }

    @NotNull
    public static Path lookForDataTarAndUnarchive(Path gemDir) throws IOException {
        Path dataDir = Files.createDirectories(gemDir.resolve("data"));

        // gem's tar archive usually contains data.tar.gz - which contains all the code for the given gem
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(gemDir)) {
            for (Path path : paths) {
                if (path.equals(gemDir.resolve(DATA_ARCHIVE))) {
                    // uncompress and unarchive
                    try (
                         InputStream dataStream = Files.newInputStream(path);
                         CompressorInputStream compressorInputStream = COMP_STREAM_FACTORY.createCompressorInputStream("gz", dataStream);
                         ArchiveInputStream dataArchive = ARCHIVE_STREAM_FACTORY.createArchiveInputStream("tar", compressorInputStream);
                    ) {
                        unarchiveIntoDirectory(dataArchive, dataDir);
                    } catch (CompressorException | ArchiveException e) {
                        throw new IOException("Unable to uncompress gem's data.tar.gz", e);
                    }
                }
            }
        }
        return dataDir;
    }

    public static String hashObjects(Collection<Serializable> objects) throws IOException{
        Collection<byte[]> result = new ArrayList<>();

        try (
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutput out = new ObjectOutputStream(bos))
        {
            out.writeObject(objects);
            result.add(bos.toByteArray());
        }

        return hashBytes(result);
    }

    private static String hashBytes(Collection<byte[]> collection) {
        MessageDigest digest = DigestUtils.getSha256Digest();

        collection.forEach(digest::update);

        return Hex.encodeHexString(digest.digest());
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        try (in) {
            return ByteStreams.toByteArray(in);
        }
    }

    public static InputStream fromByteArray(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    public static String getStackTrace() {
        StringBuilder sb = new StringBuilder();
        StackTraceElement [] elements = Thread.currentThread().getStackTrace();

        for (StackTraceElement element : elements) {
            sb.append(String.format("at %s.%s(%s:%d)\n",
                    element.getClassName(),
                    element.getMethodName(),
                    element.getFileName(),
                    element.getLineNumber()));
        }
        return sb.toString();
    }

    public static void unarchiveIntoDirectory(ArchiveInputStream archiveInputStream, Path directory) throws IOException {
        ArchiveEntry entry;
        while ((entry = archiveInputStream.getNextEntry()) != null) {
            Path entryPath;
            try {
                entryPath = directory.resolve(entry.getName());
            } catch (InvalidPathException e) {
                LOGGER.info("Skipping unarchiving of archive entry {} due to an error resolving its path.", entry.getName(), e);
                continue;
            }

            // never write outside of the target directory
            if (!entryPath.normalize().startsWith(directory.normalize())) {
                LOGGER.info("Skipping unarchiving of archive entry {} since it resolves outside of the target directory.", entry.getName());
                continue;
            }

            if (!Files.exists(entryPath.getParent())) {
                Files.createDirectories(entryPath.getParent());
            }
            // no point in copying directories, since they are created above as parents of their files
            if (!entry.getName().endsWith("/") && !Files.exists(entryPath)) {
                Files.copy(archiveInputStream, entryPath);
            }
        }
    }

    /**
     * Does directory listing of the provided path and returns true if there is file there ending with .dist-info.
     * @param directory to search for file ending with .dist-info
     * @return true if found, false otherwise
     * @throws IOException
     */
    static boolean containsDistInfo(Path directory) throws IOException {
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(directory)) {
            for (Path path: paths) {
                if (DIST_INFO_MATCHER.matches(path.getFileName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private Utils() { }

    // Like Function<A, B> but is allowed to throw a checked exception.
    public interface CheckedFunction<A, B, E extends Throwable> {

        /**
         * Applies this function to the given argument.
         *
         * @param a the function argument
         * @return the function result
         */
        B apply(A a) throws E;
    }
}
