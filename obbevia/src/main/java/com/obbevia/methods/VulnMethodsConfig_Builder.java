/*
 * Collects a set of ignored directory names and a parallel flag, then copies them into immutable
 * VulnMethodsConfig objects. Every mutator returns this cast to VulnMethodsConfig.Builder so calls
 * chain through the subclass and its presets. The directory set starts as an empty ImmutableSet
 * and is replaced by an insertion-ordered LinkedHashSet on the first call that may change it. The
 * mergeFrom methods fold another config or builder into this one, and build or buildPartial copy
 * the current state into a Value or Partial.
 */
package com.obbevia.methods;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.BaseStream;

/**
 * Meant to be used only through VulnMethodsConfig.Builder, whose constructor sets parallel to
 * false; the casts of this in every method rely on that.
 */
abstract class VulnMethodsConfig_Builder {
  public static VulnMethodsConfig.Builder from(VulnMethodsConfig value) {
    // The new builder starts with no directories and parallel false, so the result holds exactly
    // the given config's values.
    return new VulnMethodsConfig.Builder().mergeFrom(value);
  }

  private static final Joiner COMMA_JOINER = Joiner.on(", ").skipNulls();
  /**
   * Holds either an ImmutableSet or a LinkedHashSet; each method checks which before changing it.
   */
  private Set<String> ignoredDirectories = ImmutableSet.of();
  private boolean parallel;
  
  public VulnMethodsConfig.Builder addIgnoredDirectories(String element) {
    if (ignoredDirectories instanceof ImmutableSet) {
      // Copy-on-write: an immutable set cannot take add, so it is copied into a mutable set that
      // keeps insertion order.
      ignoredDirectories = new LinkedHashSet<>(ignoredDirectories);
    }
    // A null element throws NullPointerException; in bulk adds, elements before the null stay
    // added. Duplicates are absorbed by the set.
    ignoredDirectories.add(Preconditions.checkNotNull(element));
    return (VulnMethodsConfig.Builder) this;
  }
  
  public VulnMethodsConfig.Builder addIgnoredDirectories(String... elements) {
    return addAllIgnoredDirectories(Arrays.asList(elements));
  }
  
  public VulnMethodsConfig.Builder addAllIgnoredDirectories(Spliterator<? extends String> elements) {
    elements.forEachRemaining(this::addIgnoredDirectories);
    return (VulnMethodsConfig.Builder) this;
  }
  
  public VulnMethodsConfig.Builder addAllIgnoredDirectories(BaseStream<? extends String, ?> elements) {
    return addAllIgnoredDirectories(elements.spliterator());
  }
  
  public VulnMethodsConfig.Builder addAllIgnoredDirectories(Iterable<? extends String> elements) {
    elements.forEach(this::addIgnoredDirectories);
    return (VulnMethodsConfig.Builder) this;
  }

  public VulnMethodsConfig.Builder removeIgnoredDirectories(String element) {
    if (ignoredDirectories instanceof ImmutableSet) {
      ignoredDirectories = new LinkedHashSet<>(ignoredDirectories);
    }
    ignoredDirectories.remove(Preconditions.checkNotNull(element));
    return (VulnMethodsConfig.Builder) this;
  }

  public VulnMethodsConfig.Builder mutateIgnoredDirectories(Consumer<? super Set<String>> mutator) {
    if (ignoredDirectories instanceof ImmutableSet) {
      ignoredDirectories = new LinkedHashSet<>(ignoredDirectories);
    }
    mutator.accept(ignoredDirectories);
    return (VulnMethodsConfig.Builder) this;
  }

  public VulnMethodsConfig.Builder clearIgnoredDirectories() {
    if (ignoredDirectories instanceof ImmutableSet) {
      // An immutable set needs no clearing, so it is swapped for an empty one instead of being
      // copied first.
      ignoredDirectories = ImmutableSet.of();
    } else {
      ignoredDirectories.clear();
    }
    return (VulnMethodsConfig.Builder) this;
  }

  public Set<String> ignoredDirectories() {
    if (ignoredDirectories instanceof ImmutableSet) {
      ignoredDirectories = new LinkedHashSet<>(ignoredDirectories);
    }
    // Returns a read-only view over the live set, so later add or remove calls show through it.
    return Collections.unmodifiableSet(ignoredDirectories);
  }

  public VulnMethodsConfig.Builder parallel(boolean parallel) {
    this.parallel = parallel;
    return (VulnMethodsConfig.Builder) this;
  }

  /**
   * Example: with parallel false, mapper b -> !b sets it to true. A null result from the mapper
   * fails on unboxing.
   */
  public VulnMethodsConfig.Builder mapParallel(UnaryOperator<Boolean> mapper) {
    return parallel(mapper.apply(parallel()));
  }

