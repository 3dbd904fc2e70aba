/*
 * Adapts a Map<String, StringValue> to Map<String, String>: ForwardingMap sends reads, removals
 * and clear to a Guava transformValues view of the wrapped map, and the put methods are overridden
 * to wrap strings because that view takes no puts. from and copy turn any string map into a view,
 * either sharing or copying the StringValues.
 */
package com.torrotro.deployit.core;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Map<String, String> view over a map of StringValue. Reads give each value's text; writes go
 * straight through to the wrapped map.
 */
public class MapStringStringView extends ForwardingMap<String, String> {
    private final Map<String, StringValue> wrapped;

    public MapStringStringView() {
        this(new LinkedHashMap<String, StringValue>());
    }

    public MapStringStringView(Map<String, StringValue> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    protected Map<String, String> delegate() {
        // A new live view on each call, so reads always show the wrapped map's current text.
        return Maps.transformValues(wrapped, Object::toString);
    }

    public Map<String, StringValue> getWrapped() {
        return wrapped;
    }

    public StringValue getWrappedValue(String key) {
        return wrapped.get(key);
    }

    @Override
    public String put(String key, String value) {
        // Always a plain StringValue: putting over an encrypted entry replaces it with a plain
        // one.
        return put(key, new StringValue(value));
    }

    public String put(String key, StringValue value) {
        StringValue previous = wrapped.put(key, value);
        return previous == null ? null : previous.toString();
    }

    /**
     * Another view's StringValues are kept as they are, so encrypted entries stay encrypted.
     */
    @Override
    public void putAll(Map<? extends String, ? extends String> map) {
        if (map instanceof MapStringStringView) {
            wrapped.putAll(((MapStringStringView) map).wrapped);
        } else {
            // standardPutAll calls put(String, String) for each entry, so every value becomes a
            // plain StringValue.
            standardPutAll(map);
        }
    }

    /**
     * An existing view is returned as is; any other map is copied, and null gives an empty view.
     */
    public static MapStringStringView from(Map<String, String> map) {
        if (map instanceof MapStringStringView) {
            return (MapStringStringView) map;
        }
        MapStringStringView view = new MapStringStringView();
        if (map != null) {
            view.putAll(map);
        }
        return view;
    }

    /**
     * A new map holding the same StringValues, so encrypted entries keep their type.
     */
    public static MapStringStringView copy(Map<String, String> map) {
        if (map instanceof MapStringStringView) {
            // Only the map is new; both views hold the same StringValue instances, whose fields
            // are final.
            return new MapStringStringView(new LinkedHashMap<String, StringValue>(((MapStringStringView) map).wrapped));
        }
        return from(map);
    }
}
