/*
 * Takes a result callback's response as a String and packs it into a toast Message with what
 * DIS_WI_ERROR_CODE_TOAST and arg1 zero.
 */
package com.huawei.ahdp.impl.utils;

import android.os.Message;

import com.huawei.ahdp.wi.cs.WIInterface;

class ResultMessageCallback implements WIInterface.OnResultCallback {
    @Override
    public void onResult(Object response) {
        String errMsg = (String) response;
        Message msg = new Message();
        msg.arg1 = 0;
        msg.what = HandleErrorCode.DIS_WI_ERROR_CODE_TOAST;
        msg.obj = errMsg;
        throw null;
    }
}
