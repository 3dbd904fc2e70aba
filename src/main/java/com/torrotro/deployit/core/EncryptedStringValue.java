/*
 * Secret variant of StringValue that inherits text equality, so it equals a plain value with the
 * same text.
 */
package com.torrotro.deployit.core;

/**
 * A secret string value: toString() still gives the text, but it is never shown to a user.
 */
public class EncryptedStringValue extends StringValue {
    private static final String MASK = "********";

    public EncryptedStringValue(String value) {
        super(value);
    }

    @Override
    public EncryptedStringValue encrypt() {
        return this;
    }

    @Override
    public String toPublicFacingValue() {
        // The same mask for every text, so not even its length is shown.
        return MASK;
    }
}
