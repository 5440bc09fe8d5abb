/*
 * Logging front end in which only e produces output, writing an Android error log whose tag is TAG
 * joined to the caller's tag, for example "HDPLOG:JsonUtil".
 */
package com.huawei.ahdp.virtualkeyboard.utils;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "HDPLOG:";

    private LogUtil() {
    }

    public static void d(String tag, String message) {

    }

    public static void e(String tag, String message) {
        Log.e(TAG + tag, message);
    }

    public static void i(String tag, String message) {

    }

    public static void v(String tag, String message) {

    }

    public static void w(String tag, String message) {

    }
}
