/*
 * Holds a broadcast receiver for shortcut events that only logs each broadcast it receives.
 */
package com.huawei.ahdp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DesktopShortCut {

    /**
     * 快捷方式广播接收器
     *
     */
    public class ShortcutReceiver extends BroadcastReceiver {
        /**
         * As a non-static inner class, the receiver can only be constructed through an enclosing
         * DesktopShortCut instance.
         */
        @Override
        public void onReceive(Context context, Intent data) {
            Log.i("DesktopShortCut", "ShortcutReceiver onReceive");
        }
    }
}
