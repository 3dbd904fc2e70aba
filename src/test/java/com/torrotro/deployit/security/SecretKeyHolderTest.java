/*
 * Tests SecretKeyHolder's static holder: init stores a key, get returns the holder, and reset
 * clears it. Every test resets afterwards so the static state does not leak into the next one. The
 * tests also check an encrypt and decrypt round trip, and that the key fingerprint is 40 lowercase
 * hex digits that depend only on the key.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Charsets;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SecretKeyHolderTest {

    private static SecretKey newKey() throws Exception {
        return KeyGenerator.getInstance("AES").generateKey();
    }

    /**
     * Runs after every test, failing ones included, so a key set by one test never reaches get in
     * another.
     */
    @After
    public void reset() {
        SecretKeyHolder.reset();
    }

    @Test
    public void ciphersRoundTripWithTheKey() throws Exception {
        SecretKey key = newKey();
        SecretKeyHolder.init(key);
        byte[] encrypted = SecretKeyHolder.get().getEncryption().doFinal("secret".getBytes(Charsets.UTF_8));
        assertEquals("secret", new String(SecretKeyHolder.get().getDecryption().doFinal(encrypted), Charsets.UTF_8));

        String fingerprint = SecretKeyHolder.get().getKeyFingerprint();
        // Forty hex digits is 20 bytes, written in lowercase.
        assertTrue(fingerprint.matches("[0-9a-f]{40}"));
        // A holder built directly from the same key gives the same fingerprint, while a fresh key
        // gives a different one.
        assertEquals(fingerprint, new SecretKeyHolder(key).getKeyFingerprint());
        assertNotEquals(fingerprint, new SecretKeyHolder(newKey()).getKeyFingerprint());
    }

    @Test
    public void getFailsBeforeInitAndAfterReset() throws Exception {
        // get before any init throws IllegalStateException, and reset returns the holder to that
        // same state.
        assertGetFails();
        SecretKeyHolder.init(newKey());
        SecretKeyHolder.get();
        SecretKeyHolder.reset();
        assertGetFails();
    }

    private static void assertGetFails() {
        try {
            SecretKeyHolder.get();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * The null key is refused at init with a NullPointerException, not later at get.
     */
    @Test(expected = NullPointerException.class)
    public void nullKeyIsRefused() {
        SecretKeyHolder.init(null);
    }
}
