/*
 * Popup dismiss listener that makes the floating button visible again whenever the popup closes,
 * however it was dismissed.
 */
package com.huawei.ahdp.session;

import android.view.View;
import android.widget.PopupWindow;

class VmActivity$70 implements PopupWindow.OnDismissListener {
    final VmActivity activity;

    VmActivity$70(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        this.activity.hwFab.setVisibility(View.VISIBLE);
    }
}
