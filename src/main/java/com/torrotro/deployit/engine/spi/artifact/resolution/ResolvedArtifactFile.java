/*
 * Handle that ArtifactResolverRegistry.resolve returns; callers open streams from it, close each,
 * then close the handle.
 */
package com.torrotro.deployit.engine.spi.artifact.resolution;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of an artifact, fetched from wherever its URI points. close() releases what was
 * held to fetch it.
 */
public interface ResolvedArtifactFile extends Closeable {

    InputStream openStream() throws IOException;
}
