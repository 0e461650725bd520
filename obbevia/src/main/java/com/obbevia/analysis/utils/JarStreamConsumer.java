/*
 * Processes one parsed class and returns any I/O failure as a value instead of throwing it.
 */
package com.obbevia.analysis.utils;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.ClassReader;

public interface JarStreamConsumer extends Function<ClassReader, Optional<IOException>> {

  /**
   * Utils.readEntries rethrows a present exception, which ends the jar scan; return empty to
   * continue.
   */
  @Override
  @NotNull
  Optional<IOException> apply(final ClassReader classReader);
}
