/*
 * Builds javassist proxies of LazyLocalFile that stand in for a source artifact's file and put off
 * writing its content to a local work directory until a method needs it. Both create methods
 * instantiate the one proxy class held in a static field, passing the local connection and a null
 * File, then attach a handler that receives the intercepted calls. While the artifact's file is
 * still a proxy, LazySourceFileHandler answers name, existence, kind and raw-stream calls from the
 * artifact alone. Any other call writes the content into the work directory, stores a
 * ResolvedSourceFileHandler proxy around that local file as the artifact's file, and forwards the
 * call. That second handler delegates to the local file, except for getRawStream, which resolves
 * the artifact again.
 */
package com.torrotro.deployit.io;

import com.google.common.io.ByteSource;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URISyntaxException;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

public class SourceArtifactFile {

    /**
     * Generated once when the class loads; proxies from both create methods share this class and
     * differ only by the handler set on them.
     */
    private static final Class<LazyLocalFile> proxyClass = createProxyClass();

    private SourceArtifactFile() {
    }

    @SuppressWarnings("unchecked")
    private static Class<LazyLocalFile> createProxyClass() {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setSuperclass(LazyLocalFile.class);
        // Without the cache javassist generates a new class here rather than reusing one;
        // disabling writeReplace keeps javassist from adding its serialization replacement method
        // to the proxy class.
        proxyFactory.setUseCache(false);
        proxyFactory.setUseWriteReplace(false);
        return (Class<LazyLocalFile>) proxyFactory.createClass();
    }

    public static LazyLocalFile create(SourceArtifact sourceArtifact, String name, WorkDir workDir) {
        try {
            // The proxy is built through reflection on the (LocalConnection, File) constructor
            // with a null File, so the handler set next decides what intercepted calls do.
            Constructor constructor = proxyClass.getConstructor(LocalConnection.class, File.class);
            LazyLocalFile file = (LazyLocalFile) constructor.newInstance(LocalConnection.getLocalConnection(), null);
            ((ProxyObject) file).setHandler(new LazySourceFileHandler(sourceArtifact, name, workDir));
            return file;
        } catch (Exception e) {
            // Any reflection failure, such as a missing constructor or an instantiation error, is
            // rethrown unchecked with the original as cause.
            throw new RuntimeException("Failed to create a proxy.", e);
        }
    }

    /**
     * Package-private variant used after resolution: the proxy forwards to an already written
     * LocalFile.
     */
    static LazyLocalFile create(LocalFile toBeWrapped, SourceArtifact sourceArtifact) {
        try {
            Constructor constructor = proxyClass.getConstructor(LocalConnection.class, File.class);
            LazyLocalFile file = (LazyLocalFile) constructor.newInstance(LocalConnection.getLocalConnection(), null);
            ((ProxyObject) file).setHandler(new ResolvedSourceFileHandler(toBeWrapped, sourceArtifact));
            return file;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create a proxy.", e);
        }
    }

    /**
     * Holds what resolution needs: the artifact, the name the file gets inside the work directory,
     * and the work directory itself.
     */
    public static class LazySourceFileHandler implements MethodHandler, Serializable {

        private SourceArtifact artifact;
        private String filename;
        private WorkDir workDir;

        public LazySourceFileHandler(SourceArtifact artifact, String name, WorkDir workDir) {
            this.artifact = artifact;
            this.filename = name;
            this.workDir = workDir;
        }

        /**
         * Synchronized so concurrent calls through this handler check and replace the artifact's
         * file one at a time.
         */
        @Override
        public synchronized Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            /** If the underlying Artifact File is still a proxy, do not resolve the file yet.
             * If the name is asked, return the file name itself.
             * Also check if the file exists, if asked, return true, as the existence is checked lazily as well.
             *
             * For other methods, resolve the remote file and then continue the method handling.
             */
            // While the artifact's file is a proxy, name, existence, kind and raw stream are
            // answered from the artifact alone. Nothing is written to the work directory for
            // these.
            if (ProxyFactory.isProxyClass(artifact.getFile().getClass())) {
                if (thisMethod.getName().equals("getName")) {
                    return filename;
                }
                if (thisMethod.getName().equals("exists")) {
                    return true;
                }
                if (thisMethod.getName().equals("isFile")) {
                    return !(artifact instanceof FolderArtifact);
                }
                if (thisMethod.getName().equals("isDirectory")) {
                    return artifact instanceof FolderArtifact;
                }
                if (thisMethod.getName().equals("getRawStream")) {
                    // Streams straight from the resolver without writing anything locally; closing
                    // the returned stream also closes the resolved artifact file.
                    return getByteSource(ArtifactResolverRegistry.resolve(artifact)).openStream();
                }
                // Any other method resolves first: the content is written to the work directory
                // and a proxy wrapping that local file becomes the artifact's file before the call
                // is forwarded.
                artifact.setFile(SourceArtifactFile.create(resolveToLocalFile(), artifact));
            }

