/*
 * Presents a list of StringValue objects as a List<String>. Reads turn each element into a string
 * with toString. Writes wrap plain strings in StringValue, or in EncryptedStringValue through
 * setEncrypted and addEncrypted. Every change goes straight to the list returned by getWrapped, so
 * the view and its backing list share state, and subList views and iterators write through too.
 * Lookups by value first convert the argument with stringToStringValue, so they compare
 * StringValue against StringValue. The static from and copy methods turn any List<String> into a
 * view.
 */
package com.torrotro.deployit.core;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class ListOfStringView extends AbstractStringView<List<StringValue>> implements List<String> {
    public ListOfStringView() {
        super(new ArrayList<StringValue>());
    }

    public ListOfStringView(List<StringValue> wrapped) {
        super(wrapped);
    }

    @Override
    public ListOfStringView encrypt() {
        // The result is a new view over a new list, and this view's backing list is not changed
        // here; each element's encrypt result takes the same position in the new list.
        List<StringValue> values = new ArrayList<StringValue>();
        for (StringValue stringValue : wrapped) {
            values.add(stringValue.encrypt());
        }
        return new ListOfStringView(values);
    }

    /* Implement List<String> methods */

    public boolean addAll(int index, Collection<? extends String> c) {
        // The strings are converted before insertion, so the backing list only ever receives
        // StringValue elements.
        return getWrapped().addAll(index, transformToStringValue(c));
    }

    public String get(int index) {
        return getWrapped().get(index).toString();
    }

    public String set(int index, String element) {
        return _set(index, new StringValue(element));
    }

    public String setEncrypted(int index, String element) {
        return _set(index, new EncryptedStringValue(element));
    }

    private String _set(int index, StringValue e) {
        // The previous element can be null if the backing list holds a null at that index, hence
        // the check before calling toString.
        StringValue previous = getWrapped().set(index, e);
        return previous == null ? null : previous.toString();
    }

    public void add(int index, String element) {
        getWrapped().add(index, new StringValue(element));
    }

    public void addEncrypted(int index, String element) {
        getWrapped().add(index, new EncryptedStringValue(element));
    }

    public String remove(int index) {
        return getWrapped().remove(index).toString();
    }

    public int indexOf(Object o) {
        // Converting the argument makes the search match StringValue elements; a plain String
        // would not be found among them.
        return getWrapped().indexOf(stringToStringValue(o));
    }

    public int lastIndexOf(Object o) {
        return getWrapped().lastIndexOf(stringToStringValue(o));
    }

    public ListIterator<String> listIterator() {
        return new TransformingListIterator(getWrapped().listIterator());
    }

    public ListIterator<String> listIterator(int index) {
        return new TransformingListIterator(getWrapped().listIterator(index));
    }

    public List<String> subList(int fromIndex, int toIndex) {
        // For standard lists, subList returns a range backed by the original list, so changes made
        // through the returned view also change this one.
        return new ListOfStringView(getWrapped().subList(fromIndex, toIndex));
    }

    /* Helper methods */

    public static ListOfStringView from(List<String> strings) {
        // An existing view is returned as is, not copied, so the caller and the argument share one
        // backing list; a null argument gives an empty view.
        if (strings instanceof ListOfStringView) {
            return (ListOfStringView) strings;
        }
        ListOfStringView stringView = new ListOfStringView();
        if (strings != null) {
            stringView.addAll(strings);
        }
        return stringView;
    }

    public static ListOfStringView copy(List<String> strings) {
        if (strings instanceof ListOfStringView) {
            // Lists.newArrayList copies only the element references, so the new view has its own
            // list but holds the same StringValue objects.
            return new ListOfStringView(Lists.newArrayList(((ListOfStringView) strings).getWrapped()));
        }
        return from(strings);
    }

    /**
     * Converts each element to a string on the way out and wraps strings on the way in; all index
     * and position state stays in the wrapped iterator.
     */
    private static class TransformingListIterator implements ListIterator<String> {
        private ListIterator<StringValue> wrappedIterator;

        private TransformingListIterator(ListIterator<StringValue> wrappedIterator) {
            this.wrappedIterator = wrappedIterator;
        }

        public boolean hasNext() {
            return wrappedIterator.hasNext();
        }

        public String next() {
            return wrappedIterator.next().toString();
        }

        public boolean hasPrevious() {
            return wrappedIterator.hasPrevious();
        }

        public String previous() {
            return wrappedIterator.previous().toString();
        }

        public int nextIndex() {
            return wrappedIterator.nextIndex();
        }

        public int previousIndex() {
            return wrappedIterator.previousIndex();
        }

        public void remove() {
            wrappedIterator.remove();
        }

        public void set(String s) {
            // Both set and add wrap the string in a plain StringValue; this iterator cannot insert
            // an EncryptedStringValue.
            wrappedIterator.set(new StringValue(s));
        }

        public void add(String s) {
            wrappedIterator.add(new StringValue(s));
        }
    }
}
