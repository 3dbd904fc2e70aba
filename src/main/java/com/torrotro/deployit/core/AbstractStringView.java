/*
 * Subclasses choose the wrapped collection type and implement encrypt(); all element conversion
 * happens here, and lookups by string match plain and encrypted elements alike because StringValue
 * equality is by text.
 */
package com.torrotro.deployit.core;

import com.google.common.collect.Collections2;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A Collection<String> view over a collection of StringValue. Reads give each element's text;
 * writes wrap a string in a plain StringValue and go straight through to the wrapped collection.
 */
public abstract class AbstractStringView<T extends Collection<StringValue>> extends AbstractCollection<String> {
    protected T wrapped;

    protected AbstractStringView(T wrapped) {
        this.wrapped = wrapped;
    }

    public T getWrapped() {
        return wrapped;
    }

    public abstract AbstractStringView<T> encrypt();

    @Override
    public Iterator<String> iterator() {
        // Guava's transformed iterator passes remove() through, so removing while iterating
        // changes the wrapped collection.
        return Iterators.transform(wrapped.iterator(), Object::toString);
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public boolean add(String s) {
        // On a set this returns false when the text is already held, even as an encrypted value,
        // and that encrypted value stays as it was.
        return wrapped.add(new StringValue(s));
    }

    /**
     * Keeps the value as it is, so an encrypted value stays encrypted.
     */
    public boolean add(StringValue value) {
        return wrapped.add(value);
    }

    @Override
    public boolean contains(Object o) {
        return wrapped.contains(stringToStringValue(o));
    }

    @Override
    public boolean remove(Object o) {
        return wrapped.remove(stringToStringValue(o));
    }

    @Override
    public boolean addAll(Collection<? extends String> c) {
        return wrapped.addAll(transformToStringValue(c));
    }

    @Override
    public void clear() {
        wrapped.clear();
    }

    protected static Collection<StringValue> transformToStringValue(Collection<? extends String> c) {
        // Strings are wrapped into a list up front, before the wrapped collection changes, which
        // matters when c reads from that collection, as when a view is added to itself.
        return Lists.newArrayList(Collections2.transform(c, StringValue::new));
    }

    protected static StringValue stringToStringValue(Object o) {
        return o instanceof String ? new StringValue((String) o) : null;
    }
}
