/*
 * Contract for the replacement step that Placeholders calls once per file with the derived
 * artifact's placeholder map.
 */
package com.torrotro.deployit.engine.replacer;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the text read from in to out with its placeholders replaced from the resolution map.
 */
public interface PlaceholderReplacer {

    void replace(Reader in, Writer out, Map<String, String> resolution);

    void replace(Reader in, Writer out, Map<String, String> resolution, String delimiters);
}
