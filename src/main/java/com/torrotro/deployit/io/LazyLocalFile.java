package com.torrotro.deployit.io;

import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.InputStream;

/**
 * Base class for byte code enhancement. It only contains stub methods, which are implemented by the proxy.
 */

public class LazyLocalFile extends LocalFile implements ArtifactAwareFile {

    /**
     * Only the proxy calls this constructor, and it passes a null File.
     */
    public LazyLocalFile(LocalConnection connection, File file) {
        super(connection, file);
    }

    public InputStream getRawStream() {
        // The stubs throw when called on an instance that is not proxied.
        throw new IllegalStateException("This method is implemented by the proxy");
    }

    public Artifact underlyingArtifact() {
        throw new IllegalStateException("This method is implemented by the proxy");
    }
}
