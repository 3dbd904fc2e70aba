/*
 * Resolves references between dictionary entries by depth-first recursion, scanning each value for
 * keys and rendering it with a context of already-expanded values.
 */
package com.torrotro.deployit.service.replacement;

import com.samskivert.mustache.MustacheException;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Expands the {{key}} placeholders inside dictionary values from the other entries.
 */
public class PlaceholderExpander {

    private PlaceholderExpander() {
    }

    /**
     * Returns a new map in which each value's placeholders are replaced, also through chains of
     * entries. A placeholder naming an unknown key, or one that would close a cycle, keeps its
     * text. A value built from an encrypted entry becomes encrypted.
     */
    public static MapStringStringView expand(MapStringStringView entries) {
        MapStringStringView expanded = new MapStringStringView();
        for (String key : entries.keySet()) {
            expanded.put(key, expand(key, entries, new HashSet<String>()));
        }
        return expanded;
    }

    /**
     * chain holds the keys on the current recursion path, and removing key in finally lets sibling
     * references expand it again. With a={{b}}-{{c}}, b=x and c={{a}}, expanding a gives c the
     * literal {{a}}, so a becomes x-{{a}}.
     */
    private static StringValue expand(String key, MapStringStringView entries, Set<String> chain) {
        // Callers pass only keys that entries contains.
        StringValue value = entries.getWrappedValue(key);
        chain.add(key);
        try {
            Map<String, StringValue> context = new HashMap<String, StringValue>();
            for (String used : new MustachePlaceholderScanner().scan(value.toString())) {
                if (entries.containsKey(used) && !chain.contains(used)) {
                    context.put(used, expand(used, entries, chain));
                } else {
                    // Rendering the placeholder back to its own text keeps it unchanged.
                    context.put(used, new StringValue("{{" + used + "}}"));
                }
            }
            // When no placeholders are found, the same StringValue, plain or encrypted, is
            // returned without rendering.
            return context.isEmpty() ? value : new MustachePlaceholderReplacer(context, false).replace(value);
        } catch (MustacheException | DictionaryValueException e) {
            // A value that is no valid template is kept as it is.
            return value;
        } finally {
            chain.remove(key);
        }
    }
}
