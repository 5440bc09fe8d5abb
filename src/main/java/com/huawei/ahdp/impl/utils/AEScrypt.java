/*
 * Encrypts strings with AES and carries them as hex: encrypt turns UTF-8 text into an uppercase
 * hex string, and decrypt parses such hex back to bytes and decodes the plaintext as UTF-8. Both
 * calls derive the key from a string in the same way, so a value round-trips only when the same
 * key string is passed to both.
 */
package com.huawei.ahdp.impl.utils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AEScrypt {

    /**
     * Builds the key from the first 16 characters of the string and pads shorter input with the
     * character 0, so "abc" becomes "abc" followed by thirteen zeros.
     */
    private static SecretKeySpec createKey(String script) {
        String key = script;
        if (key == null) {
            key = "";
        }
        int keyLong = 16;
        StringBuilder sb = new StringBuilder(keyLong);
        sb.append(key);
        while (sb.length() < keyLong) {
            sb.append("0");
        }
        if (sb.length() > keyLong) {
            sb.setLength(keyLong);
        }
        byte[] data = null;
        try {
            data = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new SecretKeySpec(data, "AES");
    }

    public static String decrypt(String encryptStr, String decryptKey) {
        byte[] result = null;
        byte[] bytes = null;
        try {
            String upper = encryptStr;
            if (upper == null || upper.length() < 2) {
                bytes = new byte[0];
            } else {
                upper = upper.toLowerCase(Locale.ENGLISH);
                // Each pair of hex digits becomes one byte, so an odd trailing digit is ignored;
                // "0aff" gives the bytes 0x0a and 0xff. A non-hex pair throws, is caught below,
                // and leaves bytes null, which makes the cipher step fail.
                int targetLength = upper.length() / 2;
                byte[] buffer = new byte[targetLength];

                for (int i = 0; i < targetLength; i++) {
                    int start = i * 2;
                    buffer[i] = (byte) (Integer.parseInt(upper.substring(start, start + 2), 16) & 0xff);
                }
                bytes = buffer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SecretKeySpec key = createKey(decryptKey);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            result = cipher.doFinal(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure in parsing or decryption, such as a wrong key or bad padding, ends here as a
        // null return rather than an exception.
        if (result == null) {
            return null;
        }
        try {
            return new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    public static String encrypt(String plainText, String encryptKey) {
        byte[] bytes = null;
        byte[] encrypted = null;
        try {
            bytes = plainText.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SecretKeySpec key = createKey(encryptKey);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encrypted = cipher.doFinal(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder hex = new StringBuilder(encrypted.length * 2);
        for (byte b : encrypted) {
            // Each byte is written as two digits, so 0x0a gives "a", is zero-padded to "0a", and
            // appears as "0A" after the final upper-casing.
            String strB = Integer.toHexString(b & 0xff);
            if (strB.length() == 1) {
                hex.append("0");
            }
            hex.append(strB);
        }
        return hex.toString().toUpperCase();
    }
}
