/*
 * Tests MustachePlaceholderReplacer on strings and on character streams. Values are inserted as
 * they are, with no HTML escaping, and an encrypted value or encrypted input makes the output
 * encrypted. A missing key throws. The <ignore> and <empty> markers are honoured by default and
 * taken literally when false is passed as the second constructor argument. The stream form also
 * accepts custom delimiters.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.collect.ImmutableMap;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MustachePlaceholderReplacerTest {

    @Test
    public void replacesPlaceholdersWithoutEscaping() throws Exception {
        // <, > and & pass through unescaped, and plain input with plain values yields exactly a
        // StringValue.
        StringValue replaced = new MustachePlaceholderReplacer(ImmutableMap.of("name", "a<b>&c")).replace("Hello {{name}}!");
        assertEquals(StringValue.class, replaced.getClass());
        assertEquals("Hello a<b>&c!", replaced.toString());
    }

    @Test
    public void encryptedValueOrInputGivesEncryptedOutput() throws Exception {
        MustachePlaceholderReplacer replacer = new MustachePlaceholderReplacer(
                ImmutableMap.of("secret", new EncryptedStringValue("pw"), "name", "n"));
        // Using an encrypted value makes the output encrypted while toString still gives the plain
        // text.
        StringValue used = replacer.replace("{{secret}}");
        assertTrue(used instanceof EncryptedStringValue);
        assertEquals("pw", used.toString());
        // Encrypted input stays encrypted even when every value used is plain.
        assertTrue(replacer.replace(new EncryptedStringValue("{{name}}")) instanceof EncryptedStringValue);
    }

    @Test(expected = DictionaryValueException.class)
    public void missingKeyFails() throws Exception {
        new MustachePlaceholderReplacer(ImmutableMap.of("name", "n")).replace("{{other}}");
    }

    @Test
    public void specialValuesAreInterpretedOnlyWhenAskedFor() throws Exception {
        ImmutableMap<String, String> values = ImmutableMap.of("i", "<ignore>", "e", "<empty>");
        // By default <ignore> keeps the placeholder text and <empty> inserts nothing: "[{{i}}][]".
        assertEquals("[{{i}}][]", new MustachePlaceholderReplacer(values).replace("[{{i}}][{{e}}]").toString());
        // With false, both markers are inserted literally.
        assertEquals("[<ignore>][<empty>]", new MustachePlaceholderReplacer(values, false).replace("[{{i}}][{{e}}]").toString());
    }

    @Test
    public void replacesStreamsWithDefaultAndCustomDelimiters() {
        MustachePlaceholderReplacer replacer = new MustachePlaceholderReplacer(ImmutableMap.of("x", "1"));
        StringWriter out = new StringWriter();
        replacer.replace(new StringReader("a={{x}}"), out);
        assertEquals("a=1", out.toString());

        StringWriter custom = new StringWriter();
        // The delimiter string gives the opening and closing marks separated by a space; with
        // custom marks, {{x}} is no longer a placeholder and is copied unchanged.
        replacer.replace(new StringReader("a=<<x>> b={{x}}"), custom, "<< >>");
        assertEquals("a=1 b={{x}}", custom.toString());
    }
}
