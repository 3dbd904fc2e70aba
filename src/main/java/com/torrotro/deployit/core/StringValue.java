/*
 * Immutable holder of a string that the views and dictionaries store in place of bare text;
 * EncryptedStringValue changes only how it is shown and encrypted.
 */
package com.torrotro.deployit.core;

/**
 * A string property value. Equal by text, whether plain or encrypted, so that the string views
 * find a value from its text alone.
 */
public class StringValue {
    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public StringValue encrypt() {
        // Always a new object; this value stays plain.
        return new EncryptedStringValue(value);
    }

    /**
     * The text as it may be shown to a user.
     */
    public String toPublicFacingValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue && value.equals(((StringValue) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
