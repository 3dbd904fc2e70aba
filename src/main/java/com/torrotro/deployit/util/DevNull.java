/*
 * Output sink whose writes return at once; flush and close keep OutputStream's empty defaults.
 */
package com.torrotro.deployit.util;

import java.io.OutputStream;

/**
 * An OutputStream that drops everything written to it.
 */
public class DevNull extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
