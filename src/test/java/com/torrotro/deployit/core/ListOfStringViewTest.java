/*
 * Tests that ListOfStringView passes List operations, its list iterator and subList through to the
 * wrapped List<StringValue>, that encrypted writes and encrypt() keep the text while changing the
 * element type, and how from and copy share or copy.
 */
package com.torrotro.deployit.core;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ListOfStringViewTest {

    /**
     * Lists.transform gives a live text view, so asserts compare wrapped contents as text whatever
     * their type.
     */
    private static List<String> texts(List<StringValue> values) {
        return Lists.transform(values, StringValue::toString);
    }

    @Test
    public void writesReachTheWrappedList() {
        List<StringValue> wrapped = Lists.newArrayList();
        ListOfStringView view = new ListOfStringView(wrapped);
        view.add("a");
        view.add(0, "b");
        view.addAll(Arrays.asList("c", "a"));
        // add(0, b) put b in front of a, and addAll appended c and a.
        assertEquals(Arrays.asList("b", "a", "c", "a"), texts(wrapped));
        assertEquals("a", view.set(1, "x"));
        assertEquals("b", view.remove(0));
        assertEquals(Arrays.asList("x", "c", "a"), texts(wrapped));
        assertEquals("c", view.get(1));
        assertEquals(1, view.indexOf("c"));
        // After set and remove the list is x, c, a, so the last a is at index 2.
        assertEquals(2, view.lastIndexOf("a"));
        assertTrue(view.contains("x"));

        // subList is a view too: clearing it removes x and c from the wrapped list.
        view.subList(0, 2).clear();
        assertEquals(Arrays.asList("a"), texts(wrapped));
    }

    @Test
    public void listIteratorWritesReachTheWrappedList() {
        List<StringValue> wrapped = Lists.newArrayList(new StringValue("a"), new StringValue("b"), new StringValue("c"));
        ListIterator<String> iterator = new ListOfStringView(wrapped).listIterator();
        assertEquals("a", iterator.next());
        // Traced: set replaces a with x, add puts y before b, next returns b and remove deletes
        // it, leaving x, y, c.
        iterator.set("x");
        iterator.add("y");
        assertEquals("b", iterator.next());
        iterator.remove();
        assertEquals(Arrays.asList("x", "y", "c"), texts(wrapped));
    }

    @Test
    public void encryptedWritesAndEncryptKeepTheText() {
        List<StringValue> wrapped = Lists.newArrayList(new StringValue("a"), null);
        ListOfStringView view = new ListOfStringView(wrapped);
        // set on a null slot returns null.
        assertNull(view.set(1, "b"));
        view.setEncrypted(0, "s");
        // Index 2 is the end of the list, so this appends.
        view.addEncrypted(2, "t");
        assertTrue(wrapped.get(0) instanceof EncryptedStringValue);
        assertTrue(wrapped.get(2) instanceof EncryptedStringValue);
        assertFalse(wrapped.get(1) instanceof EncryptedStringValue);
        assertEquals(Arrays.asList("s", "b", "t"), view);

        ListOfStringView encrypted = view.encrypt();
        assertEquals(Arrays.asList("s", "b", "t"), encrypted);
        assertTrue(encrypted.getWrapped().get(1) instanceof EncryptedStringValue);
        // encrypt builds a new wrapped list; the original's plain b stays plain.
        assertFalse(wrapped.get(1) instanceof EncryptedStringValue);
    }

    @Test
    public void fromAndCopy() {
        ListOfStringView view = new ListOfStringView();
        view.addEncrypted(0, "s");
        assertSame(view, ListOfStringView.from(view));
        assertTrue(ListOfStringView.from(null).isEmpty());
        List<String> plain = Lists.newArrayList("a");
        ListOfStringView fromPlain = ListOfStringView.from(plain);
        fromPlain.add("b");
        // from copied the plain list, so the view's add left it unchanged.
        assertEquals(Arrays.asList("a"), plain);

        ListOfStringView copy = ListOfStringView.copy(view);
        copy.add("c");
        assertEquals(1, view.size());
        assertTrue(copy.getWrapped().get(0) instanceof EncryptedStringValue);
    }
}
