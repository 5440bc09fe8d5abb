package com.huawei.ahdp.impl.utils;

/**
 * Client constants define, distinguished by constant type.
 */
public class Constants {
    private Constants() {
    }

    public static final String CLIENT_NAME = "accessclient_android";
    public static final String CLIENT_TYPE = "ANDROID";
    public static final String BS_CLIENT_TYPE = "bs";
    public static final String DEVICE_TYPE = "android";
    public static final String USER_CONFIGS_FILE = "UserConfigs.ini";

    /**
     * The int codes in this class share one number space (11 to 14, 50, 51). Keep any new code
     * distinct from these.
     */
    public static final int DOWNLOAD_PROGRESS = 11;
    public static final int DIALOG_UPLOADCLOSE = 13;
    public static final int DOWNLOAD_NOTFINISH = 14;
    public static final int UCD_STYLE = 1;
    public static final int CHANGE_PWD_ACTIVITY = 51;
    /**
     * Not final, so any caller can change it; -1 is its initial "not set" value.
     */
    public static int unsetValue = -1;
    /**
     * The number of domains the WI server reports (getServerInfos), set by LoginUtil before the
     * login; -1 until then. Requests send the user's domain only when it is above 1.
     */
    public static int domainNum = -1;
    public static final String GUEST_NAME = "Guest";
    public static final String PACKAGE_NAME_LIST = "PackageNameList.ini";
    public static final String GUEST_FILE = "GuestAccount.ini";
    public static final int PHONE_STORINDICATION = 12;
    public static final String APP_NAME = "aHDP.apk";
    /**
     * Two-letter ISO 639 language codes, compared as locale prefixes.
     */
    public static final String KOREAN_PRE = "ko";
    public static final String GERMAN_PRE = "de";
    public static final String ESPANOL_PRE = "es";
    public static final String FRENCH_PRE = "fr";
    public static final String PORTUGUESE_PRE = "pt";

    public static final int HTTP_STATUS_400 = 400;
    public static final int HTTP_STATUS_404 = 404;

    /*The first version number is 1 */
    public static final String VCODE_VERSION = "1";
    public static final int HTTP_CANCEL = 50;

    /**
     * The constant name differs from its value; callers must use the value "isEmergencyLogin" as
     * the key.
     */
    public static final String EmergencyLogin="isEmergencyLogin";
}
