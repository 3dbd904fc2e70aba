/*
 * Checks Imploder and Exploder against each other. A folder is packed into a zip while feeding a
 * MessageDigest, then unpacked or only digested again, and all three digests must match for both
 * settings of the digestPaths flag. Other tests cover unpacking with no digest and refusing an
 * entry that climbs out of the target, which must leave no target behind. The last test covers
 * large content, where implosion buffers through a temporary file that is removed once read.
 */
package com.torrotro.deployit.io;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.torrotro.deployit.util.JavaCryptoUtils.getSha1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a.txt containing "A" and sub/b.txt containing "B", so a zip of it has three entries
     * including the directory sub/.
     */
    private File folder() throws IOException {
        File folder = tmp.newFolder();
        Files.asCharSink(new File(folder, "a.txt"), Charsets.UTF_8).write("A");
        new File(folder, "sub").mkdir();
        Files.asCharSink(new File(folder, "sub/b.txt"), Charsets.UTF_8).write("B");
        return folder;
    }

    private static LocalFile local(File file) {
        return new LocalFile(LocalConnection.getLocalConnection(), file);
    }

    /**
     * Collects entry names in stream order; the loop ends when getNextEntry returns null.
     */
    private static List<String> entryNames(ByteSource zip) throws IOException {
        List<String> names = Lists.newArrayList();
        try (ZipInputStream in = new ZipInputStream(zip.openStream())) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void implodesAFolderWithoutAnEntryForItself() throws Exception {
        // read() copies the zip into memory, and wrapping those bytes gives a source that can be
        // reopened for each pass. Three entries means the root folder has no entry of its own,
        // while sub/ does.
        ByteSource zip = ByteSource.wrap(Imploder.implode(local(folder()), getSha1()).read());
        List<String> names = entryNames(zip);
        assertEquals(3, names.size());
        assertTrue(names.containsAll(Lists.newArrayList("a.txt", "sub/", "sub/b.txt")));
    }

    @Test
    public void explodeAndCalculateCheckSumAgreeWithImplode() throws Exception {
        // Each mode starts with fresh digests, so the two passes cannot affect each other.
        for (boolean digestPaths : new boolean[]{true, false}) {
            MessageDigest imploded = getSha1();
            ByteSource zip = ByteSource.wrap(Imploder.implode(local(folder()), imploded, digestPaths).read());
            MessageDigest exploded = getSha1();
            // out does not exist yet; explode has to create it.
            File out = new File(tmp.newFolder(), "out");
            Exploder.explode(zip, out, exploded, digestPaths);
            MessageDigest calculated = getSha1();
            Exploder.calculateCheckSum(zip, calculated, digestPaths);

            assertEquals("B", Files.asCharSource(new File(out, "sub/b.txt"), Charsets.UTF_8).read());
            assertEquals("A", Files.asCharSource(new File(out, "a.txt"), Charsets.UTF_8).read());
            // digest() resets the digest, so the imploded result is taken once and then compared
            // with the other two.
            byte[] digest = imploded.digest();
            assertArrayEquals(digest, exploded.digest());
            assertArrayEquals(digest, calculated.digest());
        }
    }

    @Test
    public void explodesWithoutADigest() throws Exception {
        ByteSource zip = ByteSource.wrap(Imploder.implode(local(folder()), getSha1()).read());
        File out = new File(tmp.getRoot(), "out");
        // A null digest is accepted, so the archive is only unpacked.
        Exploder.explode(zip, out, null);
        assertTrue(new File(out, "sub/b.txt").isFile());
    }

    @Test
    public void anEntryOutsideTheTargetFailsAndRemovesTheTarget() throws Exception {
        // Builds a zip by hand: an empty good.txt, then ../evil.txt with one byte, whose path
        // resolves outside the target.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("good.txt"));
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write(1);
        }
        File out = new File(tmp.getRoot(), "out");
        try {
            // The IOException comes after good.txt may already have been written, yet out must not
            // exist afterwards and nothing may appear in its parent.
            Exploder.explode(ByteSource.wrap(bytes.toByteArray()), out, getSha1());
            fail();
        } catch (IOException expected) {
        }
        assertFalse(out.exists());
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void aFileLargerThanTheThresholdGoesThroughATemporaryFileThatIsRemovedAfterReading() throws Exception {
        File folder = tmp.newFolder("big");
        // 6 MiB of seeded random bytes is reproducible and will not compress much. The test
        // expects exactly one new backing file after implosion, so this size goes over the
        // in-memory limit.
        byte[] content = new byte[6 * 1024 * 1024];
        new Random(1).nextBytes(content);
        Files.write(content, new File(folder, "big.bin"));
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        // Files with the prefix are counted against a baseline rather than zero, because the JVM
        // temp directory is shared.
        int before = backingFiles(tmpDir);

        // This zip is not copied into memory, so explode reads from the backing file. The count
        // returning to the baseline afterwards shows that file is deleted after reading.
        ByteSource zip = Imploder.implode(local(folder), getSha1());
        assertEquals(before + 1, backingFiles(tmpDir));
        File out = new File(tmp.getRoot(), "out");
        Exploder.explode(zip, out, null);

        assertArrayEquals(content, Files.toByteArray(new File(out, "big.bin")));
        assertEquals(before, backingFiles(tmpDir));
    }

    private static int backingFiles(File dir) {
        int count = 0;
        for (String name : dir.list()) {
            if (name.startsWith("FileBackedOutputStream")) {
                count++;
            }
        }
        return count;
    }
}
