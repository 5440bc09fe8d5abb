package org.briteria.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.briteria.framework.AppProperties;
import org.briteria.framework.AppRuntimeException;

/**
 * AES/CBC/PKCS5Padding 加密器。<br>
 * Text is encrypted either under a password (a PBKDF2 key from the password and a random salt) or
 * under the root key (made from the root key components). The cipher text is the FormatterV1
 * envelope of [cipher, iv, salt (none for the root key), mac]; the mac is HmacSHA256 over iv, salt
 * and cipher with a second derived key, so altered cipher text or a wrong key is refused.
 * Settings: crypt_aes_cbc_key_length (bits, 128), crypt_keygen_iteration_count (500),
 * crypt_keygen_rootkey_components (ROOTKEY1;ROOTKEY2;ROOTKEY3;ROOTKEY4).
 */
public class Crypter {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String MAC_ALGORITHM = "HmacSHA256";
    private static final int MAC_KEY_BITS = 256;
    /**
     * Size in bytes of both the random IV and the password salt.
     */
    private static final int BLOCK_BYTES = 16;

    /**
     * Field positions inside the envelope. seal and open both rely on this order, so changing it
     * makes existing cipher text unreadable.
     */
    private static final int INDEX_CIPHER = 0;
    private static final int INDEX_IV = 1;
    private static final int INDEX_SALT = 2;
    private static final int INDEX_MAC = 3;
    private static final int FIELD_COUNT = 4;

    private final int keyLength;
    private final int iterations;
    private final SecureRandom random = new SecureRandom();

    /**
     * Reads the settings once. A non-number setting, or a key length other than 128, 192 or 256
     * bits, fails here rather than at first use.
     */
    Crypter() {
        keyLength = intSetting("crypt_aes_cbc_key_length", 128);
        iterations = intSetting("crypt_keygen_iteration_count", 500);
        if (keyLength != 128 && keyLength != 192 && keyLength != 256) {
            throw new AppRuntimeException("Unsupported AES key length: " + keyLength);
        }
    }

    /**
     * 使用密码加密字符串
     */
    public String encrypt(String data, String password) {
        if (data == null || password == null) {
            throw new AppRuntimeException("Param should not be null");
        }
        // A new salt on each call gives a new key each time, so the same text and password never
        // give the same cipher text.
        byte[] salt = randomBytes(BLOCK_BYTES);
        return seal(data.getBytes(StandardCharsets.UTF_8), passwordKey(password, salt), salt);
    }

