package org.briteria.crypt;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;

import org.briteria.framework.AppRuntimeException;

/**
 * 工作密钥。<br>
 * A random key of a domain for the purposes in mask, kept encrypted under the root key. Its id
 * stays the same when it is renewed; the domain's KeyUpdateHandler, if set, moves the domain's data
 * to the new key.
 */
public class WorkKey implements Serializable {
    private static final long serialVersionUID = 2915487716307712301L;
    private static final int KEY_BYTES = 32;
    private static final int ID_BYTES = 16;

    final String keyId;
    final String domain;
    final int mask;
    private char[] keyChars;
    long lastUpdateTime;

    /**
     * 创建新的工作密钥（未保存）
     */
    public WorkKey(String domain, int mask) {
        if (domain == null || domain.isEmpty()) {
            throw new AppRuntimeException("Param error: domain is empty");
        }
        // The id is random, so a new key is added by saveKey instead of replacing a stored one.
        byte[] id = new byte[ID_BYTES];
        new SecureRandom().nextBytes(id);
        this.keyId = EncryptHelper.parseByte2HexStr(id);
        this.domain = domain;
        this.mask = mask;
        this.keyChars = newKeyChars();
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * A key as read from the key store.
     */
    WorkKey(String keyId, String domain, int mask, char[] keyChars, long lastUpdateTime) {
        this.keyId = keyId;
        this.domain = domain;
        this.mask = mask;
        this.keyChars = keyChars;
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * 解密后的密钥明文；调用者用完后应使用 Crypter.erase 擦除。
     */
    public char[] decryptKey() {
        return CrypterFactory.getCrypter().decryptChars(keyChars);
    }

    /**
     * The stored key chars (cipher text under the root key, or plain text while exported).
     */
    public char[] getKeyChars() {
        // This returns the array itself, not a copy. Changing it changes this key.
        return keyChars;
    }

    public void setKeyChars(char[] keyChars) {
        this.keyChars = keyChars;
    }

    public String getKeyId() {
        return keyId;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Domain getPolicy() {
        return Domain.getByName(domain);
    }

    /**
     * True when the domain gives keys a lifetime.
     */
    public boolean isExpirable() {
        // Long.MAX_VALUE means the domain sets no lifetime.
        return getPolicy().getLifetimeMillis() != Long.MAX_VALUE;
    }

    /**
     * 更新密钥：新的随机密钥，保存到密钥存储。<br>
     * When the domain's handler is not prepared the key is left as it is; a failed commit throws.
     */
    public void renew() {
        KeyUpdateHandler handler = getPolicy().getKeyUpdateHandler();
        // An unprepared handler stops the renewal before anything changes. The key and the file
        // stay as they were.
        if (handler != null && !handler.prepareUpdate(domain)) {
            return;
        }
        // The id is kept, so saveKey replaces this key's stored entry.
        keyChars = newKeyChars();
        lastUpdateTime = System.currentTimeMillis();
        // The new key is already stored when commitUpdate runs. A failed commit throws but leaves
        // the new key in the store.
        KeyStore.getInstance().saveKey(this);
        if (handler != null && !handler.commitUpdate(domain)) {
            throw new AppRuntimeException("Key update not committed. (domain = " + domain + ")");
        }
    }

    WorkKey copy() {
        // keyChars is cloned, so changes to the copy do not reach the stored key.
        return new WorkKey(keyId, domain, mask, keyChars == null ? null : keyChars.clone(), lastUpdateTime);
    }

    private static char[] newKeyChars() {
        byte[] raw = new byte[KEY_BYTES];
        new SecureRandom().nextBytes(raw);
        char[] plain = EncryptHelper.parseByte2HexChars(raw);
        // The raw bytes and the plain chars are wiped even when encryption throws. Only the cipher
        // text is kept.
        try {
            return CrypterFactory.getCrypter().encryptChars(plain);
        } finally {
            Arrays.fill(raw, (byte) 0);
            Crypter.erase(plain);
        }
    }
}
