/*
 * Wraps the native encode and decode calls with Base64 text conversion, computes hex HMAC-SHA256
 * strings, and manages a key directory under a cache path. initEncrypter sets the shared
 * mAuthKeyPath, creates the directory and hands it to the native side, and updateBusinessKey later
 * deletes four named files from that same directory. The string helpers Base64-decode their input,
 * pass the bytes to nHdpCbbDecode and treat a null result as failure; they differ only in what
 * they return when that happens.
 */
package com.huawei.ahdp.utils;

import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;

import org.apache.commons.codec.binary.Hex;
import com.huawei.ahdp.model.HdpPluginNatives;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@Keep
public class KmcEncrypter {
    private static final String TAG = "KmcEncrypter";
    private static final String ENCRYPT_STRING = "34c7f54a-9ea7-4e71-9ed8-2febba5d3e34";
    public static final int WCC_LEN = 128;
    public static String mAuthKeyPath = "";

    /**
     * Returns true only when the input is non-empty, decodes from Base64 and the native decode
     * returns non-null; any exception also yields false.
     */
    public static boolean IsEncrypted(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        } else {
            try {
                byte[] cipherText = Base64.decode(str, Base64.DEFAULT);

                if (cipherText == null) {
                    return false;
                }
                String tempStr = HdpPluginNatives.nHdpCbbDecode(cipherText, cipherText.length);
                if (tempStr == null) {
                    return false;
                }
                else {
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                return false;
            }
        }
    }

    public static String decrypt(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        else
        {
            try {
                byte[] cipherText = Base64.decode(str, Base64.DEFAULT);
                if (cipherText == null) {
                    return "";
                }
                String ret = HdpPluginNatives.nHdpCbbDecode(cipherText, cipherText.length);
                if (ret == null) {
                    Log.e(TAG, "nHdpCbbDecode failed! cipherText.length: " + cipherText.length);
                    // When the native decode fails, the original input string is returned
                    // unchanged rather than an empty string.
                    return str;
                }
                else {
                    return ret;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                return str;
            }
        }
    }

    /**
     * Follows the same path as decrypt but returns a char array. Empty input or an exception gives
     * null, and a failed native decode gives the input's own characters.
     */
    public static char[] decryptPassWord(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        else
        {
            try {
                byte[] cipherText = Base64.decode(str, Base64.DEFAULT);
                if (cipherText == null) {
                    return null;
                }

                String ret = HdpPluginNatives.nHdpCbbDecode(cipherText, cipherText.length);
                if (ret == null) {
                    return str.toCharArray();
                }
                return ret.toCharArray();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                return null;
            }
        }
    }

    public static String encrypt(String str) {
        if (TextUtils.isEmpty(str)) {
            return  "";
        }
        else
        {
            // The length passed is String.length(), which counts UTF-16 chars, not encoded bytes.
            byte[] cipherText = HdpPluginNatives.nHdpCbbEncode(str, str.length());
            if (cipherText == null) {
                return "";
            }
            // Base64.DEFAULT wraps the output with line breaks, so the returned text can contain
            // newline characters; decode with DEFAULT accepts them.
            return new String(Base64.encode(cipherText, Base64.DEFAULT));
        }
    }

    /**
     * Returns the lowercase hex of the HMAC-SHA256 over the UTF-8 bytes of encrypData, so the
     * result is always 64 characters for the 32-byte MAC. It returns null if either argument is
     * null or if the computation throws.
     */
    public static String hmacSha256(String encrypData, String macKey) {
        String strResultEncode = null;

        if (null == encrypData) {
            Log.e(TAG, "encrypData is NULL.");
            return strResultEncode;
        }

        if (null == macKey) {
            Log.e(TAG, "macKey is NULL.");
            return strResultEncode;
        }

        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            // The MAC key is the fixed constant with macKey appended, so the same macKey always
            // yields the same key bytes.
            byte[] salt = (ENCRYPT_STRING + macKey).getBytes(StandardCharsets.UTF_8);
            byte[] data = encrypData.getBytes(StandardCharsets.UTF_8);
            SecretKey key = new SecretKeySpec(salt, "HMACSHA256");
            hmac.init(key);
            byte[] macData = hmac.doFinal(data);
            byte[] encodeHex = new Hex().encode(macData);
            strResultEncode = new String(encodeHex, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strResultEncode;
    }

    /**
     * Sets the shared path used by updateBusinessKey. If mkdirs fails, the failure is only logged
     * and the path is still passed to the native side.
     */
    public static void initEncrypter(String cachePath) {
        mAuthKeyPath = cachePath + "/conf";
        File authKeyDir = new File(mAuthKeyPath);
        if (!authKeyDir.exists()) {
            boolean bResult = authKeyDir.mkdirs();
            if (!bResult) {
                Log.e(TAG, "Create directory failed! " + mAuthKeyPath);
            }
        }

        HdpPluginNatives.nHdpSetKeystorePath(mAuthKeyPath);
    }

    /**
     * Deletes keystore, keystoreback, cfgfile and cfgfileback from mAuthKeyPath. A missing file
     * only logs a warning, and delete is still attempted.
     */
    public static void updateBusinessKey() {
        String[] keyNames = {"keystore", "keystoreback", "cfgfile", "cfgfileback"};
        for (int i = 0; i < 4; i++) {
            String fileName = keyNames[i];
            File tmp = new File(mAuthKeyPath, fileName);
            if (!tmp.exists()) {
                Log.w(TAG, "WCC business key do not exist.");
            }
            tmp.delete();
        }
    }
}
