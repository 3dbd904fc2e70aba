/*
 * Produces a derived artifact's file: a fresh work location under the system temporary directory
 * receives a copy of the source's file or folder tree, each file passing through the replacer with
 * the same placeholder map, and the derived artifact is then pointed at the copy.
 */
package com.torrotro.deployit.engine.replacer;

import com.google.common.base.Charsets;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

public class Placeholders {

    private Placeholders() {
    }

    /**
     * Copies the source artifact's file, or each file of its folder, into a fresh temporary folder
     * with the derived artifact's placeholders replaced, and sets the copy as the derived
     * artifact's file.
     */
    public static void replacePlaceholders(DerivedArtifact derived, PlaceholderReplacer replacer) {
        OverthereFile source = derived.getSourceArtifact().getFile();
        // The copy keeps the source's name inside a folder of its own, so repeated runs never
        // overwrite one another.
        LocalFile target = new WorkDir(new File(System.getProperty("java.io.tmpdir"))).newFile(source.getName());
        copy(source, target, derived.getPlaceholders(), replacer);
        // Set only after the whole copy succeeds; an exception leaves the derived artifact's file
        // unchanged.
        derived.setFile(target);
    }

    private static void copy(OverthereFile source, LocalFile target, Map<String, String> placeholders, PlaceholderReplacer replacer) {
        if (source.isDirectory()) {
            target.mkdir();
            for (OverthereFile child : source.listFiles()) {
                copy(child, new LocalFile(LocalConnection.getLocalConnection(), new File(target.getFile(), child.getName())), placeholders, replacer);
            }
            return;
        }
        // Every file is decoded and re-encoded as UTF-8, whatever its content.
        Reader in = new InputStreamReader(source.getInputStream(), Charsets.UTF_8);
        Writer out = new OutputStreamWriter(target.getOutputStream(), Charsets.UTF_8);
        try {
            replacer.replace(in, out, placeholders);
            // Closed inside the try so an IOException from the final flush becomes a
            // RuntimeIOException; the second close in finally is then a no-op.
            out.close();
        } catch (IOException e) {
            throw new RuntimeIOException("Could not write " + target.getPath(), e);
        } finally {
            Closeables.closeQuietly(in);
            Closeables.closeQuietly(out);
        }
    }
}