    /**
     * 使用密码解密字符串
     * @return the text, or null when the input is not cipher text. Cipher text that was altered or
     * made with another key throws AppRuntimeException.
     */
    public String decrypt(String cipherText, String password) {
        if (password == null) {
            throw new AppRuntimeException("Param should not be null");
        }
        List<byte[]> values = parse(cipherText);
        if (values == null) {
            return null;
        }
        // Root-key cipher text carries no salt, so it is refused here instead of failing the mac
        // check.
        byte[] salt = values.get(INDEX_SALT);
        if (salt == null) {
            throw new AppRuntimeException("Cipher text is not password based");
        }
        byte[] plain = open(values, passwordKey(password, salt));
        try {
            return new String(plain, StandardCharsets.UTF_8);
        } finally {
            // Wipes the decrypted bytes once the String holds them.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * 使用根密钥加密字符数组；不擦除输入。
     */
    public char[] encryptChars(char[] plain) {
        if (plain == null) {
            throw new AppRuntimeException("Param should not be null");
        }
        byte[] bytes = EncryptHelper.getBytesByUTF8(plain);
        try {
            return seal(bytes, rootKey(), null).toCharArray();
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * 使用根密钥解密 encryptChars 的结果
     */
    char[] decryptChars(char[] cipherChars) {
        if (cipherChars == null) {
            throw new AppRuntimeException("Param should not be null");
        }
        // Unlike decrypt, input that is not cipher text throws instead of giving null.
        List<byte[]> values = parse(new String(cipherChars));
        if (values == null) {
            throw new AppRuntimeException("Not a cipher text");
        }
        byte[] plain = open(values, rootKey());
        try {
            return EncryptHelper.getCharsByUTF8(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * 擦除明文
     */
    public static void erase(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * decrypt(cipherText, password) under the name the app's minified build calls.
     */
    public String b(String cipherText, String password) {
        return decrypt(cipherText, password);
    }

    /**
     * Reads back a secret kept under the root key (a String from encryptChars/j), as WccEncrypter
     * does with its key file.
     */
    public String e(String cipherText) {
        if (cipherText == null) {
            throw new AppRuntimeException("Param should not be null");
        }
        // Throws AppRuntimeException when the text is not root-key cipher text. The plain chars
        // are wiped after the copy into the String.
        char[] plain = decryptChars(cipherText.toCharArray());
        try {
            return new String(plain);
        } finally {
            erase(plain);
        }
    }

    /**
     * encryptChars(plain) under the name the app's minified build calls.
     */
    public char[] j(char[] plain) {
        return encryptChars(plain);
    }

    private String seal(byte[] plain, Key key, byte[] salt) {
        try {
            // A fresh IV for every message. It is stored in the envelope because open needs it.
            byte[] iv = randomBytes(BLOCK_BYTES);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, encKey(key), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(plain);
            byte[][] values = new byte[FIELD_COUNT][];
            values[INDEX_CIPHER] = data;
            values[INDEX_IV] = iv;
            values[INDEX_SALT] = salt;
            // The mac covers iv, salt and cipher text, in that order, under the second part of the
            // key.
            values[INDEX_MAC] = mac(key, iv, salt, data);
            return new FormatterV1().format(Arrays.asList(values));
        } catch (GeneralSecurityException e) {
            throw new AppRuntimeException(e);
        }
    }

    private byte[] open(List<byte[]> values, Key key) {
        // Salt is not checked here, because a null salt is valid for root-key text.
        if (values.size() != FIELD_COUNT || values.get(INDEX_CIPHER) == null
                || values.get(INDEX_IV) == null || values.get(INDEX_MAC) == null) {
            throw new AppRuntimeException("Malformed cipher text");
        }
        byte[] iv = values.get(INDEX_IV);
        byte[] data = values.get(INDEX_CIPHER);
        // Checked before decrypting, so altered text never reaches the cipher.
        if (!MessageDigest.isEqual(values.get(INDEX_MAC), mac(key, iv, values.get(INDEX_SALT), data))) {
            throw new AppRuntimeException("Integrity check of cipher text failed");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, encKey(key), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new AppRuntimeException(e);
        }
    }

    private static List<byte[]> parse(String cipherText) {
        try {
            return new FormatterV1().parse(cipherText);
        } catch (IllegalArgumentException e) {
            // Bad hex inside the envelope.
            throw new AppRuntimeException("Malformed cipher text", e);
        }
    }

    /**
     * Root-key text has no salt, so only iv and cipher text go into the mac. seal and open must
     * feed the same fields in the same order.
     */
    private byte[] mac(Key key, byte[] iv, byte[] salt, byte[] data) {
        byte[] raw = key.getEncoded();
        try {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            // Example: with a 128-bit key the derived key is 128 + 256 = 384 bits, or 48 bytes.
            // The mac uses bytes 16 to 47.
            mac.init(new SecretKeySpec(raw, keyLength / 8, MAC_KEY_BITS / 8, MAC_ALGORITHM));
            mac.update(iv);
            if (salt != null) {
                mac.update(salt);
            }
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new AppRuntimeException(e);
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    // The first keyLength bits of a derived key encrypt, the next MAC_KEY_BITS authenticate.
    private SecretKeySpec encKey(Key key) {
        byte[] raw = key.getEncoded();
        try {
            // The AES key is bytes 0 to keyLength/8 - 1, for example bytes 0 to 15 for 128 bits.
            return new SecretKeySpec(raw, 0, keyLength / 8, "AES");
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    private Key passwordKey(String password, byte[] salt) {
        char[] pwd = password.toCharArray();
        try {
            // Derives keyLength + 256 bits in one go; encKey and mac each take their own part.
            return KeyGen.genKey(pwd, salt, iterations, keyLength + MAC_KEY_BITS);
        } finally {
            erase(pwd);
        }
    }

    private Key rootKey() {
        // Read on every call and split on ';' with spaces trimmed, so the root key is rebuilt from
        // the components each time.
        String names = AppProperties.get("crypt_keygen_rootkey_components", "ROOTKEY1;ROOTKEY2;ROOTKEY3;ROOTKEY4");
        String[] parts = names.split(";");
        RootKeyComponent[] components = new RootKeyComponent[parts.length];
        for (int i = 0; i < parts.length; i++) {
            components[i] = new RootKeyComponent(parts[i].trim());
        }
        return new RootKey(components, iterations, keyLength + MAC_KEY_BITS).getKey();
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static int intSetting(String name, int defaultValue) {
        try {
            // A missing setting uses the default. A value that is not a number throws
            // AppRuntimeException naming the setting.
            return Integer.parseInt(AppProperties.get(name, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            throw new AppRuntimeException("Bad setting " + name, e);
        }
    }
}
