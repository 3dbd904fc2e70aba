/*
 * Holds two entry maps, plain and encrypted, plus restriction lists; the encrypted map is a
 * MapStringStringView of EncryptedStringValue, so its texts stay readable while public display is
 * masked.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.MapStringStringView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Key/value entries for placeholders, optionally restricted to some applications and containers.
 * An empty restriction list places no restriction.
 */
public class Dictionary extends BaseConfigurationItem {
    private Map<String, String> entries = new LinkedHashMap<String, String>();
    /**
     * Strings put through getEncryptedEntries() go in as plain StringValue; only
     * setEncryptedEntries encrypts.
     */
    private MapStringStringView encryptedEntries = new MapStringStringView();
    private List<Application> restrictToApplications = new ArrayList<Application>();
    private List<Container> restrictToContainers = new ArrayList<Container>();

    public Dictionary(String id) {
        super(id);
    }

    public Map<String, String> getEntries() {
        return entries;
    }

    /**
     * This and the other list and map setters keep the caller's object, so later changes by the
     * caller show here.
     */
    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }

    public Map<String, String> getEncryptedEntries() {
        return encryptedEntries;
    }

    /**
     * Each value is held as an EncryptedStringValue.
     */
    public void setEncryptedEntries(Map<String, String> encryptedEntries) {
        // A new view, so maps returned by earlier getEncryptedEntries() calls no longer reach this
        // dictionary, and a null argument throws on entrySet(). For {pw: s}, get(pw) still gives s
        // while the stored value's toPublicFacingValue() gives the mask.
        this.encryptedEntries = new MapStringStringView();
        for (Map.Entry<String, String> entry : encryptedEntries.entrySet()) {
            this.encryptedEntries.put(entry.getKey(), new EncryptedStringValue(entry.getValue()));
        }
    }

    public List<Application> getRestrictToApplications() {
        return restrictToApplications;
    }

    public void setRestrictToApplications(List<Application> restrictToApplications) {
        this.restrictToApplications = restrictToApplications;
    }

    public List<Container> getRestrictToContainers() {
        return restrictToContainers;
    }

    public void setRestrictToContainers(List<Container> restrictToContainers) {
        this.restrictToContainers = restrictToContainers;
    }
}
