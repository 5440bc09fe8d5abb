package org.briteria.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;

/**
 * The job: a saved secret is stored as cipher text and read back after a restart, the way
 * WccEncrypter keeps its business key (j → key file, e → password, b → decrypt).
 */
public class SavedSecretTest {
    @Rule
    public CryptHome home = new CryptHome();

    @Test
    public void secretIsStoredEncryptedAndReadBackAfterRestart() {
        Crypter crypter = CrypterFactory.getCrypter("AES_CBC");
        // The key file value is made once and kept, and both crypters derive the password from it.
        String keyFile = String.valueOf(crypter.j("random business key".toCharArray()));
        String stored = crypter.encrypt("server-password", crypter.e(keyFile));
        assertFalse(stored.contains("server-password"));

        // A fresh crypter after the restart must read what the first one wrote.
        home.restart();
        Crypter again = CrypterFactory.getCrypter("AES_CBC");
        assertEquals("server-password", again.b(stored, again.e(keyFile)));
        // Text the crypter did not make is not taken for cipher text.
        assertNull(again.b("server-password", again.e(keyFile)));
    }
}
