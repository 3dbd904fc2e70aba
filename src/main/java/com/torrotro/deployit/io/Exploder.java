/*
 * Unpacks a zip stream into a local directory, reading entries in stream order. When a
 * MessageDigest is given, it updates the digest with each entry name (if digestPaths is set) and
 * then with each file's contents. calculateCheckSum feeds the same bytes in the same order without
 * writing anything, so with the same input and flag both produce the same digest. Each entry's
 * target path is checked so that it stays inside the output directory. If explode hits an
 * IOException, it deletes the output directory and rethrows.
 */
package com.torrotro.deployit.io;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.util.DevNull;
import com.torrotro.deployit.util.GuavaFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exploder unpacks a file to a local directory on the filesystem.
 */
public class Exploder {

    public static void explode(ByteSource inputZip, File outputDirectory, MessageDigest sha1) throws IOException {
        // Entry names are included in the digest by default.
        explode(inputZip, outputDirectory, sha1, true);
    }

    public static void explode(ByteSource inputZip, File outputDirectory, MessageDigest sha1, boolean digestPaths) throws IOException {
        ZipInputStream zipEntryStream = null;

        try {
            zipEntryStream = new ZipInputStream(inputZip.openStream());
            ZipEntry entry;
            while ((entry = zipEntryStream.getNextEntry()) != null) {

                try {
                    // A null digest skips all hashing; the entries are still extracted.
                    if (sha1 != null) {
                        digestEntryPath(sha1, entry, digestPaths);
                    }
                    if (entry.isDirectory()) {
                        File file = entryTarget(outputDirectory, entry);
                        if (!file.exists()) {
                            // mkdirs returns false when it fails, which becomes an
                            // IllegalStateException naming the entry.
                            Preconditions.checkState(file.mkdirs(), "Could not create directory: %s", entry.getName());
                        }
                    } else {

                        File destinationFile = entryTarget(outputDirectory, entry);

                        String parentDirPath = destinationFile.getParent();
                        if (parentDirPath != null) {
                            File destinationDir = new File(parentDirPath);

                            if (!destinationDir.exists()) {
                                Preconditions.checkState(destinationDir.mkdirs(), "Could not create directory: %s", entry.getName());
                            }
                        }

                        // createNewFile returns false if the file already exists, so a duplicate
                        // entry name or a file left from earlier fails here. This is an
                        // IllegalStateException, not an IOException, so the directory cleanup
                        // below does not run for it.
                        Preconditions.checkState(destinationFile.createNewFile(), "Could not create file: %s", entry.getName());

                        FileOutputStream fo = new FileOutputStream(destinationFile);
                        try {
                            InputStream from = zipEntryStream;
                            if (sha1 != null) {
                                // The digest is updated as the bytes are copied, so the contents
                                // are hashed after the entry name.
                                from = new DigestInputStream(zipEntryStream, sha1);
                            }
                            ByteStreams.copy(from, fo);
                        } finally {
                            // Only the file stream is closed here; the zip stream must stay open
                            // for the next entry.
                            Closeables.closeQuietly(fo);
                        }
                    }
                } finally {
                    // closeEntry skips any unread data of the entry, so the next getNextEntry
                    // starts at the right place even after a failed copy.
                    zipEntryStream.closeEntry();
                }
            }
        } catch (IOException exc) {
            try {
                // The whole output directory is removed, including anything that was in it before
                // extraction started.
                GuavaFiles.deleteRecursively(outputDirectory);
            } catch (Exception e) {
                logger.error("Could not delete {}", outputDirectory, e);
            }
            throw exc;
        } finally {
            Closeables.closeQuietly(zipEntryStream);
        }
    }

    // Resolves the entry below the output directory and rejects entries that would escape it.
    private static File entryTarget(File outputDirectory, ZipEntry entry) throws IOException {
        // For example, with base /out, the entry "../x" resolves to /x and is rejected. Comparing
        // against base plus the separator also rejects /outside, which merely starts with "/out".
        // An entry that resolves to /out itself is accepted.
        File target = new File(outputDirectory, entry.getName());
        String base = outputDirectory.getCanonicalPath();
        String path = target.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
        }
        return target;
    }

    public static void calculateCheckSum(ByteSource inputZip, MessageDigest sha1) throws IOException {
        calculateCheckSum(inputZip, sha1, true);
    }

    public static void calculateCheckSum(ByteSource inputZip, MessageDigest sha1, boolean digestPaths) throws IOException {
        ZipInputStream zipEntryStream = null;

        try {
            zipEntryStream = new ZipInputStream(inputZip.openStream());
            ZipEntry entry;
            while ((entry = zipEntryStream.getNextEntry()) != null) {

                try {
                    // Unlike explode, sha1 is used without a null check here.
                    digestEntryPath(sha1, entry, digestPaths);

                    if (!entry.isDirectory()) {

                        DigestInputStream from = new DigestInputStream(zipEntryStream, sha1);
                        // The contents are read only to feed the digest and are then discarded.
                        ByteStreams.copy(from, new DevNull());
                    }
                } finally {
                    zipEntryStream.closeEntry();
                }
            }
        } finally {
            Closeables.closeQuietly(zipEntryStream);
        }
    }

    private static void digestEntryPath(MessageDigest sha1, ZipEntry zipEntry, boolean digestPaths) throws UnsupportedEncodingException {
        if (digestPaths) {
            // Names are hashed as UTF-8 bytes, matching Imploder, so digests taken while packing
            // and while unpacking line up.
            sha1.update(zipEntry.getName().getBytes(Charsets.UTF_8));
        }
    }

    private final static Logger logger = LoggerFactory.getLogger(Exploder.class);

}
