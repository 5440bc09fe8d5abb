package com.huawei.android.os;

/**
 * Stand-in for the vendor OS SDK's SystemPropertiesEx (printer/Common reads the log user type):
 * reads the system property through the platform's SystemProperties.
 */
public class SystemPropertiesEx {
    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }
}
