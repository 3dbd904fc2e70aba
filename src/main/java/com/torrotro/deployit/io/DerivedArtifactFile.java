/*
 * Builds LocalFile proxies for derived artifacts with javassist. Each proxy subclasses
 * LazyLocalFile and sends every method call to a DerivedFileHandler bound to one artifact. While
 * the artifact's file is still a proxy, the handler answers getName, exists, isFile and
 * isDirectory from the source artifact. On any other call it first runs placeholder replacement,
 * once. It then forwards the call by reflection to whatever artifact.getFile() returns at that
 * moment, except underlyingArtifact, which returns the artifact itself.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.replacer.PlaceholderReplacer;
import com.torrotro.deployit.engine.replacer.Placeholders;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.service.replacement.MustachePlaceholderReplacer;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the source file of a derived artifact in a proxy which will replace placeholders on-the-fly.
 */
public class DerivedArtifactFile {

    /**
     * The proxy class is generated once when the class loads and is shared by all proxies; only
     * the handler differs between instances.
     */
    private static final Class<LocalFile> proxyClass = createProxyClass();

    private static Class<LocalFile> createProxyClass() {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setSuperclass(LazyLocalFile.class);
    
        // With caching off, the factory does not reuse a previously generated class, and without
        // writeReplace the proxy class gets no javassist serialization replacement method.
        proxyFactory.setUseCache(false);
        proxyFactory.setUseWriteReplace(false);
        return (Class<LocalFile>) proxyFactory.createClass();
    }


    public static LocalFile create(DerivedArtifact artifact) {
        LocalFile file;
        
        try {
            Constructor constructor = proxyClass.getConstructor(LocalConnection.class, File.class);
            // A null java.io.File is passed because the proxy has no file of its own; its
            // behaviour comes from the handler set on the next line.
            file = (LazyLocalFile)constructor.newInstance(LocalConnection.getLocalConnection(), null);
            ((ProxyObject)file).setHandler(getMethodHandler(artifact));
        } catch (Exception e) {
            // Any reflection or instantiation failure is rethrown unchecked, so callers need not
            // handle checked exceptions.
            throw new RuntimeException("Failed to create a proxy.", e);
        }

        return file;
    }

    private static MethodHandler getMethodHandler(DerivedArtifact artifact) {

        return new DerivedFileHandler(artifact);
    }

    public static class DerivedFileHandler implements MethodHandler, Serializable {
        private final static Logger logger = LoggerFactory.getLogger(DerivedFileHandler.class);
        /**
         * Set only after replacePlaceholders returns normally, so if a replacement throws, the
         * next call through the proxy tries again.
         */
        private AtomicBoolean replaced = new AtomicBoolean(false);
        private DerivedArtifact artifact;

        public DerivedFileHandler(DerivedArtifact artifact) {

            this.artifact = artifact;
        }

        @Override
        public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {

            // Only a file that is itself still a proxy is answered from the source artifact
            if(ProxyFactory.isProxyClass(artifact.getFile().getClass())) {

                // Both checks run on every call while the file is still a proxy, before any of the
                // four direct answers below.
                Checks.checkArgument(artifact.getSourceArtifact() != null,
                        "%s should have a source artifact.", artifact.getId());
                Checks.checkArgument(artifact.getSourceArtifact().getFile() != null,
                        "Source artifact %s of %s should have a file set.",
                        artifact.getId(), artifact.getSourceArtifact().getId());

                // These four calls never trigger replacement. For example, isFile returns false
                // when the source is a FolderArtifact, and exists is true without looking at disk.
                if ( thisMethod.getName().equals("getName")) {
                    return artifact.getSourceArtifact().getFile().getName();
                } else if(thisMethod.getName().equals("exists")) {
                    return true;
                } else if(thisMethod.getName().equals("isFile")) {
                    return !(artifact.getSourceArtifact() instanceof FolderArtifact);
                } else if(thisMethod.getName().equals("isDirectory")) {
                    return artifact.getSourceArtifact() instanceof FolderArtifact;
                }


                // Placeholders are replaced once, on the first other access to the file
                long startTimeStamp = System.currentTimeMillis();
                // finalize is excluded so that garbage collection of the proxy cannot start a
                // replacement.
                if (!replaced.get() && !thisMethod.getName().equals("finalize")) {
                    try {
                        // Both overloads build a new MustachePlaceholderReplacer from the
                        // resolution map; the second passes custom delimiters through.
                        Placeholders.replacePlaceholders(artifact, new PlaceholderReplacer() {
                            @Override
                            public void replace(Reader in, Writer out, Map<String, String> resolution) {
                                new MustachePlaceholderReplacer(resolution).replace(in, out);
                            }

                            @Override
                            public void replace(Reader in, Writer out, Map<String, String> resolution, String delimiters) {
                                new MustachePlaceholderReplacer(resolution).replace(in, out, delimiters);
                            }
                        });
                        replaced.set(true);
                    } finally {
                        // Timing is logged in finally, so a failed replacement is also traced.
                        long endTimeStamp = System.currentTimeMillis();
                        logger.trace("Replacing placeholders in [{}] took [{}] millis", artifact, endTimeStamp - startTimeStamp);
                    }
                }
            }

            // This test comes after the proxy branch, so underlyingArtifact on a still-proxied
            // file also triggers replacement before returning the artifact.
            if (thisMethod.getName().equals("underlyingArtifact")) {
                return artifact;
            }

            // The call is forwarded with the same arguments to the artifact's current file;
            // Method.invoke wraps any exception the target throws in InvocationTargetException.
            return thisMethod.invoke(artifact.getFile(), args);
        }
    };
}
