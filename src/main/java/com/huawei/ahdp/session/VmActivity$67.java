/*
 * Routes float-button menu clicks. Icon id 100 re-enables capture, first adding the app center
 * icon if the menu lacks it. Other ids go, checked in this order, to the app menu handler for
 * session type 2, to the control panel when the menu has exactly three icons, and otherwise to the
 * remote app handler.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.control.HwFab;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.service.SessionType;

class VmActivity$67 implements HwFab.MenuListener {
    final VmActivity activity;

    VmActivity$67(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMenuClick(int iconId) {
        if (iconId == 100) {
            if (!this.activity.hwFab.getMenuIcons().contains(R.drawable.float_vdi_app)) {
                VmActivity.updateAppCenterIcon(this.activity);
            }
            this.activity.enableCapture();
        } else if (SessionType.getSessionType() == 2) {
            VmActivity.handleAppMenuClick(this.activity, iconId);
        } else if (this.activity.hwFab.getMenuIcons().size() == 3) {
            this.activity.showControlPanel(iconId);
        } else {
            VmActivity.handleRemoteAppAction(this.activity, iconId);
        }
    }
}
