/*
 * Hands out file paths that do not exist yet, each in its own new folder under a root directory.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A directory in which artifacts are fetched and copied.
 */
public class WorkDir {
    private final File root;

    public WorkDir(File root) {
        this.root = root;
    }

    /**
     * A file of that name, not yet created, in a fresh folder of its own, so that files of the same
     * name never collide.
     */
    public LocalFile newFile(String name) {
        try {
            // The root must already exist, or the IOException becomes a RuntimeIOException; folder
            // names start with work plus a random suffix, and nothing here deletes them.
            File folder = Files.createTempDirectory(root.toPath(), "work").toFile();
            return new LocalFile(LocalConnection.getLocalConnection(), new File(folder, name));
        } catch (IOException e) {
            throw new RuntimeIOException("Could not create a folder in " + root, e);
        }
    }
}
