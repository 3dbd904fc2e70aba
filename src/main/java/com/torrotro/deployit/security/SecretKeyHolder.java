/*
 * Keeps one process-wide secret key and hands out ciphers built from it. init installs a holder in
 * an atomic reference and replaces any earlier one; get returns it or throws IllegalStateException
 * until init has run; reset clears it. Each cipher request creates and initialises a new Cipher
 * for the key's own algorithm name, so callers never share cipher state.
 */
package com.torrotro.deployit.security;

import com.google.common.io.BaseEncoding;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.deployit.util.JavaCryptoUtils.getSha1;
import static javax.crypto.Cipher.DECRYPT_MODE;
import static javax.crypto.Cipher.ENCRYPT_MODE;

public class SecretKeyHolder {
    /**
     * AtomicReference makes the holder set by init or reset visible to later get calls on other
     * threads without locking.
     */
    private static final AtomicReference<SecretKeyHolder> instance = new AtomicReference<SecretKeyHolder>();
    private final SecretKey secretKey;

    public static void init(SecretKey key) {
        instance.set(new SecretKeyHolder(key));
    }
    
    public static void reset() {
        instance.set(null);
    }

    public static SecretKeyHolder get() {
        final SecretKeyHolder encryptionKeyHolder = instance.get();
        checkState(encryptionKeyHolder != null, "EncryptionKeyHolder not yet set, please construct one.");
        return encryptionKeyHolder;
    }
    
    public SecretKeyHolder(SecretKey secretKey) {
        checkNotNull(secretKey, "secretKey cannot be null");
        this.secretKey = secretKey;
    }

    /**
     * The fingerprint is the SHA-1 digest of the encoded key written as lowercase hex: 20 digest
     * bytes give 40 characters.
     */
    public String getKeyFingerprint() {
        byte[] bytes = getSha1().digest(secretKey.getEncoded());
        return BaseEncoding.base16().lowerCase().encode(bytes);
    }
    
    public Cipher getEncryption() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        return getCipher(ENCRYPT_MODE);
    }

    public Cipher getDecryption() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        return getCipher(DECRYPT_MODE);
    }

    private Cipher getCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // The key's algorithm name is used as the whole transformation, so mode and padding are
        // whatever the provider defaults to for that algorithm.
        Cipher cipher = Cipher.getInstance(secretKey.getAlgorithm());
        cipher.init(mode, secretKey);
        return cipher;
    }

}
