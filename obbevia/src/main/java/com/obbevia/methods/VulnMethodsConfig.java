package com.obbevia.methods;

import java.util.Set;

public interface VulnMethodsConfig {

    /**
     * Specifies which directories should not be checked by the library.
     * @return a set of directory names
     */
    Set<String> ignoredDirectories();

    boolean parallel();

    // Static builders for common cases...
    class Builder extends VulnMethodsConfig_Builder {
        public Builder() {
            parallel(false);
        }

        /**
         * Returns a preconfigured builder for Python, ignoring test, doc, bin and
         * virtual environment directories.
         * @return the preconfigured builder
         */
        public static Builder python() {
            return new Builder()
                    .addIgnoredDirectories(
                            "test",
                            "tests",
                            "doc",
                            "docs",
                            "bin",
                            ".virtualenv",
                            "env",
                            "venv"
                    );
        }

        public static Builder ruby() {
            return new Builder()
                    .addIgnoredDirectories("test");
        }

        public static Builder java() {
            return new Builder()
                    .addIgnoredDirectories("test");
        }

        public Builder withExtraIgnoredDirectories(Iterable<? extends String> elements) {
            return addAllIgnoredDirectories(elements);
        }

        public Builder withIgnoredDirectories(Iterable<? extends String> elements) {
            return clearIgnoredDirectories().addAllIgnoredDirectories(elements);
        }
    }
}
