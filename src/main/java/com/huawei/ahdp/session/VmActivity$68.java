/*
 * Hover listener that makes the activity's overlay visible on any hover event and returns false,
 * leaving the event unconsumed for the view's normal handling.
 */
package com.huawei.ahdp.session;

import android.view.MotionEvent;
import android.view.View;

class VmActivity$68 implements View.OnHoverListener {
    final VmActivity activity;

    VmActivity$68(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onHover(View v, MotionEvent motionEvent) {
        this.activity.setOverlayVisible(true);
        return false;
    }
}
