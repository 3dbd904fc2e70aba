/*
 * Merges several dictionaries into one map of placeholder values and uses it to fill mustache
 * placeholders in deployed names and property values. create adds each dictionary in the order
 * given, keeping the first value seen for each key, then hands the merged map to
 * PlaceholderExpander once. Every later lookup and replacement reads the result. Replacers here
 * are built with special-value handling switched off, so <ignore> and <empty> are substituted
 * literally.
 */
package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.server.api.util.IdGenerator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConsolidatedDictionary {
    private MapStringStringView entries = new MapStringStringView();

    public static ConsolidatedDictionary create(Collection<Dictionary> dicts) {
        ConsolidatedDictionary dictionary = new ConsolidatedDictionary();
        Checks.checkNotNull(dicts, "Should not have null dictionaries");
        for (Dictionary dict : dicts) {
            dictionary.addDictionary(dict);
        }
        dictionary.entries = PlaceholderExpander.expand(dictionary.entries);

        return dictionary;
    }

    private void addDictionary(Dictionary d) {

        // Plain entries are copied first and encrypted ones put over them, so within one
        // dictionary an encrypted entry wins over a plain entry with the same key.
        MapStringStringView dictEntries = MapStringStringView.copy(d.getEntries());

        dictEntries.putAll(MapStringStringView.from(d.getEncryptedEntries()));

        // Earlier dictionaries win: with a=1 in the first dictionary and a=2 in the second, the
        // merged map keeps a=1.
        for (String key : dictEntries.keySet()) {
            if (!entries.containsKey(key)) {
                // The wrapped StringValue is stored, so entries that came from encrypted values
                // stay marked as encrypted.
                entries.put(key, dictEntries.getWrappedValue(key));
            }
        }
    }

    /**
     * Returns the merged map itself, so changes made by a caller affect later lookups and
     * replacements.
     */
    public Map<String, String> getEntries() {
        return entries;
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public String get(String key) {
        return entries.get(key);
    }

    public StringValue resolveScannedPlaceholder(String filePlaceholder) {
        return entries.getWrappedValue(filePlaceholder);
    }

    /**
     * Names without placeholders are left alone; otherwise only the id is reset, generated from
     * the deployed's container and the substituted name.
     */
    public void resolveDeployedName(EmbeddedDeployedContainer<?, ?> deployed) throws DictionaryValueException {
        String name = deployed.getName();
        if (MustachePlaceholderScanner.hasPlaceholders(name)) {
            MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(entries.getWrapped(), false);
            String newName = placeholderReplacer.replace(name).toPublicFacingValue();
            checkNewNameValid(deployed.getId(), newName);
            deployed.setId(IdGenerator.generateId(deployed.getContainer(), newName));
        }
    }

    /**
     * For example, a name {{env}} with env set to a/b fails on the slash, and env set to an empty
     * string fails as empty.
     */
    private void checkNewNameValid(String id, String newName) throws DictionaryValueException {
        if (newName.contains("/")) {
            throw new DictionaryValueException("Replaced name [%s] contains extra slashes, was: [%s]", newName, id);
        }
        if (newName.isEmpty()) {
            throw new DictionaryValueException("Replaced name for [%s] resolved to empty value.", id);
        }
    }

    /**
     * Null returns null, non-string kinds return unchanged and an unknown kind throws
     * IllegalStateException. A failure on a STRING value propagates as DictionaryValueException,
     * while failing elements of sets, lists and maps keep their original text.
     */
    public Object resolve(Object value, PropertyDescriptor deployablePropDesc) throws DictionaryValueException {
        if (value == null) {
            return null;
        }
        MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(entries.getWrapped(), false);
        switch (deployablePropDesc.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case SET_OF_CI:
            case LIST_OF_CI:
            case CI:
            case DATE:
            case ENUM:
                return value;
            case STRING:
                // Returns the replacer's StringValue, which is an EncryptedStringValue when an
                // encrypted entry was used.
                return placeholderReplacer.replace((String) value);
            case SET_OF_STRING:
                return resolveCollection((Set<String>) value, new SetOfStringView(), placeholderReplacer);
            case LIST_OF_STRING:
                return resolveCollection((List<String>) value, new ListOfStringView(), placeholderReplacer);
            case MAP_STRING_STRING:
                return resolveMap((Map<String, String>) value, placeholderReplacer);
            default:
                throw new IllegalStateException("Unknown property kind: " + deployablePropDesc.getKind());
        }
    }

    /**
     * Builds a new map with the same keys; a value that fails replacement is kept as written, so
     * one bad value does not fail the whole map.
     */
    private Object resolveMap(Map<String, String> value, MustachePlaceholderReplacer placeholderReplacer) {
        MapStringStringView resolvedMap = new MapStringStringView();
        for (Map.Entry<String, String> entry : value.entrySet()) {
            try {
                resolvedMap.put(entry.getKey(), placeholderReplacer.replace(entry.getValue()));
            } catch (DictionaryValueException e) {
                resolvedMap.put(entry.getKey(), entry.getValue());
            }
        }
        return resolvedMap;
    }

    /**
     * Fills the empty view supplied by the caller, so the result keeps the set or list kind of the
     * input.
     */
    private Collection<String> resolveCollection(Collection<String> value, AbstractStringView<?> resolved, MustachePlaceholderReplacer placeholderReplacer) {
        for (String s : value) {
            try {
                resolved.add(placeholderReplacer.replace(s));
            } catch (DictionaryValueException e) {
                resolved.add(s);
            }
        }
        return resolved;
    }


}
