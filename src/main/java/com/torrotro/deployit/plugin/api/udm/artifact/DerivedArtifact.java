/*
 * Pairs a source artifact with the placeholder values that Placeholders.replacePlaceholders
 * applies to the source's file.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An artifact made from a source artifact with its placeholders replaced.
 */
public class DerivedArtifact extends Artifact {
    /**
     * Must be set, with its own file, before replacePlaceholders, which reads both without null
     * checks.
     */
    private SourceArtifact sourceArtifact;
    private Map<String, String> placeholders = new LinkedHashMap<String, String>();

    public DerivedArtifact(String id) {
        super(id);
    }

    public SourceArtifact getSourceArtifact() {
        return sourceArtifact;
    }

    public void setSourceArtifact(SourceArtifact sourceArtifact) {
        this.sourceArtifact = sourceArtifact;
    }

    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    /**
     * Kept as given, so the caller's later changes reach the replacement.
     */
    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }
}
