/*
 * Checks VulnMethodsConfig.Builder: the directories that the python, ruby and java presets ignore,
 * the difference between adding to that set and replacing it, that a built config keeps what the
 * builder held when it was built, and copying, merging and clearing.
 */
package com.obbevia.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class VulnMethodsConfigTest {

    @Test
    void presetsIgnoreTheirDirectoriesAndRunSequentially() {
        VulnMethodsConfig python = VulnMethodsConfig.Builder.python().build();
        assertEquals(Set.of("test", "tests", "doc", "docs", "bin", ".virtualenv", "env", "venv"), python.ignoredDirectories());
        assertFalse(python.parallel());
        assertEquals(Set.of("test"), VulnMethodsConfig.Builder.ruby().build().ignoredDirectories());
        assertEquals(Set.of("test"), VulnMethodsConfig.Builder.java().build().ignoredDirectories());
    }

    @Test
    void extraDirectoriesAddToThePresetWhileIgnoredDirectoriesReplaceIt() {
        // The ruby preset ignores only test; withExtraIgnoredDirectories adds vendor to give
        // {test, vendor}, whereas withIgnoredDirectories replaces the set with {vendor}.
        assertEquals(Set.of("test", "vendor"),
                VulnMethodsConfig.Builder.ruby().withExtraIgnoredDirectories(List.of("vendor")).build().ignoredDirectories());
        assertEquals(Set.of("vendor"),
                VulnMethodsConfig.Builder.ruby().withIgnoredDirectories(List.of("vendor")).build().ignoredDirectories());
    }

    @Test
    void buildAndBuildPartialKeepWhatTheBuilderHeldThen() {
        VulnMethodsConfig.Builder builder = VulnMethodsConfig.Builder.java().parallel(true);
        VulnMethodsConfig built = builder.build();
        VulnMethodsConfig partial = builder.buildPartial();
        // Adding a directory after both builds must change neither config, which the next
        // assertion checks for built.
        builder.addIgnoredDirectories("later");

        assertEquals(Set.of("test"), built.ignoredDirectories());
        assertTrue(built.parallel());
        assertEquals(VulnMethodsConfig.Builder.java().parallel(true).build(), built);
        // A partial config differs from a full one built from the same state, and its toString
        // begins with the word partial.
        assertNotEquals(built, partial);
        assertEquals("partial VulnMethodsConfig{ignoredDirectories=[test], parallel=true}", partial.toString());
    }

    @Test
    void fromAndMergeFromCopyAnotherConfigAndClearEmptiesTheBuilder() {
        VulnMethodsConfig source = VulnMethodsConfig.Builder.java().parallel(true).build();
        assertEquals(source, VulnMethodsConfig.Builder.from(source).build());

        // The ruby preset is replaced by {spec}, merging the java config adds test and turns
        // parallel on, and merging a bare builder adds vendor without turning parallel off again.
        VulnMethodsConfig merged = VulnMethodsConfig.Builder.ruby().withIgnoredDirectories(List.of("spec"))
                .mergeFrom(source)
                .mergeFrom(new VulnMethodsConfig.Builder().addIgnoredDirectories("vendor"))
                .build();
        assertEquals(Set.of("spec", "test", "vendor"), merged.ignoredDirectories());
        assertTrue(merged.parallel());

        // clear drops every directory, including those that came from presets, and sets parallel
        // back to false.
        VulnMethodsConfig cleared = VulnMethodsConfig.Builder.from(merged).clear().build();
        assertEquals(Set.of(), cleared.ignoredDirectories());
        assertFalse(cleared.parallel());
    }
}
