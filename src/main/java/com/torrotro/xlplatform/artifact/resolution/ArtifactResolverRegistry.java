/*
 * Turns a source artifact's file URI into a handle whose streams read the local file.
 */
package com.torrotro.xlplatform.artifact.resolution;

import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Fetches the content of a source artifact from its file URI. Only the file: scheme is served.
 */
public class ArtifactResolverRegistry {

    private ArtifactResolverRegistry() {
    }

    public static ResolvedArtifactFile resolve(SourceArtifact artifact) throws URISyntaxException {
        URI uri = new URI(artifact.getFileUri());
        // The scheme comparison is case-sensitive and a relative URI has no scheme, so FILE:/x and
        // app.war are both rejected.
        if (!"file".equals(uri.getScheme())) {
            throw new IllegalArgumentException("No resolver for the URI " + uri + " of " + artifact.getId());
        }
        // File(URI) needs an absolute file URI without authority, query or fragment, or it throws
        // IllegalArgumentException.
        final File file = new File(uri);
        return new ResolvedArtifactFile() {
            @Override
            public InputStream openStream() throws IOException {
                // The file is opened on each call, so a file that does not exist fails here rather
                // than in resolve.
                return new FileInputStream(file);
            }

            @Override
            public void close() {
                // A local file holds nothing beyond the streams opened on it.
            }
        };
    }
}
