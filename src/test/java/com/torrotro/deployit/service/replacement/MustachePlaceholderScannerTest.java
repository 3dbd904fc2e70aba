/*
 * Exercises MustachePlaceholderScanner's two jobs: collecting the distinct keys that a text names
 * between delimiters, and the static hasPlaceholders check. Keys can be read from a String or a
 * Reader, using the default or a given pair of delimiters. The hasPlaceholders check looks inside
 * a value only when the supplied kind is a string kind.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

import static com.torrotro.deployit.service.replacement.MustachePlaceholderScanner.hasPlaceholders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MustachePlaceholderScannerTest {
    private final MustachePlaceholderScanner scanner = new MustachePlaceholderScanner();

    @Test
    public void findsTheKeysThatATextAsksFor() {
        // The repeated {{a}} yields one entry, since the result is compared to a set.
        assertEquals(ImmutableSet.of("a", "b"), scanner.scan("{{a}} and {{b}} and {{a}}"));
        assertEquals(ImmutableSet.of("a", "b"), scanner.scan(new StringReader("{{a}} and {{b}}")));
        // With "<< >>" as the delimiters, {{a}} is plain text and only c is found.
        assertEquals(ImmutableSet.of("c"), scanner.scan(new StringReader("{{a}} and <<c>>"), "<< >>"));
        assertTrue(scanner.scan("no placeholders").isEmpty());
    }

    @Test
    public void detectsPlaceholdersInStringKindsOnly() {
        assertTrue(hasPlaceholders("x{{a}}", () -> PropertyKind.STRING));
        assertFalse(hasPlaceholders("x", () -> PropertyKind.STRING));
        assertTrue(hasPlaceholders(ImmutableSet.of("x", "{{a}}"), () -> PropertyKind.SET_OF_STRING));
        assertTrue(hasPlaceholders(Arrays.asList("x", "{{a}}"), () -> PropertyKind.LIST_OF_STRING));
        assertFalse(hasPlaceholders(Arrays.asList("x"), () -> PropertyKind.LIST_OF_STRING));
        // Together with the next line this shows that map values are checked but keys are not,
        // because {{k}} as a key alone gives false.
        assertTrue(hasPlaceholders(ImmutableMap.of("{{k}}", "x", "k", "{{a}}"), () -> PropertyKind.MAP_STRING_STRING));
        assertFalse(hasPlaceholders(ImmutableMap.of("{{k}}", "x"), () -> PropertyKind.MAP_STRING_STRING));
        // Non-string kinds give false even when the value is itself a placeholder.
        for (PropertyKind kind : new PropertyKind[]{PropertyKind.BOOLEAN, PropertyKind.INTEGER, PropertyKind.CI,
                PropertyKind.DATE, PropertyKind.ENUM, PropertyKind.SET_OF_CI, PropertyKind.LIST_OF_CI}) {
            assertFalse(hasPlaceholders("{{a}}", () -> kind));
        }
    }
}
