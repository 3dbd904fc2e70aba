/*
 * Checked exception for failed dictionary substitution; the message is built with String.format
 * from a pattern and its arguments, optionally with a cause.
 */
package com.torrotro.deployit.service.replacement;

public class DictionaryValueException extends Exception {

    public DictionaryValueException(String messageFormat, Object... params) {
        super(String.format(messageFormat, params));
    }

    public DictionaryValueException(Throwable cause, String messageFormat, Object... params) {
        super(String.format(messageFormat, params), cause);
    }
}
