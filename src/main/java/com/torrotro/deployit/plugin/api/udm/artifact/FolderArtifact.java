/*
 * Adds no state; only its class tells it apart from other source artifacts.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

/**
 * A source artifact whose content is a zip of a folder.
 */
public class FolderArtifact extends SourceArtifact {

    public FolderArtifact(String id) {
        super(id);
    }
}
