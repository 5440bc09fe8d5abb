/*
 * Keeps one user name and that user's token as process-wide static state, storing the token only
 * in KmcEncrypter-encrypted form; setToken writes both, getToken decrypts the stored token into a
 * char array, and clearPasswd zeroes such an array after use.
 */
package com.huawei.ahdp.impl.wi.bs.utils;

import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;

/**
 * User name and password.<br>
 * 
 */
@Deprecated
public class AuthUtils
{
    
    /**
     * Null until setToken succeeds; getToken decrypts whatever value this holds.
     */
    public static String encryptedToken = null;
    
    public static String currentUser = null;
    
    /**
     * Get token.<br>
     * 
     * @param token token
     * @return char array
     */
    public static char[] getToken(String token)
    {
        char[] passwd = null;
        
        try
        {
            // Decrypts the stored encryptedToken; if decryption throws, the error is logged and
            // null is returned.
            passwd = KmcEncrypter.decryptPassWord(AuthUtils.encryptedToken);
        }
        catch (Exception e)
        {
            Log.e("AuthUtils", "getToken error:" + e.getMessage());
        }
        return passwd;
    }
    
    /**
     * Set token.<br>
     * 
     * @param token token
     * @param name name
     */
    public static void setToken(String token, String name)
    {
        try
        {
            // Assigned before encryption, so the user name changes even when encrypt throws and
            // the previous token stays.
            currentUser = name;
            AuthUtils.encryptedToken = KmcEncrypter.encrypt(token);
        }
        catch (Exception e)
        {
            Log.e("AuthUtils", "setToken error:" + e.getMessage());
        }
    }
    
    /**
     * Clear passwd.<br>
     * 
     * @param passwd passwd
     */
    public static void clearPasswd(char[] passwd)
    {
        
        if (passwd == null)
        {
            return;
        }
        
        for (int i = 0; i < passwd.length; i++)
        {
            
            passwd[i] = '\0';
            
        }
        
    }
    
    /**
     * Get user.<br>
     * 
     * @return user
     */
    public static String getUser()
    {
        return currentUser;
    }
}