            // Checked after the proxy branch, so asking an unresolved file for underlyingArtifact
            // still resolves the content before the artifact is returned.
            if (thisMethod.getName().equals("underlyingArtifact")) {
                return artifact;
            }
            // Forwards the original method and arguments to whatever the artifact now holds as its
            // file.
            return thisMethod.invoke(artifact.getFile(), args);
        }

        /**
         * Creates the target under the work directory by name, then either fills it as a directory
         * through Exploder or copies the resolved bytes into it as a plain file.
         */
        private LocalFile resolveToLocalFile() throws URISyntaxException {
            LocalFile localFile = workDir.newFile(filename);

            ResolvedArtifactFile resolvedArtifactFile = ArtifactResolverRegistry.resolve(artifact);
            // Folder detection uses the artifact's declared type, so subtypes of FolderArtifact
            // count as folders too.
            if (isFolderArtifact()) {
                localFile.mkdir();
                try {
                    Exploder.explode(getByteSource(resolvedArtifactFile), localFile.getFile(), null);
                } catch (IOException e) {
                    // IO failures become RuntimeIOException naming the artifact id and the target
                    // path.
                    throw new RuntimeIOException("Could not extract data from " + artifact.getId() + " to directory "
                            + localFile.getPath(), e);
                }
            } else {
                OutputStream outputStream = localFile.getOutputStream();
                try {
                    getByteSource(resolvedArtifactFile).copyTo(outputStream);
                } catch (IOException e) {
                    throw new RuntimeIOException("Could not copy data from " + artifact.getId() + " to file "
                            + localFile.getPath(), e);
                } finally {
                    // Closed in finally so the output stream is released even when the copy fails,
                    // without replacing the RuntimeIOException.
                    Closeables.closeQuietly(outputStream);
                }
            }
            return localFile;
        }

        /**
         * Adapts a ResolvedArtifactFile to a Guava ByteSource; each openStream call opens a new
         * stream from it and wraps that stream so that closing it also closes the resolved
         * artifact file.
         */
        private static ByteSource getByteSource(final ResolvedArtifactFile resolvedArtifactFile) {
            return new ByteSource() {

                @Override
                public InputStream openStream() throws IOException {
                    final InputStream is = resolvedArtifactFile.openStream();
                    return new InputStream() {
                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            return is.read(b, off, len);
                        }

                        @Override
                        public int read(byte[] b) throws IOException {
                            return is.read(b);
                        }

                        @Override
                        public int read() throws IOException {
                            return is.read();
                        }

                        @Override
                        public void close() throws IOException {
                            // The finally closes the resolved artifact file even when closing the
                            // stream throws.
                            try {
                                is.close();
                            } finally {
                                resolvedArtifactFile.close();
                            }
                        }
                    };
                }
            };
        }

        private boolean isFolderArtifact() {
            return artifact.getType().isSubTypeOf(Type.valueOf(FolderArtifact.class));
        }
    }

    /**
     * Used once the content is local: calls go to the wrapped LocalFile, except getRawStream,
     * which is served by resolving the artifact again.
     */
    public static class ResolvedSourceFileHandler implements MethodHandler, Serializable {
        private final LocalFile wrapped;
        private final SourceArtifact sourceArtifact;

        public ResolvedSourceFileHandler(LocalFile wrapped, SourceArtifact sourceArtifact) {
            this.wrapped = wrapped;
            this.sourceArtifact = sourceArtifact;
        }

        @Override
        public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            if (thisMethod.getName().equals("getRawStream")) {
                // Closing the returned stream also closes the resolved artifact file.
                return LazySourceFileHandler.getByteSource(ArtifactResolverRegistry.resolve(sourceArtifact)).openStream();
            }
            return thisMethod.invoke(wrapped, args);
        }
    }
}