  public boolean parallel() {
    return parallel;
  }

  public VulnMethodsConfig.Builder mergeFrom(VulnMethodsConfig value) {
    VulnMethodsConfig_Builder _defaults = new VulnMethodsConfig.Builder();
    // The == test is an identity check for the shared empty set, meaning nothing was ever added;
    // only then is the other set adopted whole rather than unioned.
    if (value instanceof Value && ignoredDirectories == ImmutableSet.<String>of()) {
      ignoredDirectories = ImmutableSet.copyOf(value.ignoredDirectories());
    } else {
      addAllIgnoredDirectories(value.ignoredDirectories());
    }
    // parallel is copied only when it differs from the default false, so merging a config with
    // false never resets a builder that holds true.
    if (!Objects.equals(value.parallel(), _defaults.parallel())) {
      parallel(value.parallel());
    }
    return (VulnMethodsConfig.Builder) this;
  }

  public VulnMethodsConfig.Builder mergeFrom(VulnMethodsConfig.Builder template) {
    VulnMethodsConfig_Builder _defaults = new VulnMethodsConfig.Builder();
    // Reads the template's field directly, so the set is added as is, with no copy-on-write
    // conversion on the template.
    addAllIgnoredDirectories(((VulnMethodsConfig_Builder) template).ignoredDirectories);
    if (!Objects.equals(template.parallel(), _defaults.parallel())) {
      parallel(template.parallel());
    }
    return (VulnMethodsConfig.Builder) this;
  }

  public VulnMethodsConfig.Builder clear() {
    VulnMethodsConfig_Builder _defaults = new VulnMethodsConfig.Builder();
    clearIgnoredDirectories();
    // Takes the default from a fresh builder, so this follows whatever the Builder constructor
    // sets, currently false.
    parallel = _defaults.parallel;
    return (VulnMethodsConfig.Builder) this;
  }

  public VulnMethodsConfig build() {
    // The Value copies the set via ImmutableSet.copyOf, so later builder changes do not reach it.
    return new Value(this);
  }
  
  @VisibleForTesting
  public VulnMethodsConfig buildPartial() {
    // Builds the same snapshot as build but as a Partial, which never equals a Value even with
    // equal fields.
    return new Partial(this);
  }

  private static final class Value implements VulnMethodsConfig {
    private final Set<String> ignoredDirectories;
    private final boolean parallel;
    
    private Value(VulnMethodsConfig_Builder builder) {
      this.ignoredDirectories = ImmutableSet.copyOf(builder.ignoredDirectories);
      this.parallel = builder.parallel;
    }
    
    @Override
    public Set<String> ignoredDirectories() {
      return ignoredDirectories;
    }

    @Override
    public boolean parallel() {
      return parallel;
    }
    
    @Override
    public boolean equals(Object obj) {
      // Only another Value can be equal; a Partial or other VulnMethodsConfig with the same
      // contents is not.
      if (!(obj instanceof Value)) return false;
      Value other = (Value) obj;
      return Objects.equals(ignoredDirectories, other.ignoredDirectories)
          && Objects.equals(parallel, other.parallel);
    }
    
    @Override
    public int hashCode() {
      return Objects.hash(ignoredDirectories, parallel);
    }
    
    @Override
    public String toString() {
      return "VulnMethodsConfig{"
          + "ignoredDirectories=" + ignoredDirectories
          + ", parallel=" + parallel
          + "}";
    }
  }

  private static final class Partial implements VulnMethodsConfig {
    private final Set<String> ignoredDirectories;
    private final boolean parallel;
    
    Partial(VulnMethodsConfig_Builder builder) {
      this.ignoredDirectories = ImmutableSet.copyOf(builder.ignoredDirectories);
      this.parallel = builder.parallel;
    }
    
    @Override
    public Set<String> ignoredDirectories() {
      return ignoredDirectories;
    }

    @Override
    public boolean parallel() {
      return parallel;
    }
    
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Partial)) return false;
      Partial other = (Partial) obj;
      return Objects.equals(ignoredDirectories, other.ignoredDirectories)
          && Objects.equals(parallel, other.parallel);
    }
    
    @Override
    public int hashCode() {
      return Objects.hash(ignoredDirectories, parallel);
    }
    
    @Override
    public String toString() {
      // Both joined strings are always non-null here, so the null-skipping joiner just separates
      // them with a comma.
      return "partial VulnMethodsConfig{"
          + COMMA_JOINER.join(
              "ignoredDirectories=" + ignoredDirectories,
              "parallel=" + parallel)
          + "}";
    }
  }
}
