/*
 * Counterpart of PlaceholderReplacer: it reports the keys a text uses instead of filling them.
 */
package com.torrotro.deployit.engine.replacer;

import java.io.Reader;
import java.util.Set;

/**
 * Finds the keys of the placeholders in a text.
 */
public interface PlaceholderScanner {

    Set<String> scan(Reader in);

    Set<String> scan(Reader in, String delimiters);
}
