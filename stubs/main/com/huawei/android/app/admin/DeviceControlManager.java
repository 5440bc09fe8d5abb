/*
 * Stand-in for the vendor device-management SDK's com.huawei.android.app.admin.DeviceControlManager
 * (on the device, not in any registry), with the member impl/utils/ApnManager calls: it keeps the
 * mobile-data switch of this device.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

public class DeviceControlManager {
    private static boolean mobiledataOn = true;

    public DeviceControlManager() {
    }

    /** Turns mobile data on or off for the device admin. */
    public void turnOnMobiledata(ComponentName admin, boolean on) {
        if (admin == null) {
            throw new IllegalArgumentException("admin is null");
        }
        synchronized (DeviceControlManager.class) {
            mobiledataOn = on;
        }
    }

    /** Whether mobile data is on. */
    public static synchronized boolean isMobiledataOn() {
        return mobiledataOn;
    }
}
