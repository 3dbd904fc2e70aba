/*
 * Recursive delete built on Guava's MoreFiles.
 */
package com.torrotro.deployit.util;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.io.File;
import java.io.IOException;

public class GuavaFiles {

    private GuavaFiles() {
    }

    /**
     * Deletes the file, or the directory with all it holds. A missing file is no error.
     */
    public static void deleteRecursively(File file) throws IOException {
        if (file.exists()) {
            // ALLOW_INSECURE lets Guava delete where no secure directory stream exists instead of
            // throwing; a broken symlink fails exists() and is left in place.
            MoreFiles.deleteRecursively(file.toPath(), RecursiveDeleteOption.ALLOW_INSECURE);
        }
    }
}
