package com.huawei.ahdp.utils;

/**
 * Joins the launcher to the app-wide HTTP layer: certificate warnings raised by
 * SSLSocketFactoryEx while the launcher talks to a WI server go to the launcher.
 */
public class AppSetup {
    /**
     * Call this before the launcher's first WI request, so its certificate warnings reach the
     * launcher.
     */
    public static void setup(SSLSocketFactoryEx.SSLSocketFactoryListener launcher) {
        SSLSocketFactoryEx.setListener(launcher);
    }
}
