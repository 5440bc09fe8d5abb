/*
 * Turns a password and salt into raw key bytes with PBKDF2. Crypter asks for keyLength plus 256
 * bits, for example 128 + 256 = 384 bits, giving 48 bytes that it splits into an encryption key
 * and a MAC key.
 */
package org.briteria.crypt;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.briteria.framework.AppRuntimeException;

/**
 * 密钥派生：PBKDF2WithHmacSHA256
 */
final class KeyGen {
    static final String ALGORITHM = "PBKDF2WithHmacSHA256";

    private KeyGen() {
    }

    /**
     * Derives keyLen bits from the password and salt. The same inputs always give the same key.
     */
    static Key genKey(char[] password, byte[] salt, int iterations, int keyLen) {
        // Built before the try, so an IllegalArgumentException from bad arguments such as zero
        // iterations escapes unwrapped. PBEKeySpec keeps its own copy of the password.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keyLen);
        try {
            byte[] raw = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
            return new SecretKeySpec(raw, ALGORITHM);
        } catch (GeneralSecurityException e) {
            throw new AppRuntimeException(e);
        } finally {
            // Clears only the spec's copy of the password. The caller still owns and must erase
            // its own array, as Crypter.passwordKey does.
            spec.clearPassword();
        }
    }
}
