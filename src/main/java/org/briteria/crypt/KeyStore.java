package org.briteria.crypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.briteria.framework.AppRuntimeException;

/**
 * 密钥存储。<br>
 * The work keys, in memory and in the file wcc_crypt.keystore in the application home folder, one
 * key a line: id, domain (hex), mask, last update time, key chars (under the root key).
 * Callers that change the file take KeyManager's locks and reload first.
 */
final class KeyStore {
    private static final String FILE_NAME = "wcc_crypt.keystore";
    private static final String SEPARATOR = "\t";
    private static final KeyStore INSTANCE = new KeyStore();

    private final List<WorkKey> keys = new ArrayList<WorkKey>();
    private boolean loaded = false;

    private KeyStore() {
    }

    static KeyStore getInstance() {
        return INSTANCE;
    }

    /**
     * 从文件重新加载
     */
    synchronized void reload() {
        // Clearing first means a missing file gives an empty store instead of keeping keys from an
        // earlier load.
        keys.clear();
        File file = Util.homeFile(FILE_NAME);
        if (file.isFile()) {
            for (String line : Util.readFile(file.getPath()).split("\n")) {
                // Blank lines are skipped. Any other line that is not five tab-separated fields
                // makes the whole reload throw.
                if (!line.trim().isEmpty()) {
                    keys.add(parse(line.trim()));
                }
            }
        }
        loaded = true;
    }

    /**
     * 删除所有密钥
     */
    synchronized void clear() {
        keys.clear();
        // The keys already match the file about to be written, so no reload is needed before the
        // next lookup.
        loaded = true;
        store();
    }

    /**
     * The key of the domain whose mask covers the given mask, or null.
     */
    synchronized WorkKey findKey(String domain, int mask) {
        ensureLoaded();
        for (WorkKey k : keys) {
            // The key's mask must hold every bit asked for. For example, 0b110 serves 0b010 but
            // not 0b011, and mask 0 matches any key of the domain. The first match in file order
            // wins.
            if (k.domain.equals(domain) && (k.mask & mask) == mask) {
                return k;
            }
        }
        return null;
    }

    synchronized WorkKey findKeyById(String keyId) {
        ensureLoaded();
        for (WorkKey k : keys) {
            if (k.keyId.equals(keyId)) {
                return k;
            }
        }
        return null;
    }

    /**
     * Copies of the keys with this id (empty when none); changes reach the store only through
     * saveKey.
     */
    synchronized List<WorkKey> listKeysById(String keyId) {
        ensureLoaded();
        List<WorkKey> result = new ArrayList<WorkKey>();
        for (WorkKey k : keys) {
            if (k.keyId.equals(keyId)) {
                result.add(k.copy());
            }
        }
        return result;
    }

    /**
     * Copies of all keys; changes reach the store only through saveKey.
     */
    synchronized List<WorkKey> listKeys() {
        ensureLoaded();
        List<WorkKey> result = new ArrayList<WorkKey>();
        for (WorkKey k : keys) {
            result.add(k.copy());
        }
        return result;
    }

    /**
     * 保存密钥：替换同一ID的密钥或者新增，然后写入文件。
     */
    synchronized void saveKey(WorkKey key) {
        ensureLoaded();
        // Ids are unique in the store. A known id replaces its entry in place and keeps the file
        // order. A new id is appended.
        int i = 0;
        while (i < keys.size() && !keys.get(i).keyId.equals(key.keyId)) {
            i++;
        }
        if (i < keys.size()) {
            keys.set(i, key);
        } else {
            keys.add(key);
        }
        store();
    }

    private void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    private void store() {
        StringBuilder b = new StringBuilder();
        for (WorkKey k : keys) {
            // The domain is written as hex so a tab or newline in it cannot break the one-line,
            // tab-separated format.
            b.append(k.keyId).append(SEPARATOR)
                    .append(EncryptHelper.parseByte2HexStr(k.domain.getBytes(StandardCharsets.UTF_8))).append(SEPARATOR)
                    .append(k.mask).append(SEPARATOR)
                    .append(k.lastUpdateTime).append(SEPARATOR)
                    .append(k.getKeyChars()).append('\n');
        }
        Util.writeFile(Util.homeFile(FILE_NAME).getPath(), b.toString());
    }

    private static WorkKey parse(String line) {
        // split drops trailing empty strings, so a line whose last field is empty has fewer than
        // five fields and counts as damaged.
        String[] f = line.split(SEPARATOR);
        if (f.length != 5) {
            throw new AppRuntimeException("Key store damaged");
        }
        try {
            String domain = new String(EncryptHelper.parseHexStr2Byte(f[1]), StandardCharsets.UTF_8);
            return new WorkKey(f[0], domain, Integer.parseInt(f[2]), f[4].toCharArray(), Long.parseLong(f[3]));
        } catch (NumberFormatException e) {
            throw new AppRuntimeException("Key store damaged", e);
        }
    }
}
