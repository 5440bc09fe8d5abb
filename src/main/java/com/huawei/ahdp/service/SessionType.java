/*
 * Process-wide static state that needs no instance. Setters store a session type code, an
 * app-session flag and a VM name, and getters read them back from anywhere.
 */
package com.huawei.ahdp.service;

import android.support.annotation.Keep;

/**
 * Global holder for the current session type and VM name.
 */
@Keep
public class SessionType {
    /**
     * These three codes are the values meant for setSessionType, but the setter stores any int
     * without checking it against them.
     */
    final public static int SESSION_VDI = 0;

    final public static int SESSION_SBC_APS = 1;

    final public static int SESSION_SBC_APP = 2;

    static int iSessionType = 0;

    static String sVmName = "";

    /**
     * Set separately from iSessionType, so it agrees with SESSION_SBC_APP only when callers set
     * both.
     */
    static boolean isSessionTypeApp = false;

    public static int getSessionType() {
        return iSessionType;
    }

    public static String getVmName() {
        return sVmName;
    }

    public static boolean isSessionTypeApp() {
        return isSessionTypeApp;
    }

    public static void setSessionType(int iType) {
        iSessionType = iType;
    }

    public static void setSessionTypeApp(boolean isType) {
        isSessionTypeApp = isType;
    }

    public static void setVmName(String sVmNameUTF8) {
        sVmName = sVmNameUTF8;
    }
}
