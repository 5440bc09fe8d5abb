/*
 * Runnable that shows the app list unless mUiStyle is 1, and in every case then shows the
 * no-active-app exit confirmation dialog.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.core.R;

class VmActivity$44 implements Runnable {
    final VmActivity activity;

    VmActivity$44(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.mUiStyle != 1) {
            this.activity.showAppList();
        }
        VmActivity.showConfirmDialog(this.activity, R.string.no_active_app_confirm_exit);
    }
}
