package org.briteria.crypt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.briteria.framework.AppProperties;
import org.junit.rules.TemporaryFolder;

/**
 * Test rule: a fresh application home folder (as WccEncrypter.init makes it) for the crypt library.
 */
public class CryptHome extends TemporaryFolder {
    File home;

    @Override
    protected void before() throws Throwable {
        super.before();
        // The conf folder is the application home the library reads.
        home = newFolder("conf");
        // Every test starts with these four root key component names.
        settings("crypt_keygen_rootkey_components=ROOTKEY1;ROOTKEY2;ROOTKEY3;ROOTKEY4");
    }

    /** Writes application.properties and makes the library read it again, as after a restart. */
    void settings(String... lines) throws IOException {
        Files.write(new File(home, "application.properties").toPath(),
                String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        restart();
    }

    void restart() {
        // Set before load so that the library reads this folder's properties.
        System.setProperty("beetle.application.home.path", home.getPath());
        AppProperties.load();
        // Caches are dropped after the properties load so that domains and keys are read anew.
        Domain.clearCache();
        KeyStore.getInstance().reload();
    }
}
