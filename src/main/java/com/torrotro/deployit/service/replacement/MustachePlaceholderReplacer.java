/*
 * Fills mustache placeholders from a map of values, either in one string or from a reader into a
 * writer. Every lookup goes through ReplacerMap, which can turn the markers <ignore> and <empty>
 * into the placeholder itself or into nothing. The string variant also records whether any
 * encrypted value was looked up and marks its result as encrypted. Compiler settings come from
 * MustachePlaceholders.
 */
package com.torrotro.deployit.service.replacement;

import com.samskivert.mustache.MustacheException;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;

import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class MustachePlaceholderReplacer {
    public static final String IGNORE_PLACEHOLDER = "<ignore>";
    public static final String EMPTY_PLACEHOLDER = "<empty>";
    private final Map<String, ?> values;
    private final boolean interpretSpecialValues;


    public MustachePlaceholderReplacer(final Map<String, ?> values) {
        this(values, true);
    }

    public MustachePlaceholderReplacer(final Map<String, ?> values, boolean interpretSpecialValues) {
        this.interpretSpecialValues = interpretSpecialValues;
        // The values are copied into a ReplacerMap here, so later changes to the caller's map are
        // not seen.
        this.values = new ReplacerMap(values);
    }

    public StringValue replace(StringValue replaceable) throws DictionaryValueException {
        try {
            // A new detector for each call, so the wasEncrypted flag covers only this replacement.
            EncryptionDetectionMap encryptionDetector = new EncryptionDetectionMap(values);
            String replaced = MustachePlaceholders.newMustacheCompiler().compile(replaceable.toString()).execute(encryptionDetector);
            // An encrypted input stays encrypted even when it has no placeholders.
            if (encryptionDetector.wasEncrypted || replaceable instanceof EncryptedStringValue) {
                return new EncryptedStringValue(replaced);
            } else {
                return new StringValue(replaced);
            }
        } catch (MustacheException me) {
            throw new DictionaryValueException(me, "Could not replace dictionary keys in %s", replaceable);
        }
    }

    public StringValue replace(String replaceable) throws DictionaryValueException {
        return replace(new StringValue(replaceable));
    }

    /**
     * The stream variants do not track encryption, and a MustacheException from them propagates
     * unchecked.
     */
    public void replace(Reader in, Writer out) {
        MustachePlaceholders.newMustacheCompiler().compile(in).execute(values, out);
    }

    public void replace(Reader in, Writer out, String delimiters) {
        MustachePlaceholders.newMustacheCompiler().withDelims(delimiters).compile(in).execute(values, out);
    }

    private class ReplacerMap extends HashMap<String, Object> {

        public ReplacerMap(Map<String, ?> map) {
            super(map);
        }

        @Override
        public Object get(Object o) {
            Object s = super.get(o);
            if (interpretSpecialValues) {
                if (IGNORE_PLACEHOLDER.equals(s)) {
                    // For example, key host with value <ignore> renders as {{host}}, so the
                    // placeholder text is kept in the output.
                    return "{{" + o + "}}";
                }
                if (EMPTY_PLACEHOLDER.equals(s)) {
                    return "";
                }
            }
            return s;
        }
    }

    private class EncryptionDetectionMap extends ReplacerMap {
        boolean wasEncrypted = false;

        public EncryptionDetectionMap(Map<String, ?> map) {
            super(map);
        }

        @Override
        public Object get(Object o) {
            final Object value = super.get(o);
            if (value instanceof EncryptedStringValue) {
                wasEncrypted = true;
            }
            return value;
        }
    }
}
