/*
 * Control center listener in which operation 0 shows the logout dialog, operation 1 requests
 * advanced settings, and any other id is ignored.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.control.DrawerHandler;

class VmActivity$72 implements DrawerHandler.ControlCenterListener {
    final VmActivity activity;

    VmActivity$72(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(int operationId) {
        if (operationId == 0) {
            this.activity.showLogoutDialog();
        } else if (operationId == 1) {
            this.activity.reqAdvancedSetting();
        }
    }
}
