/*
 * Checks that SetupPyParser.getSpecifiedRoot takes the source root from the package_dir mapping of
 * a setup.py, whether it is written as a keyword argument or as a key of an unpacked dictionary,
 * and that it throws a ParseException when the key is missing or appears twice. The helper writes
 * each case as setup.py into a fresh JUnit temporary directory and passes that path on.
 */
package com.obbevia.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupPyParserTest {
    @TempDir
    Path dir;

    private Path root(String setupPy) throws IOException, ParseException {
        return SetupPyParser.getSpecifiedRoot(Files.writeString(dir.resolve("setup.py"), setupPy));
    }

    @Test
    void readsPackageDirAsKeywordArgumentOrDictionaryKey() throws Exception {
        assertEquals(Paths.get("src"), root("setup(name='x', package_dir={'': 'src'}, packages=['x'])"));
        // Here the value is lib/mypkg and the root expected is lib, while the next case maps the
        // same package to src and expects src as it stands.
        assertEquals(Paths.get("lib"), root("setup(**{\"package_dir\": {\"mypkg\": \"lib/mypkg\"}})"));
        assertEquals(Paths.get("src"), root("setup(package_dir = { 'mypkg' : 'src' })"));
    }

    @Test
    void refusesNoPackageDirAndTwo() {
        assertEquals("No package_dir key",
                assertThrows(ParseException.class, () -> root("setup(name='x')")).getMessage());
        // The two setup calls each carry a package_dir, so the key is counted twice even though
        // both map the same empty package name.
        assertEquals("More than one package_dir key",
                assertThrows(ParseException.class, () -> root("setup(package_dir={'': 'a'})\nsetup(package_dir={'': 'b'})")).getMessage());
    }
}
