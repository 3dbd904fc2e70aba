/*
 * Set<String> view whose wrapped set is a LinkedHashSet unless one is passed in; StringValue's
 * text equality makes membership a matter of text.
 */
package com.torrotro.deployit.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A Set<String> view over a set of StringValue, in insertion order.
 */
public class SetOfStringView extends AbstractStringView<Set<StringValue>> implements Set<String> {
    public SetOfStringView() {
        super(new LinkedHashSet<StringValue>());
    }

    public SetOfStringView(Set<StringValue> wrapped) {
        super(wrapped);
    }

    @Override
    public SetOfStringView encrypt() {
        // A new set and view are built; this view's values stay as they were.
        Set<StringValue> values = new LinkedHashSet<StringValue>();
        for (StringValue stringValue : wrapped) {
            values.add(stringValue.encrypt());
        }
        return new SetOfStringView(values);
    }
}
