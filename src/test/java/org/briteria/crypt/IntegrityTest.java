/*
 * Checks that a digest from IntegrityProtector.hashString still verifies after CryptHome.restart
 * reloads settings, domains and keys. It also checks that the digest is refused for another string
 * or when one bit of its hash field changes.
 */
package org.briteria.crypt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class IntegrityTest {
    @Rule
    public CryptHome home = new CryptHome();

    @Test
    public void digestVerifiesAfterRestartAndRefusesChanges() {
        String digest = IntegrityProtector.hashString("server.example:443");
        home.restart();
        assertTrue(IntegrityProtector.isStringIntegrated("server.example:443", digest));

        assertFalse(IntegrityProtector.isStringIntegrated("server.example:444", digest));
        List<byte[]> fields = new FormatterV1().parse(digest);
        // The flipped bit leaves the envelope parseable, so the refusal comes from the hash
        // comparison.
        fields.get(IntegrityProtector.PARAM_INDEX_HASH)[0] ^= 1;
        assertFalse(IntegrityProtector.isStringIntegrated("server.example:443", new FormatterV1().format(fields)));
    }
}
