/*
 * Result callback that treats its response as a String error message.
 */
package com.huawei.ahdp.impl.utils;

import com.huawei.ahdp.wi.cs.WIInterface;

class ResultTextCallback implements WIInterface.OnResultCallback {
    @Override
    public void onResult(Object response) {
        String errMsg = (String) response;
        throw null;
    }
}
