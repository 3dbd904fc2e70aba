/*
 * Wraps a Java class as an item type; valueOf builds a new wrapper on each call.
 */
package com.torrotro.deployit.plugin.api.reflect;

/**
 * The type of a configuration item.
 */
public class Type {
    private final Class<?> clazz;

    private Type(Class<?> clazz) {
        this.clazz = clazz;
    }

    public static Type valueOf(Class<?> clazz) {
        return new Type(clazz);
    }

    /**
     * True for the type itself too.
     */
    public boolean isSubTypeOf(Type superType) {
        // Checks assignability: Application is a subtype of BaseConfigurationItem.
        return superType.clazz.isAssignableFrom(clazz);
    }

    @Override
    public String toString() {
        return clazz.getName();
    }
}
