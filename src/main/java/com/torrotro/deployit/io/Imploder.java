/*
 * Zips the children of a folder, not the folder itself, into a buffered output and returns the
 * result as a ByteSource. writeEntry and writeDirectoryContents recurse through the tree and build
 * entry names from the parent path with "/" separators. For each entry, the digest is updated with
 * the entry name (if digestPaths is set) and then with the file contents, the same order Exploder
 * uses when reading.
 */
package com.torrotro.deployit.io;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.overthere.OverthereFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Imploder packs a file to a zipped file.
 */
public class Imploder {

    /**
     * Imploder packs a file to a zipped file.
     */
    public static ByteSource implode(OverthereFile folder, MessageDigest sha1) throws IOException {
        return implode(folder, sha1, true);
    }

    /**
     * Imploder packs a file to a zipped file.
     */
    public static ByteSource implode(OverthereFile folder, MessageDigest sha1, boolean digestPaths) throws IOException {
        // The zip is written into a OneShotFileBackedOutputStream created with a 5 MiB argument;
        // its supplier becomes the returned ByteSource.
        OneShotFileBackedOutputStream outputStream = new OneShotFileBackedOutputStream(5 * 1024 * 1024);
        ZipOutputStream zipper = new ZipOutputStream(outputStream);
        try {
            for (OverthereFile file : folder.listFiles()) {
                // Top-level entries start with an empty path. For example, a folder containing
                // conf/a.txt yields the entries "conf/" and "conf/a.txt", with no entry for the
                // folder's own name.
                writeEntry(zipper, file, "", sha1, digestPaths);
            }
            // Closed here so that a failure writing the central directory is thrown; the quiet
            // close below only covers a failure while writing the entries.
            zipper.close();
        } finally {
            Closeables.closeQuietly(zipper);
        }
        // The supplier is taken only after the zipper is closed, once the central directory has
        // been written.
        return outputStream.getSupplier();
    }

    private static void writeEntry(ZipOutputStream zipper, OverthereFile file, String path, MessageDigest sha1, boolean digestPaths) throws IOException {
        ZipEntry zipEntry;
        if (file.isDirectory()) {
            // The trailing "/" marks a directory entry when the zip is read back. There is no
            // closeEntry here because the next putNextEntry closes the open entry.
            zipEntry = new ZipEntry(path + file.getName() + "/");
            zipper.putNextEntry(zipEntry);
            digestEntryPath(sha1, zipEntry, digestPaths);
            writeDirectoryContents(zipper, file, path, sha1, digestPaths);
        } else {
            zipEntry = new ZipEntry(path + file.getName());
            zipper.putNextEntry(zipEntry);
            digestEntryPath(sha1, zipEntry, digestPaths);

            // sha1 is used without a null check, and the contents are hashed while they are copied
            // into the zip.
            InputStream inputStream = new DigestInputStream(file.getInputStream(), sha1);
            try {
                ByteStreams.copy(inputStream, zipper);
            } finally {
                Closeables.closeQuietly(inputStream);
            }

            zipper.closeEntry();
        }
    }

    private static void writeDirectoryContents(ZipOutputStream zipper, OverthereFile folder, String path, MessageDigest sha1, boolean digestPaths) throws IOException {
        // A null listing is treated as an empty directory, so its entry is kept with no children.
        if (folder.listFiles() == null) return;

        for (OverthereFile file : folder.listFiles()) {
            writeEntry(zipper, file, path + folder.getName() + "/", sha1, digestPaths);
        }
    }

    private static void digestEntryPath(MessageDigest sha1, ZipEntry zipEntry, boolean digestPaths) throws UnsupportedEncodingException {
        if (digestPaths) {
            // Names are hashed as UTF-8 bytes, matching Exploder.
            sha1.update(zipEntry.getName().getBytes(Charsets.UTF_8));
        }
    }
}
