/*
 * Wraps Guava's FileBackedOutputStream so written bytes can be read back exactly once. Callers
 * write, close, then open the getSupplier() stream; closing that stream resets the buffer and
 * deletes any temporary file, so a later read finds none of the data.
 */
package com.torrotro.deployit.io;

import com.google.common.io.ByteSource;
import com.google.common.io.FileBackedOutputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps what is written in memory up to the threshold, and in a temporary file past it. The data
 * is read once: closing a stream of getSupplier() removes the temporary file.
 */
public class OneShotFileBackedOutputStream extends OutputStream {
    private final FileBackedOutputStream out;

    /**
     * threshold is the number of bytes held in memory before writing moves to a temporary file.
     */
    public OneShotFileBackedOutputStream(int threshold) {
        this.out = new FileBackedOutputStream(threshold);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    public ByteSource getSupplier() {
        return new ByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                return new FilterInputStream(out.asByteSource().openStream()) {
                    @Override
                    public void close() throws IOException {
                        try {
                            // The finally runs the reset even when closing the file stream throws,
                            // so the temporary file is removed either way.
                            super.close();
                        } finally {
                            out.reset();
                        }
                    }
                };
            }
        };
    }
}
