/*
 * Unchecked wrapper that carries an IOException as cause, with context, through signatures
 * declaring none.
 */
package com.torrotro.deployit.exception;

public class RuntimeIOException extends RuntimeException {

    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
