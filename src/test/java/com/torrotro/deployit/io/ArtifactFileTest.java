/*
 * Tests that a source artifact's file is copied into a work directory only when its content is
 * read, and that derived artifacts replace placeholders in single files and in folders. Each test
 * gets a fresh temporary folder holding the work dir, a one-file source artifact and a folder
 * artifact whose source is a zip packed by Imploder. The derived helper builds derived artifacts
 * from either one. Checks on how many entries the work dir holds tell whether content was copied
 * yet.
 */
package com.torrotro.deployit.io;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.torrotro.deployit.util.JavaCryptoUtils.getSha1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ArtifactFileTest {
    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards, so the
     * work-dir counts always start from an empty directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Target for fetched content; the tests assert it stays empty until content is actually read.
     */
    private File workDir;
    private SourceArtifact fileArtifact;
    private FolderArtifact folderArtifact;

    @Before
    public void artifacts() throws IOException {
        workDir = tmp.newFolder("work");
        // The {{host}} placeholder is what the derived-artifact tests replace.
        File config = write(tmp.newFolder("source"), "config.properties", "host={{host}}");
        fileArtifact = new SourceArtifact("Applications/app/1.0/config");
        fileArtifact.setFileUri(config.toURI().toString());
        // The name is passed separately from the URI; the lazy file reports it through getName.
        fileArtifact.setFile(SourceArtifactFile.create(fileArtifact, "config.properties", new WorkDir(workDir)));

        File folder = tmp.newFolder("folder");
        write(folder, "a.txt", "a={{host}}");
        // The sub directory has to exist before writing sub/b.txt, because opening an output file
        // does not create missing parent directories.
        new File(folder, "sub").mkdir();
        write(folder, "sub/b.txt", "b={{host}}");
        File zip = tmp.newFile("folder.zip");
        // The folder is packed into folder.zip, and the artifact's URI points at that zip, so the
        // artifact's file is a folder even though its source is an archive.
        Imploder.implode(new LocalFile(LocalConnection.getLocalConnection(), folder), getSha1()).copyTo(Files.asByteSink(zip));
        folderArtifact = new FolderArtifact("Applications/app/1.0/folder");
        folderArtifact.setFileUri(zip.toURI().toString());
        folderArtifact.setFile(SourceArtifactFile.create(folderArtifact, "folder", new WorkDir(workDir)));
    }

    private static File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        Files.asCharSink(file, Charsets.UTF_8).write(content);
        return file;
    }

    /**
     * Closing the reader also closes the stream handed in, so callers need not close it.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, Charsets.UTF_8)) {
            return CharStreams.toString(reader);
        }
    }

    private static String read(OverthereFile file) throws IOException {
        return read(file.getInputStream());
    }

    /**
     * Every derived artifact gets the same id, which the failure test looks for in exception
     * messages.
     */
    private DerivedArtifact derived(SourceArtifact source, Map<String, String> placeholders) {
        DerivedArtifact derived = new DerivedArtifact("Infrastructure/host/config");
        derived.setSourceArtifact(source);
        derived.setPlaceholders(placeholders);
        derived.setFile(DerivedArtifactFile.create(derived));
        return derived;
    }

    @Test
    public void sourceFileIsFetchedOnlyWhenItsContentIsNeeded() throws Exception {
        // Name, existence and type are answered without copying anything, as the following empty
        // work-dir check shows.
        LazyLocalFile lazy = (LazyLocalFile) fileArtifact.getFile();
        assertEquals("config.properties", lazy.getName());
        assertTrue(lazy.exists());
        assertTrue(lazy.isFile());
        assertFalse(lazy.isDirectory());
        assertEquals(0, workDir.list().length);
        // getRawStream reads the source directly and still leaves the work dir empty.
        assertEquals("host={{host}}", read(lazy.getRawStream()));
        assertEquals(0, workDir.list().length);

        // Reading through the lazy file copies the content into the work dir and swaps the
        // artifact's file for a LocalFile under workDir. The old lazy object still points back to
        // the artifact.
        assertEquals("host={{host}}", read(lazy));
        assertEquals(1, workDir.list().length);
        assertNotSame(lazy, fileArtifact.getFile());
        assertTrue(((LocalFile) fileArtifact.getFile()).getFile().getPath().startsWith(workDir.getPath()));
        assertSame(fileArtifact, lazy.underlyingArtifact());
    }

    @Test
    public void folderArtifactIsExtractedIntoTheWorkDir() throws Exception {
        LazyLocalFile lazy = (LazyLocalFile) folderArtifact.getFile();
        assertTrue(lazy.isDirectory());
        assertEquals(0, workDir.list().length);
        // The count is taken before listFiles. listFiles gives the two top-level entries, a.txt
        // and sub, and getFile then points at a tree holding sub/b.txt.
        assertEquals(2, lazy.listFiles().size());
        assertTrue(new File(lazy.getFile(), "sub/b.txt").isFile());
    }

    @Test
    public void derivedFileHasThePlaceholdersReplaced() throws Exception {
        DerivedArtifact derived = derived(fileArtifact, ImmutableMap.of("host", "db1"));
        // The derived file is a LazyLocalFile too, and nothing reaches the work dir until it is
        // read.
        LocalFile file = (LocalFile) derived.getFile();
        assertEquals("config.properties", file.getName());
        assertEquals(0, workDir.list().length);
        assertEquals("host=db1", read(file));
        assertSame(derived, ((LazyLocalFile) file).underlyingArtifact());

        // The marker value <empty> replaces the placeholder with nothing, and <ignore> leaves
        // {{host}} untouched.
        assertEquals("host=", read(derived(fileArtifact, ImmutableMap.of("host", "<empty>")).getFile()));
        assertEquals("host={{host}}", read(derived(fileArtifact, ImmutableMap.of("host", "<ignore>")).getFile()));
    }

    @Test
    public void derivedFolderHasEachFileReplaced() throws Exception {
        // Replacement reaches every file in the folder, including the nested sub/b.txt.
        LocalFile folder = (LocalFile) derived(folderArtifact, ImmutableMap.of("host", "db1")).getFile();
        assertTrue(folder.isDirectory());
        assertEquals("a=db1", Files.asCharSource(new File(folder.getFile(), "a.txt"), Charsets.UTF_8).read());
        assertEquals("b=db1", Files.asCharSource(new File(folder.getFile(), "sub/b.txt"), Charsets.UTF_8).read());
    }

    @Test
    public void derivedFileFailsWithoutASourceAndRetriesAfterAMissingPlaceholder() throws Exception {
        try {
            // A missing source only fails once content is requested, with an
            // IllegalArgumentException naming the derived artifact's id.
            derived(null, ImmutableMap.<String, String>of()).getFile().getInputStream();
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Infrastructure/host/config"));
        }
        // A source artifact that has no file fails the same way, and the message names both ids.
        SourceArtifact withoutFile = new SourceArtifact("Applications/app/1.0/nofile");
        try {
            derived(withoutFile, ImmutableMap.<String, String>of()).getFile().getInputStream();
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Applications/app/1.0/nofile"));
            assertTrue(expected.getMessage().contains("Infrastructure/host/config"));
        }

        // The map is mutable; the test relies on the derived artifact seeing a later put into this
        // same map.
        Map<String, String> placeholders = new HashMap<String, String>();
        OverthereFile file = derived(fileArtifact, placeholders).getFile();
        try {
            // A placeholder with no value fails the read with a RuntimeException. Nothing is
            // cached by that failure, so after host is added the same file object reads host=db1.
            file.getInputStream();
            fail();
        } catch (RuntimeException expected) {
        }
        placeholders.put("host", "db1");
        assertEquals("host=db1", read(file));
    }
}
