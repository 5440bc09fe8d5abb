package com.huawei.ahdp.impl;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

/** Device state the screens read and Robolectric leaves unset. */
public final class TestDevice {
    private TestDevice() {
    }

    /**
     * Every device has an ANDROID_ID. The app reads it through Settings.System, which a device
     * forwards to Settings.Secure and Robolectric keeps apart, so it is put in both.
     */
    public static void androidId() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5f2b9c0a7d1e4c36");
        Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, "5f2b9c0a7d1e4c36");
    }
}
