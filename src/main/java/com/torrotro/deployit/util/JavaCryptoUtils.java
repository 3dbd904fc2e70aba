/*
 * Hands out SHA-1 digests, turning the checked NoSuchAlgorithmException into an unchecked
 * IllegalStateException.
 */
package com.torrotro.deployit.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JavaCryptoUtils {

    private JavaCryptoUtils() {
    }

    /**
     * A new digest on each call, as MessageDigest objects are stateful.
     */
    public static MessageDigest getSha1() {
        try {
            // Each caller owns its instance and should use it from one thread at a time.
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
