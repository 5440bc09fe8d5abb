/*
 * Checks that Crypter output is a FormatterV1 envelope of cipher, iv, salt and mac, and that each
 * encryption of the same input differs. FormatterV1 keeps null fields in place and gives null for
 * text that is not an envelope. Decrypt refuses both altered cipher text and a wrong password with
 * one integrity message.
 */
package org.briteria.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.briteria.framework.AppRuntimeException;
import org.junit.Rule;
import org.junit.Test;

public class CipherEnvelopeTest {
    /**
     * JUnit applies CryptHome around each test, so every test gets a new home folder with root key
     * settings.
     */
    @Rule
    public CryptHome home = new CryptHome();

    /**
     * This field is set when JUnit builds the test instance, before the rule's before step has
     * made the home folder.
     */
    private final Crypter crypter = CrypterFactory.getCrypter();

    @Test
    public void cipherTextIsAFormatterV1EnvelopeWithFreshIvAndSalt() {
        String a = crypter.encrypt("secret", "pw");
        List<byte[]> fields = new FormatterV1().parse(a);
        // cipher, iv, salt, mac
        assertEquals(4, fields.size());
        assertEquals(16, fields.get(1).length);
        // The same text and password encrypt to different text each time, because the envelope
        // carries a fresh iv and salt.
        assertNotEquals(a, crypter.encrypt("secret", "pw"));

        // A null middle field parses back as null, and the field after it stays at index 2.
        List<byte[]> withGap = new FormatterV1().parse(new FormatterV1().format(Arrays.asList(new byte[] {1}, null, new byte[] {2})));
        assertNull(withGap.get(1));
        assertArrayEquals(new byte[] {2}, withGap.get(2));
        assertNull(new FormatterV1().parse("bm90IGFuIGVudmVsb3Bl"));
    }

    @Test
    public void alteredCipherTextOrWrongPasswordIsRefused() {
        String stored = crypter.encrypt("secret", "pw");
        List<byte[]> fields = new FormatterV1().parse(stored);
        // Flipping one bit of the first cipher byte leaves iv, salt and mac unchanged, so only the
        // integrity check can refuse it.
        fields.get(0)[0] ^= 1;
        assertRefused(new FormatterV1().format(fields), "pw");
        assertRefused(stored, "other");
    }

    /**
     * Passes only if decrypt throws AppRuntimeException with exactly this message. A normal return
     * fails with "accepted", and any other exception fails the test.
     */
    private void assertRefused(String cipherText, String password) {
        try {
            crypter.decrypt(cipherText, password);
            fail("accepted");
        } catch (AppRuntimeException expected) {
            assertEquals("Integrity check of cipher text failed", expected.getMessage());
        }
    }
}
