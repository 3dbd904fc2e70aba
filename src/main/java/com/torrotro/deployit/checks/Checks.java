/*
 * Precondition helpers that throw IllegalArgumentException or NullPointerException with a
 * formatted message.
 */
package com.torrotro.deployit.checks;

/**
 * Argument checks whose messages go through String.format.
 */
public class Checks {

    private Checks() {
    }

    public static void checkArgument(boolean expression, String messageFormat, Object... params) {
        // String.format runs only on failure: checkArgument(n > 0, "bad count %d", n) with n = 0
        // throws "bad count 0".
        if (!expression) {
            throw new IllegalArgumentException(String.format(messageFormat, params));
        }
    }

    public static void checkNotNull(Object reference, String messageFormat, Object... params) {
        if (reference == null) {
            throw new NullPointerException(String.format(messageFormat, params));
        }
    }
}
