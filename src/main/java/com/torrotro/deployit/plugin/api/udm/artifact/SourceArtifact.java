/*
 * Holds the URI text that ArtifactResolverRegistry.resolve parses; while it is null, resolving
 * fails with a NullPointerException from the URI constructor.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

/**
 * An artifact whose content is fetched from a URI by ArtifactResolverRegistry.
 */
public class SourceArtifact extends Artifact {
    private String fileUri;

    public SourceArtifact(String id) {
        super(id);
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }
}
