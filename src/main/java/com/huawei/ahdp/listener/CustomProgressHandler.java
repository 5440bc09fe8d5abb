package com.huawei.ahdp.listener;

import com.huawei.ahdp.utils.CustomProgressDialog;

/**
 * Custom progress bar event listener
 *
 **/
public class CustomProgressHandler implements CustomProgressDialog.CustomProgressListener {

    /**
     * Cancelling the dialog has no effect on the session.
     */
    @Override
    public void onCustomProgressCancel() {
        // do nothing
    }
}
