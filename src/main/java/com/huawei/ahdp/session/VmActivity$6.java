/*
 * Dialog click listener that marks termination as pending and then exits the VM, whichever button
 * was clicked.
 */
package com.huawei.ahdp.session;

import android.content.DialogInterface;

class VmActivity$6 implements DialogInterface.OnClickListener {
    final VmActivity activity;

    VmActivity$6(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.mTermPending = true;
        this.activity.exitVm(false);
    }
}
