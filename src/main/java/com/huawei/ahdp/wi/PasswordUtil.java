/*
 * Turns strings into hex-encoded ciphertext and back, either with the JDK password-based cipher
 * named by ALGORITHM or through AEScrypt. The String-salt wrappers and the AES wrappers never use
 * the caller's key directly. They first encrypt it under a fixed literal and use that result as
 * the password for the real text, so both sides must pass the same key and, for PBE, the same hex
 * salt. The wrappers catch every exception, print it and return null.
 */
package com.huawei.ahdp.wi;

import com.huawei.ahdp.impl.utils.AEScrypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PasswordUtil {
    public static final String ALGORITHM = "PBEWithMD5AndDES";

    /**
     * Shared by encrypt and decrypt; changing it derives a different key, so text encrypted
     * earlier no longer decrypts.
     */
    private static final int ITERATIONCOUNT = 5000;

    /**
     * Emits two lowercase hex digits per byte, padding a single digit with 0: byte -1 masks to 255
     * and gives "ff", and byte 10 gives "0a". Returns null, not "", for null or empty input.
     */
    public static String bytesToHexString(byte[] bArray) {
        String result = null;
        if (bArray != null && bArray.length > 0) {
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < bArray.length; i++) {
                String sTemp = Integer.toHexString(0xFF & bArray[i]);
                if (sTemp.length() < 2) {
                    sb.append(0);
                }
                sb.append(sTemp);
            }
            result = sb.toString();
        }
        return result;
    }

    private static byte charToByte(char c) {
        // Maps an uppercase hex digit to its value by its position in the digit list, so callers
        // must uppercase first, as hexStringToBytes does.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static String decrypt(String srcStr, String key, String saltStr) {
        String result = null;
        try {
            // Input must be longer than 16 chars: the first 16 are read as the hex form of an
            // 8-byte salt, and the rest as hex ciphertext.
            if ((srcStr != null) && (srcStr.length() > 16)) {

                // split
                String salt = srcStr.substring(0, 16);
                String encStr = srcStr.substring(16);

                // encrypt key again
                String secondKey = encrypt(key, "examplekey", hexStringToBytes(saltStr));

                // saltStr must equal the nsalt given to encrypt, so that the same second key is
                // rebuilt here.
                if (secondKey != null) {
                    result = decrypt(encStr, secondKey, hexStringToBytes(salt));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static String decrypt(String secretString, String CorsKey, byte[] salt)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = getPBEKey(CorsKey);
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, ITERATIONCOUNT);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);
        // Ciphertext arrives as hex, and the plaintext bytes are decoded with the platform default
        // charset, matching getBytes in encrypt.
        byte[] cleartext = cipher.doFinal(hexStringToBytes(secretString));
        return new String(cleartext);
    }

    public static String decryptAes(String srcStr, String key) {
        String result = null;
        try {
            if ((srcStr != null) && (srcStr.length() > 16)) {
                // encrypt key again
                String secondKey = AEScrypt.encrypt(key, "examplekey");
                if (secondKey != null) {
                    result = AEScrypt.decrypt(srcStr, secondKey);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static String encrypt(String srcStr, String key, String nsalt) {
        String result = null;
        try {
            byte[] salt = PasswordUtil.getSalt();
            if (salt != null) {
                String saltStr = bytesToHexString(salt);
                // Eight random bytes always hex-encode to 16 chars, the fixed width that decrypt
                // relies on when it splits the input.
                if (saltStr != null && saltStr.length() == 16) {
                    // encrypt key again
                    String secondKey = encrypt(key, "examplekey", hexStringToBytes(nsalt));

                    if (secondKey != null) {
                        String encStr = PasswordUtil.encrypt(srcStr, secondKey, salt);
                        if (encStr != null) {
                            // Output layout is '#', then 16 hex salt chars, then hex ciphertext;
                            // the salt is stored in the clear so decrypt can recover it.
                            result = "#" + saltStr + encStr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static String encrypt(String clearText, String CORSKey, byte[] salt)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = getPBEKey(CORSKey);
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, ITERATIONCOUNT);
        Cipher pbeCipher = Cipher.getInstance(ALGORITHM);
        pbeCipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);
        return bytesToHexString(pbeCipher.doFinal(clearText.getBytes()));
    }

    public static String encryptAes(String srcStr, String key) {
        String result = null;
        try {
            if ((srcStr != null) && (key != null)) {
                // encrypt key again

                String secondKey = AEScrypt.encrypt(key, "examplekey");
                if (secondKey != null) {
                    String encStr = AEScrypt.encrypt(srcStr, secondKey);

                    if (encStr != null) {
                        // '$' tags the AES form, as '#' tags the PBE form.
                        result = "$" + encStr;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static Key getPBEKey(String password)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory kf = SecretKeyFactory.getInstance(ALGORITHM);
        // Only the password goes into the key spec; salt and iteration count are supplied
        // separately through PBEParameterSpec when the cipher is initialised.
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        return kf.generateSecret(pbeKeySpec);
    }

    public static byte[] getSalt() {
        SecureRandom random = new SecureRandom();
        // Eight bytes is the salt length the PBE cipher and the 16-hex-char layout expect.
        byte bytes[] = random.generateSeed(8);
        return bytes;
    }

    public static String getSaltWithoutChar() {
        byte[] salt = null;
        String newsalt = null;
        try {
            salt = PasswordUtil.getSalt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (salt != null) {
            String saltStr = PasswordUtil.bytesToHexString(salt);
            char a[] = saltStr.toCharArray();
            StringBuffer b = new StringBuffer();

            // Keeps only the digit characters of the 16-char hex salt, so the result has 0 to 16
            // chars; for example "3fa0" yields "30".
            for (int i = 0; i < saltStr.length(); i++) {
                if (Character.isDigit(a[i])) {
                    b.append(a[i]);
                }
            }
            newsalt = String.valueOf(b);
        }
        return newsalt;
    }

    public static byte[] hexStringToBytes(String hexString) {
        byte[] result = null;
        if (hexString != null && !hexString.equals("")) {
            hexString = hexString.toUpperCase();
            // Two hex chars make one byte, and len rounds down; for example "0A1B" gives {10, 27}.
            int len = hexString.length() / 2;
            result = new byte[len];
            char[] achar = hexString.toCharArray();
            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                result[i] =
                        (byte) ((PasswordUtil.charToByte(achar[pos]) << 4) | PasswordUtil
                                .charToByte(achar[pos + 1]));
            }
        }
        return result;
    }
}
