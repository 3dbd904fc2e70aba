/*
 * Static helper that closes a Closeable in finally blocks; only IOException is swallowed, so a
 * RuntimeException thrown by close() still propagates.
 */
package com.torrotro.deployit.booter.local.utils;

import java.io.Closeable;
import java.io.IOException;

public class Closeables {

    private Closeables() {
    }

    /**
     * Closes the closeable, if any, and ignores an IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        // A null argument returns at once.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Used on paths where a failure is already reported, or where nothing is lost.
        }
    }
}
