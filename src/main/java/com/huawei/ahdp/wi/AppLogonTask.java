/*
 * Logs the user on to the application in activity.curapp, sending the stored token and the client
 * details. In emergency mode the call passes "ok" as its second-to-last argument, otherwise null.
 * A token-rejection code triggers one token refresh and one retry; a failed refresh finishes the
 * activity. On result 0 the progress dialog is replaced by the display progress and startConnect
 * receives the response. Other codes go to the activity's error handler, and a missing first
 * response shows the connection error string.
 */
package com.huawei.ahdp.wi;

import com.huawei.ahdp.R;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.ClientConfig;

class AppLogonTask implements Runnable {
    final LocalWIActivity activity;

    AppLogonTask(LocalWIActivity activity) {
        this.activity = activity;
    }

    public void run() {
        String mToken = LibHDP.getToken(this.activity.context, this.activity.UserNameInput);
        AppLogonRsp rsp;
        // The two calls differ only in the "ok" versus null argument; the retry below repeats the
        // same choice.
        if(this.activity.isEmergencyMode) {
            rsp = WIInterface.appLogon(this.activity.ServerUrl, this.activity.curapp, this.activity.UserNameInput,
                    this.activity.Domain, mToken, this.activity.context,
                    this.activity.clientMac,
                    this.activity.clientName,
                    this.activity.clientIp,
                    this.activity.clientVersion,
                    this.activity.clientType,
                    "ok",
                    ClientConfig.requestMode);
        } else {
            rsp = WIInterface.appLogon(this.activity.ServerUrl, this.activity.curapp, this.activity.UserNameInput,
                    this.activity.Domain, mToken, this.activity.context,
                    this.activity.clientMac,
                    this.activity.clientName,
                    this.activity.clientIp,
                    this.activity.clientVersion,
                    this.activity.clientType,
                    null,
                    ClientConfig.requestMode);
        }

        if(rsp != null) {
            // Token rejected by the server: refresh it and log on again
            if(rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                // reGetToken receives the rejected token; false means no new token was obtained,
                // so the activity finishes and no logon retry is made.
                boolean data = this.activity.reGetToken(this.activity.ServerUrl, this.activity.UserNameInput, mToken,
                        this.activity.context, ClientConfig.requestMode);
                if(!data) {
                    this.activity.finish();
                    return;
                }

                // The retry uses the token stored by the refresh.
                mToken = LibHDP.getToken(this.activity.context, this.activity.UserNameInput);
                if(this.activity.isEmergencyMode) {
                    rsp = WIInterface.appLogon(this.activity.ServerUrl, this.activity.curapp, this.activity.UserNameInput,
                            this.activity.Domain, mToken, this.activity.context,
                            this.activity.clientMac,
                            this.activity.clientName,
                            this.activity.clientIp,
                            this.activity.clientVersion,
                            this.activity.clientType,
                            "ok",
                            ClientConfig.requestMode);
                } else {
                    rsp = WIInterface.appLogon(this.activity.ServerUrl, this.activity.curapp, this.activity.UserNameInput,
                            this.activity.Domain, mToken, this.activity.context,
                            this.activity.clientMac,
                            this.activity.clientName,
                            this.activity.clientIp,
                            this.activity.clientVersion,
                            this.activity.clientType,
                            null,
                            ClientConfig.requestMode);
                }
            }

            // Only a zero result code counts as success; destroyProgressDialog runs before
            // showDisplayProgress, so the two progress views are not shown together.
            if(rsp != null && rsp.getResultCode() == 0) {
                this.activity.destroyProgressDialog();
                this.activity.showDisplayProgress();
                this.activity.startConnect(rsp, this.activity.curapp);
            } else {
                int resultCode;
                // A null response from the retry skips the error handler, so the dialog is closed
                // with no message shown.
                if(rsp != null) {
                    resultCode = rsp.getResultCode();
                    // Code -10 shows no error. Code 410102 is reported as 410101, so both codes
                    // get the same handling.
                    if(-10 != resultCode) {
                        if(410102 == resultCode) {
                            resultCode = 410101;
                        }

                        this.activity.mHandleErrorCode.handleError(resultCode);
                    }
                }

                this.activity.destroyProgressDialog();
            }
        } else {
            // Reached only when the first logon request returns null.
            this.activity.destroyProgressDialog();
            this.activity.mHandleErrorCode.showError(this.activity.getString(R.string.connect_wi_error));
            return;
        }

    }
}
