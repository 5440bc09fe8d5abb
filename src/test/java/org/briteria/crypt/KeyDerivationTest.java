/*
 * Checks KeyGen.genKey against a known PBKDF2-HMAC-SHA256 result. It also checks that a RootKey
 * built from three component files gives the same key after a restart and a different key once one
 * file is deleted.
 */
package org.briteria.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class KeyDerivationTest {
    @Rule
    public CryptHome home = new CryptHome();

    @Test
    public void genKeyIsPbkdf2WithHmacSha256() {
        // RFC 7914 section 11, PBKDF2-HMAC-SHA256 test vector 1.
        Key key = KeyGen.genKey("passwd".toCharArray(), "salt".getBytes(StandardCharsets.UTF_8), 1, 512);
        // The expected value has 128 hex digits, which is 64 bytes and matches 512 read as a key
        // length in bits.
        assertEquals("55AC046E56E3089FEC1691C22544B605F94185216DDE0465E68B9D57C20DACBC"
                + "49CA9CCCF179B645991664B39D77EF317C71B845B1E30BD509112041D3A19783",
                EncryptHelper.parseByte2HexStr(key.getEncoded()));
    }

    @Test
    public void rootKeyComesFromTheComponentFilesAndChangesWithThem() {
        byte[] first = rootKey();
        home.restart();
        assertArrayEquals(first, rootKey());

        // No restart comes between deleting the file and the next rootKey call, yet the key must
        // already differ.
        new File(home.home, "ROOTKEY2").delete();
        assertFalse(Arrays.equals(first, rootKey()));
    }

    /**
     * Uses three of the four component names CryptHome configures, with fixed arguments, so two
     * results match only when the component files match.
     */
    private static byte[] rootKey() {
        RootKeyComponent[] c = {new RootKeyComponent("ROOTKEY1"), new RootKeyComponent("ROOTKEY2"),
                new RootKeyComponent("ROOTKEY3")};
        return new RootKey(c, 500, 128).getKey().getEncoded();
    }
}
