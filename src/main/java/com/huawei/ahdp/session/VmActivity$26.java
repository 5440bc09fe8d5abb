/*
 * Storage permission callback that, once access is granted, opens the system document-tree picker
 * through a chooser titled "Permission Request", using request code 3 for the activity result.
 */
package com.huawei.ahdp.session;

import android.content.Intent;

import com.huawei.ahdp.fdRedir.StorageInfo;

class VmActivity$26 implements StorageInfo.UriCallBack {
    final VmActivity activity;

    VmActivity$26(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGranted() {
        Intent take = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        this.activity.startActivityForResult(Intent.createChooser(take, "Permission Request"), 3);
    }
}
