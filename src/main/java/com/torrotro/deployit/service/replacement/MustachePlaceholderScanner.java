/*
 * Finds placeholder names by running a mustache template against a ScanningMap and discarding the
 * rendered text; the result is the key set the context holds afterwards. hasPlaceholders uses this
 * to test single strings and string-valued properties.
 */
package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.engine.replacer.PlaceholderScanner;
import com.torrotro.deployit.engine.replacer.ScanningMap;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class MustachePlaceholderScanner implements PlaceholderScanner {

    public Set<String> scan(String in) {
        ScanningMap context = new ScanningMap();
        MustachePlaceholders.newMustacheCompiler().compile(in).execute(context, new DiscardingWriter());
        return context.keySet();
    }

    public Set<String> scan(Reader in) {
        // Reader input defaults to double-brace delimiters.
        return scan(in, "{{ }}");
    }

    public Set<String> scan(Reader in, String delimiters) {
        ScanningMap context = new ScanningMap();
        MustachePlaceholders.newMustacheCompiler().withDelims(delimiters).compile(in).execute(context, new DiscardingWriter());
        return context.keySet();
    }

    /**
     * Only the lookups made while rendering matter, so the rendered output goes nowhere.
     */
    private static class DiscardingWriter extends Writer {
        @Override
        public void write(char[] chars, int offset, int length) throws IOException {
            //discard all writes.
        }

        @Override
        public void flush() throws IOException {
        }

        @Override
        public void close() throws IOException {
        }
    }

    /**
     * Compiles and runs a template on each call; true when the scan finds at least one key.
     */
    public static boolean hasPlaceholders(String value) {
        return !new MustachePlaceholderScanner().scan(value).isEmpty();
    }

    /**
     * Only STRING, SET_OF_STRING, LIST_OF_STRING and MAP_STRING_STRING are scanned, and for maps
     * only the values. The other listed kinds give false, and an unknown kind throws
     * IllegalStateException. Collections stop at the first element that has a placeholder.
     */
    public static boolean hasPlaceholders(Object deployableValue, PropertyDescriptor deployablePropDesc) {
        switch (deployablePropDesc.getKind()) {
            case STRING:
               return hasPlaceholders((String) deployableValue);
            case SET_OF_STRING:
            case LIST_OF_STRING:
                for (String s : (Collection<String>) deployableValue) {
                    if (hasPlaceholders(s)) return true;
                }
                break;
            case MAP_STRING_STRING:
                for (String s : ((Map<String, String>) deployableValue).values()) {
                    if (hasPlaceholders(s)) return true;
                }
                break;
            case BOOLEAN:
            case INTEGER:
            case CI:
            case DATE:
            case ENUM:
            case SET_OF_CI:
            case LIST_OF_CI:
                break;
            default:
                throw new IllegalStateException("Unknown property type: " + deployablePropDesc.getKind());
        }
        return false;
    }
}
