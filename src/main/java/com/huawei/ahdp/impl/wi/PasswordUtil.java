/*
 * Password-based encryption helpers built on PBEWithMD5AndDES with 5000 iterations and hex
 * encoding, plus an AES wrapper. The String-salted encrypt first derives a key string by
 * encrypting the password with a fixed passphrase, salted by the hex-decoded userid. It then
 * encrypts the plaintext with that key string and a random 8-byte salt, returning "#", the
 * 16-hex-character salt, and the hex ciphertext. The matching decrypt rebuilds the same key string
 * and reads the salt from the first 16 characters of its input.
 */
package com.huawei.ahdp.impl.wi;

import com.huawei.ahdp.impl.utils.AEScrypt;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PasswordUtil {
  public static final String ALGORITHM = "PBEWithMD5AndDES";

  /**
   * Each byte becomes two lowercase hex digits with a leading zero, so {0x0A, 0xFF} gives "0aff";
   * null or empty input gives null.
   */
  public static String bytesToHexString(byte[] src) {
    StringBuilder stringBuilder = new StringBuilder("");
    if (src == null || src.length <= 0)
      return null; 
    for (int i = 0; i < src.length; i++) {
      int v = src[i] & 0xFF;
      String hv = Integer.toHexString(v);
      if (hv.length() < 2)
        stringBuilder.append(0); 
      stringBuilder.append(hv);
    } 
    return stringBuilder.toString();
  }

  public static String decrypt(String secretKey, String password, byte[] salt) throws Exception {
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
    SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password.toCharArray()));
    PBEParameterSpec paramSpec = new PBEParameterSpec(salt, 5000);
    Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
    // Mode 2 is Cipher.DECRYPT_MODE; the plaintext bytes are decoded with the platform default
    // charset.
    cipher.init(2, key, paramSpec);
    byte[] result = cipher.doFinal(hexStringToBytes(secretKey));
    return new String(result);
  }

  /**
   * Input of 16 characters or fewer gives null; the AES key is derived by encrypting
   * fixedPassword, and any exception also gives null.
   */
  public static String decryptAes(String aesSecretKey, String fixedPassword) {
    if (aesSecretKey == null || aesSecretKey.length() <= 16)
      return null; 
    try {
      String aesKeyStore = AEScrypt.encrypt(fixedPassword, "KEY_PASSWORD_PLACEHOLDER");
      if (aesKeyStore == null)
        return null; 
      return AEScrypt.decrypt(aesSecretKey, aesKeyStore);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } 
  }

  public static String encrypt(String plainText, String password, byte[] salt) throws Exception {
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
    SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password.toCharArray()));
    PBEParameterSpec paramSpec = new PBEParameterSpec(salt, 5000);
    Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
    // Mode 1 is Cipher.ENCRYPT_MODE; the ciphertext is returned as lowercase hex.
    cipher.init(1, key, paramSpec);
    byte[] result = cipher.doFinal(plainText.getBytes());
    return bytesToHexString(result);
  }

  /**
   * 8 random bytes, which bytesToHexString turns into exactly 16 hex characters.
   */
  public static byte[] getSalt() throws Exception {
    SecureRandom random = new SecureRandom();
    return random.generateSeed(8);
  }

  /**
   * Reads pairs after uppercasing, so "0aff" gives {0x0A, (byte)0xFF}; a trailing odd character is
   * dropped, and null or empty input gives null.
   */
  public static byte[] hexStringToBytes(String hexString) {
    if (hexString == null || hexString.equals(""))
      return null; 
    hexString = hexString.toUpperCase();
    int length = hexString.length() / 2;
    char[] hexChars = hexString.toCharArray();
    byte[] d = new byte[length];
    for (int i = 0; i < length; i++) {
      int pos = i * 2;
      d[i] = (byte)("0123456789ABCDEF".indexOf(hexChars[pos]) << 4 | 
          (byte)"0123456789ABCDEF".indexOf(hexChars[pos + 1]));
    } 
    return d;
  }

  public static String decrypt(String aesSecretKey, String password, String userid) {
    if (aesSecretKey == null || aesSecretKey.length() <= 16)
      return null; 
    try {
      // The input must start directly with the 16 hex salt characters, so a leading "#" from
      // encrypt has to be removed before calling this.
      String salt = aesSecretKey.substring(0, 16);
      String secretKey = aesSecretKey.substring(16);
      String desKeyStore = encrypt(password, "KEY_PASSWORD_PLACEHOLDER", hexStringToBytes(userid));
      if (desKeyStore == null)
        return null; 
      return decrypt(secretKey, desKeyStore, hexStringToBytes(salt));
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } 
  }

  public static String encrypt(String plainText, String password, String userid) {
    try {
      byte[] s = getSalt();
      if (s == null)
        return null; 
      String salt = bytesToHexString(s);
      // Guards that the salt encodes to exactly 16 hex characters, the width decrypt expects.
      if (salt == null || salt.length() != 16)
        return null; 
      String desKeyStore = encrypt(password, "KEY_PASSWORD_PLACEHOLDER", hexStringToBytes(userid));
      if (desKeyStore == null)
        return null; 
      String secretKey = encrypt(plainText, desKeyStore, s);
      if (secretKey == null)
        return null; 
      return "#" + salt + secretKey;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } 
  }
}
