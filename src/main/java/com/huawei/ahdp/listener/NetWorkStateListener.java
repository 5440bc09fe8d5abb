/*
 * Shows a short toast when a mobile network connects, but only while the session window's mobile
 * toast setting is on.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.widget.Toast;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.NetWorkStateReceiver;

/**
 * NetWorkStateListener
 *
 */
public class NetWorkStateListener implements NetWorkStateReceiver.NetStateChangeListener {
    private final VmWindow vmWindow;

    /**
     * constructor function
     *
     * @param activity session activity
     */
    public NetWorkStateListener(Activity activity) {
        vmWindow = (VmWindow) activity;
    }

    @Override
    public void onMobileNetworkConnected() {
        // With the setting off the callback does nothing, so no toast is built.
        if (!vmWindow.isMobileToast()) {
            return;
        }

        String msg = vmWindow.getString(R.string.mobile_net_toast);
        Toast toast = Toast.makeText(vmWindow, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
