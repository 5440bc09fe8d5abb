/*
 * Dialog cancel handler for the certificate password prompt: pressing the negative button only
 * shows the import-failed toast through the owning activity.
 */
package com.huawei.ahdp.impl.settings;

import android.content.DialogInterface;

import com.huawei.ahdp.R;

class PassphraseCancelListener implements DialogInterface.OnClickListener {
    final SSLHelpActivity activity;
    
    PassphraseCancelListener(SSLHelpActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showToast(R.string.SslCertImportFailedMsg);
    }
}
