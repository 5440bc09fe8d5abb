package com.huawei.ahdp.utils;

/**
 * Process-wide settings the launcher (MainActivity) reads from the asset files and from the WI
 * server while it starts and connects.
 */
public class ClientConfig {
    /**
     * Set when GuestAccount.ini or UserConfigs.ini differs from the values the client ships with.
     */
    public static boolean configTampered = false;

    /**
     * Domain count the WI server reported for the current server; -1 when the reply had none.
     */
    public static int domainNum = -1;

    /**
     * Guest user and server name read from GuestAccount.ini.
     */
    public static String guestUserName = null;

    /**
     * Null until GuestAccount.ini is read. All fields here are static, so they keep their values
     * for the life of the process.
     */
    public static String guestServerName = null;

    /**
     * Account user name read from Account.ini.
     */
    public static String accountUserName = null;

    /**
     * Clipboard text found on the device when the client first started.
     */
    public static CharSequence clipboardText = null;
}
