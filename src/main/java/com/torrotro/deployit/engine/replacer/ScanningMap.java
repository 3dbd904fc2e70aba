/*
 * Renders a template against this map instead of real values to learn which keys the template
 * uses.
 */
package com.torrotro.deployit.engine.replacer;

import java.util.LinkedHashMap;

/**
 * A template context that knows every key: each key that a template looks up is recorded and
 * answered with "", so rendering goes on. keySet() then gives the keys the template asked for.
 */
public class ScanningMap extends LinkedHashMap<String, Object> {

    @Override
    public boolean containsKey(Object key) {
        // Recording in containsKey covers engines that only check presence; LinkedHashMap keeps
        // keys in first-asked order, and keys must be Strings.
        put((String) key, "");
        return true;
    }

    @Override
    public Object get(Object key) {
        containsKey(key);
        return super.get(key);
    }
}
