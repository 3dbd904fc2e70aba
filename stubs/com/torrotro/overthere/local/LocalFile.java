// Stand-in for the file-access library's LocalFile (the maker's own library, not fetched): a
// java.io.File behind the OverthereFile calls that the project makes.
package com.torrotro.overthere.local;

import com.torrotro.overthere.OverthereFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class LocalFile implements OverthereFile {
    private final LocalConnection connection;
    private final File file;

    /**
     * The file may be null: proxies are built with null and never reach these methods.
     */
    public LocalFile(LocalConnection connection, File file) {
        this.connection = connection;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public List<OverthereFile> listFiles() {
        File[] children = file.listFiles();
        if (children == null) {
            return null;
        }
        List<OverthereFile> files = new ArrayList<OverthereFile>();
        for (File child : children) {
            files.add(new LocalFile(connection, child));
        }
        return files;
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open " + file + " for reading", e);
        }
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open " + file + " for writing", e);
        }
    }

    public void mkdir() {
        if (!file.mkdir()) {
            throw new UncheckedIOException(new IOException("Cannot create directory " + file));
        }
    }

    @Override
    public String toString() {
        return "local:" + file;
    }
}
