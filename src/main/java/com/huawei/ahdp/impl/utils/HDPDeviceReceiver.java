package com.huawei.ahdp.impl.utils;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-admin component. ApnManager names it when it asks the user to activate the
 * device manager and when it calls the vendor device-management APIs that switch the APN.
 */
public class HDPDeviceReceiver extends DeviceAdminReceiver {
}
