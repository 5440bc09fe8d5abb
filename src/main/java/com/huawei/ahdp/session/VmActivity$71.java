/*
 * Click listener that closes the activity's control center when its view is clicked.
 */
package com.huawei.ahdp.session;

import android.view.View;

class VmActivity$71 implements View.OnClickListener {
    final VmActivity activity;

    VmActivity$71(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.closeControlCenter();
    }
}
