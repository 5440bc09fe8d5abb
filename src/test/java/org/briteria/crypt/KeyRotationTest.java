/*
 * Checks key renewal for domain ROT, whose settings give a lifetime of 0 seconds and
 * RecordingHandler as its handler. Obtaining key 1 again renews it under the same id, calls
 * prepare and then commit, and stores the new material across a restart. A second test deletes the
 * root key files and checks that a digest made before still verifies afterwards.
 */
package org.briteria.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class KeyRotationTest {
    @Rule
    public CryptHome home = new CryptHome();

    /** Records the update calls a domain's handler gets. */
    public static class RecordingHandler implements KeyUpdateHandler {
        /**
         * This list is static because the settings name the handler only by class, so the test
         * never holds the instance. It lives across tests, so it is cleared before use.
         */
        static final List<String> calls = new ArrayList<String>();

        @Override
        public boolean prepareUpdate(String domain) {
            calls.add("prepare " + domain);
            return true;
        }

        @Override
        public boolean commitUpdate(String domain) {
            calls.add("commit " + domain);
            return true;
        }
    }

    @Test
    public void expiredWorkKeyIsRenewedUnderItsIdThroughTheDomainHandler() throws Exception {
        home.settings("crypt_key_lifetime_seconds_ROT=0",
                "crypt_key_update_handler_ROT=" + RecordingHandler.class.getName());
        RecordingHandler.calls.clear();
        WorkKey first = KeyManager.getInstance().obtainKey("ROT", 1);
        // The old key material is read before renewal so it can be compared with the new key.
        char[] oldKey = first.decryptKey();
        // With a lifetime of 0 seconds, this short sleep makes sure time has passed since the key
        // was made before the key is asked for again.
        Thread.sleep(5);

        WorkKey renewed = KeyManager.getInstance().obtainKey("ROT", 1);
        assertEquals(first.getKeyId(), renewed.getKeyId());
        assertFalse(Arrays.equals(oldKey, renewed.decryptKey()));
        // Exactly one prepare, then one commit.
        assertEquals(Arrays.asList("prepare ROT", "commit ROT"), RecordingHandler.calls);
        home.restart();
        // After a restart, the key store read back from the home folder must hold the renewed
        // material under the original id.
        assertArrayEquals(renewed.decryptKey(), KeyStore.getInstance().findKeyById(first.getKeyId()).decryptKey());
    }

    @Test
    public void rootKeyUpdateReencryptsTheWorkKeys() {
        // The digest is made under the root key that exists before the component files are
        // deleted.
        String digest = IntegrityProtector.hashString("value");
        RKUpdateHandler handler = new RKUpdateHandler();
        assertTrue(handler.shouldUpdate());
        // Deletes ROOTKEY1 through ROOTKEY4, all four components named in CryptHome's settings.
        for (int i = 1; i <= 4; i++) {
            new File(home.home, "ROOTKEY" + i).delete();
        }
        assertTrue(handler.isUpdated());

        home.restart();
        // The digest still verifies after the restart, so the work keys survive the root key
        // change.
        assertTrue(IntegrityProtector.isStringIntegrated("value", digest));
    }
}
