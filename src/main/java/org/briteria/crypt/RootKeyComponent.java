package org.briteria.crypt;

import java.io.File;
import java.security.SecureRandom;
import java.util.Locale;

import org.briteria.framework.AppRuntimeException;

/**
 * 根密钥组件。<br>
 * A component's value (hex) is kept in a file of the component's name in the application home
 * folder; the file is made with random content on first use. Combining two components XORs their
 * values, so the root key needs every component file.
 */
final class RootKeyComponent {
    private static final int VALUE_BYTES = 32;

    private final String value;

    RootKeyComponent(String name) {
        if (name == null || name.isEmpty()) {
            throw new AppRuntimeException("Root key component name is empty");
        }
        File file = Util.homeFile(name);
        if (!file.isFile()) {
            byte[] raw = new byte[VALUE_BYTES];
            // Fresh random bytes make each component unique, so a copy of one file alone does not
            // give the root key.
            new SecureRandom().nextBytes(raw);
            // The value is written to a temporary file and renamed, so the component file is never
            // seen half written.
            File tmp = new File(file.getPath() + ".tmp");
            EncryptHelper.createFile(tmp);
            EncryptHelper.saveToFile(tmp, EncryptHelper.parseByte2HexStr(raw));
            // Another process may have made the component meanwhile; its value then wins.
            if (file.exists() || !tmp.renameTo(file)) {
                tmp.delete();
            }
        }
        String text = Util.readFile(file.getPath()).trim();
        // Only an even count of hex digits is accepted, so the value decodes to whole bytes.
        if (text.isEmpty() || text.length() % 2 != 0 || !text.matches("[0-9A-Fa-f]+")) {
            throw new AppRuntimeException("Root key component damaged: " + name);
        }
        value = text.toUpperCase(Locale.US);
    }

    private RootKeyComponent(byte[] raw) {
        value = EncryptHelper.parseByte2HexStr(raw);
    }

    RootKeyComponent combine(RootKeyComponent other) {
        byte[] a = EncryptHelper.parseHexStr2Byte(value);
        byte[] b = EncryptHelper.parseHexStr2Byte(other.value);
        // The shorter value is treated as zero-padded. For example, 32 and 16 bytes give 32 bytes
        // whose last 16 are the longer value's own bytes.
        byte[] r = new byte[Math.max(a.length, b.length)];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) ((i < a.length ? a[i] : 0) ^ (i < b.length ? b[i] : 0));
        }
        return new RootKeyComponent(r);
    }

    String getValue() {
        return value;
    }
}
