/*
 * Tests how Dictionaries filters a list of dictionaries by application and container and merges
 * them into one ConsolidatedDictionary. It then checks how that dictionary expands {{key}}
 * placeholders in its own entries, in free strings, in collections and maps, and in deployed ids.
 * The rules covered are that the earlier dictionary wins a key and that an encrypted entry beats a
 * plain one within a dictionary. Any value that draws on an encrypted entry comes back encrypted.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DictionariesTest {
    /**
     * Shared filter targets; other tests build new objects with other ids to miss them.
     */
    private final Application app = new Application("Applications/myapp");
    private final Container container = new Container("Infrastructure/host");

    private static Dictionary dictionary(String id, Map<String, String> entries) {
        Dictionary dictionary = new Dictionary(id);
        dictionary.setEntries(entries);
        return dictionary;
    }

    /**
     * The arguments are passed in precedence order: the first dictionary wins a key.
     */
    private static ConsolidatedDictionary consolidate(Dictionary... dictionaries) {
        return Dictionaries.of(Arrays.asList(dictionaries)).consolidate();
    }

    @Test
    public void consolidatesTheDictionariesThatFitTheApplicationAndContainer() {
        Dictionary forApp = dictionary("Environments/forApp", ImmutableMap.of("url", "jdbc://{{host}}:{{port}}"));
        // A separate Application object with app's id still fits, so matching does not depend on
        // object identity.
        forApp.setRestrictToApplications(Lists.newArrayList(new Application("Applications/myapp")));
        Dictionary forContainer = dictionary("Environments/forContainer", ImmutableMap.of("host", "db1", "port", "5432"));
        forContainer.setRestrictToContainers(Lists.newArrayList(container));
        Dictionary forOther = dictionary("Environments/forOther", ImmutableMap.of("other", "x"));
        // Restricted to a different application, so filtering by app drops it and its "other" key.
        forOther.setRestrictToApplications(Lists.newArrayList(new Application("Applications/other")));

        ConsolidatedDictionary consolidated = Dictionaries.of(Lists.newArrayList(forApp, forContainer, forOther))
                .filterBy(app).filterBy(container).consolidate();

        assertEquals("jdbc://db1:5432", consolidated.get("url"));
        assertTrue(consolidated.containsKey("host"));
        assertFalse(consolidated.containsKey("other"));
        // Only keys from the two fitting dictionaries remain.
        assertEquals(ImmutableSet.of("url", "host", "port"), consolidated.getEntries().keySet());
        // A plain entry resolves to a StringValue wrapping its text.
        assertEquals(new StringValue("5432"), consolidated.resolveScannedPlaceholder("port"));
    }

    @Test
    public void filterByKeepsOnlyFittingDictionariesAndLeavesTheOriginalUnchanged() {
        Dictionary forApp = dictionary("Environments/forApp", ImmutableMap.of("a", "1"));
        forApp.setRestrictToApplications(Lists.newArrayList(app));
        Dictionary forContainer = dictionary("Environments/forContainer", ImmutableMap.of("c", "1"));
        forContainer.setRestrictToContainers(Lists.newArrayList(container));
        // Has no restriction, so it survives every filter.
        Dictionary free = dictionary("Environments/free", ImmutableMap.of("f", "1"));
        Dictionaries all = Dictionaries.of(Lists.newArrayList(forApp, forContainer, free));

        // The chained filters with unmatched targets drop both restricted dictionaries and keep
        // only free.
        assertEquals(ImmutableSet.of("f"), all.filterBy(new Application("Applications/other"))
                .filterBy(new Container("Infrastructure/other")).consolidate().getEntries().keySet());
        assertEquals(ImmutableSet.of("a", "f"), all.filterBy(app).consolidate().getEntries().keySet());
        // Had the filter above changed 'all', "a" would stay in here.
        assertEquals(ImmutableSet.of("c", "f"), all.filterBy(container).consolidate().getEntries().keySet());
    }

    @Test
    public void firstDictionaryWinsAndEncryptedBeatsPlainWithinOne() {
        // secret is both a plain and an encrypted entry in the same dictionary; the encrypted one,
        // "hidden", wins.
        Dictionary first = dictionary("Environments/first", ImmutableMap.of("a", "1", "secret", "plain"));
        first.setEncryptedEntries(ImmutableMap.of("secret", "hidden"));
        Dictionary second = dictionary("Environments/second", ImmutableMap.of("a", "2", "b", "2"));

        ConsolidatedDictionary consolidated = consolidate(first, second);

        // a is in both dictionaries and takes first's value 1; b exists only in second.
        assertEquals("1", consolidated.get("a"));
        assertEquals("2", consolidated.get("b"));
        assertEquals("hidden", consolidated.get("secret"));
        // The winning encrypted entry also keeps its encrypted type.
        assertTrue(consolidated.resolveScannedPlaceholder("secret") instanceof EncryptedStringValue);
    }

    @Test
    public void expandsPlaceholdersThroughChainsAndAcrossDictionaries() {
        // url expands through host to name, found in the second dictionary. missing refers to a
        // key nobody defines, and ping and pong refer to each other.
        Dictionary first = dictionary("Environments/first",
                ImmutableMap.of("url", "jdbc://{{host}}:{{port}}", "host", "{{name}}", "missing", "x{{nokey}}"));
        first.setEncryptedEntries(ImmutableMap.of("password", "pw"));
        Dictionary second = dictionary("Environments/second", ImmutableMap.of("name", "db1", "port", "5432",
                "login", "sa/{{password}}", "ping", "{{pong}}", "pong", "{{ping}}"));

        ConsolidatedDictionary consolidated = consolidate(first, second);

        assertEquals("jdbc://db1:5432", consolidated.get("url"));
        // Inside entries an unknown key leaves the text unchanged instead of failing.
        assertEquals("x{{nokey}}", consolidated.get("missing"));
        // login draws on an encrypted entry of the first dictionary, so its result is encrypted as
        // well.
        assertEquals("sa/pw", consolidated.get("login"));
        assertTrue(consolidated.resolveScannedPlaceholder("login") instanceof EncryptedStringValue);
        // The ping and pong cycle stops after one step, and each keeps the other's placeholder
        // text.
        assertEquals("{{ping}}", consolidated.get("ping"));
        assertEquals("{{pong}}", consolidated.get("pong"));
    }

    @Test
    public void resolvesStringValuesAndFailsOnAnUnknownKey() throws Exception {
        Dictionary dict = dictionary("Environments/dict", ImmutableMap.of("host", "db1"));
        dict.setEncryptedEntries(ImmutableMap.of("password", "pw"));
        ConsolidatedDictionary consolidated = consolidate(dict);

        Object plain = consolidated.resolve("http://{{host}}", () -> PropertyKind.STRING);
        // With no encrypted entry involved the result is exactly a StringValue, not a subclass.
        assertEquals(StringValue.class, plain.getClass());
        assertEquals("http://db1", plain.toString());
        // Mixing host with the encrypted password makes the whole result an EncryptedStringValue,
        // "db1:pw".
        Object secret = consolidated.resolve("{{host}}:{{password}}", () -> PropertyKind.STRING);
        assertTrue(secret instanceof EncryptedStringValue);
        assertEquals("db1:pw", secret.toString());
        try {
            // A free string naming an unknown key throws DictionaryValueException, unlike entries
            // and collection elements, where the text is kept.
            consolidated.resolve("{{nokey}}", () -> PropertyKind.STRING);
            fail();
        } catch (DictionaryValueException expected) {
        }
    }

    @Test
    public void resolvesCollectionsAndMapsElementByElement() throws Exception {
        ConsolidatedDictionary consolidated = consolidate(dictionary("Environments/dict", ImmutableMap.of("host", "db1")));

        // Each element is resolved on its own, and an unknown key leaves that element as written.
        Set<?> set = (Set<?>) consolidated.resolve(ImmutableSet.of("{{host}}", "{{nokey}}"), () -> PropertyKind.SET_OF_STRING);
        assertEquals(ImmutableSet.of("db1", "{{nokey}}"), ImmutableSet.copyOf(set));
        List<?> list = (List<?>) consolidated.resolve(Arrays.asList("a-{{host}}", "{{nokey}}"), () -> PropertyKind.LIST_OF_STRING);
        assertEquals(Arrays.asList("a-db1", "{{nokey}}"), list);
        // Only map values are resolved; the keys stay as given.
        Map<?, ?> map = (Map<?, ?>) consolidated.resolve(ImmutableMap.of("k", "{{host}}", "n", "{{nokey}}"), () -> PropertyKind.MAP_STRING_STRING);
        assertEquals(ImmutableMap.of("k", "db1", "n", "{{nokey}}"), map);
    }

    @Test
    public void leavesNonStringKindsAndNullAsTheyAre() throws Exception {
        ConsolidatedDictionary consolidated = consolidate(dictionary("Environments/dict", ImmutableMap.of("host", "db1")));
        // Each case pairs a value with a non-string kind, and resolve must hand back the same
        // instance. PropertyKind.ENUM itself serves as the enum value.
        Object[][] cases = {{true, PropertyKind.BOOLEAN}, {42, PropertyKind.INTEGER}, {app, PropertyKind.CI},
                {new Date(), PropertyKind.DATE}, {PropertyKind.ENUM, PropertyKind.ENUM},
                {ImmutableSet.of(app), PropertyKind.SET_OF_CI}, {Arrays.asList(app), PropertyKind.LIST_OF_CI}};
        for (Object[] c : cases) {
            assertSame(c[0], consolidated.resolve(c[0], () -> (PropertyKind) c[1]));
        }
        // null comes back as null even for the STRING kind.
        assertEquals(null, consolidated.resolve(null, () -> PropertyKind.STRING));
    }

    @Test
    public void resolvesDeployedNamesIntoANewIdUnderTheContainer() throws Exception {
        // nothing maps to an empty string and path to a value containing a slash; both are used
        // for the rejected names.
        ConsolidatedDictionary consolidated = consolidate(dictionary("Environments/dict",
                ImmutableMap.of("app", "myapp", "nothing", "", "path", "a/b")));

        EmbeddedDeployedContainer<?, ?> deployed = new EmbeddedDeployedContainer<Object, Container>("Infrastructure/host/{{app}}-ds", container);
        // The id is replaced in place on the deployed object.
        consolidated.resolveDeployedName(deployed);
        assertEquals("Infrastructure/host/myapp-ds", deployed.getId());

        EmbeddedDeployedContainer<?, ?> plain = new EmbeddedDeployedContainer<Object, Container>("Infrastructure/host/ds", container);
        // An id with no placeholders stays as it was.
        consolidated.resolveDeployedName(plain);
        assertEquals("Infrastructure/host/ds", plain.getId());

        // A value that empties the name or adds a slash is rejected, and the message carries the
        // unresolved id.
        for (String name : new String[]{"{{nothing}}", "{{path}}"}) {
            try {
                consolidated.resolveDeployedName(new EmbeddedDeployedContainer<Object, Container>("Infrastructure/host/" + name, container));
                fail();
            } catch (DictionaryValueException expected) {
                assertTrue(expected.getMessage().contains("Infrastructure/host/" + name));
            }
        }
    }
}
