/*
 * Holds the identity of one method (optional module, class, method name and descriptor) together
 * with a set of attribute flags. Jackson builds instances through the annotated four-string
 * constructor, reading the keys module_name, class_name, method_name and desc. Attributes are left
 * out of JSON, so deserialized instances carry an empty set. Equality and hashing look only at the
 * four strings, so instances that differ only in attributes count as the same key in sets and
 * maps.
 */
package com.obbevia.methods;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Struct that simply holds fields.
 */
public class MethodInfo {

    public enum Attribute {
      SYNTHETIC,
      ABSTRACT
    }

    @JsonProperty private final String moduleName;
    @JsonProperty private final String className;
    @JsonProperty private final String methodName;
    @JsonProperty private final String desc;
    /**
     * Ignored by Jackson, so it is never written to or read from JSON.
     */
    @JsonIgnore private final Set<Attribute> attributes;

    @JsonCreator
    public MethodInfo(@JsonProperty("module_name") String moduleName,
            @JsonProperty("class_name") String className,
            @JsonProperty("method_name") String methodName,
            @JsonProperty("desc") String desc) {
        this(moduleName, className, methodName, desc, EnumSet.noneOf(Attribute.class));
    }

    public MethodInfo(String className, String methodName, String desc) {
        // This form leaves moduleName null, which toString then skips.
        this(className, methodName, desc, EnumSet.noneOf(Attribute.class));
    }

    public MethodInfo(String className, String methodName, String desc,
            Set<Attribute> attributes) {
        this(null, className, methodName, desc, attributes);
    }

    public MethodInfo(String moduleName, String className, String methodName, String desc,
            Set<Attribute> attributes) {
        this.moduleName = moduleName;
        this.className = className;
        this.methodName = methodName;
        this.desc = desc;
        // Wraps the given set in a read-only view, so later changes the caller makes to that set
        // still show through, and a null set throws.
        this.attributes = Collections.unmodifiableSet(attributes);
    }

    /**
     * Attributes are left out here and in hashCode, keeping the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MethodInfo other = (MethodInfo) o;
        return Objects.equals(moduleName, other.moduleName)
                && Objects.equals(className, other.className)
                && Objects.equals(methodName, other.methodName)
                && Objects.equals(desc, other.desc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleName, className, methodName, desc);
    }

    @Override
    public String toString() {
        // With module null, class a/B, method run and desc ()V this yields a/B.run()V, or
        // [SYNTHETIC] a/B.run()V when that flag is set; no dot separates the method name from
        // desc.
        StringBuilder stringBuilder = new StringBuilder();
        if (!attributes.isEmpty()) {
            stringBuilder.append(attributes.toString());
            stringBuilder.append(" ");
        }
        if (moduleName != null) {
            stringBuilder.append(moduleName);
            stringBuilder.append(".");
        }
        if (className != null) {
            stringBuilder.append(className);
            stringBuilder.append(".");
        }
        if (methodName != null) {
            stringBuilder.append(methodName);
        }
        if (desc != null) {
            stringBuilder.append(desc);
        }
        return stringBuilder.toString();
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public String getDesc() {
        return this.desc;
    }

    public Set<Attribute> getAttributes() {
        return this.attributes;
    }
}
