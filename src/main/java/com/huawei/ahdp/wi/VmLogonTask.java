package com.huawei.ahdp.wi;

import com.huawei.ahdp.R;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.ClientConfig;

class VmLogonTask implements Runnable {
    final LocalWIActivity activity;

    VmLogonTask(LocalWIActivity activity) {
        this.activity = activity;
    }

    public void run() {
        String mToken = LibHDP.getToken(this.activity.context, this.activity.UserNameInput);
        VmLogonRsp rsp;
        String cmd;
        if(this.activity.isEmergencyMode) {
            rsp = WIInterface.vmLogon(this.activity.ServerUrl, this.activity.curdesk, this.activity.UserNameInput,
                    this.activity.Domain, mToken, this.activity.context,
                    this.activity.clientMac,
                    this.activity.clientName,
                    this.activity.clientIp,
                    this.activity.clientVersion,
                    this.activity.clientType,
                    "ok",
                    ClientConfig.requestMode);
        } else {
            rsp = WIInterface.vmLogon(this.activity.ServerUrl, this.activity.curdesk, this.activity.UserNameInput,
                    this.activity.Domain, mToken, this.activity.context,
                    this.activity.clientMac,
                    this.activity.clientName,
                    this.activity.clientIp,
                    this.activity.clientVersion,
                    this.activity.clientType,
                    null,
                    ClientConfig.requestMode);
        }

        // Token rejected by the server: refresh it and log on again
        if(rsp != null && (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202)) {
            // The dialog is closed before the refresh, and this reGetToken call takes no context
            // argument, unlike the calls in the other tasks.
            this.activity.destroyProgressDialog();
            // A failed refresh finishes the activity. When isPassRight is not 1, no refresh is
            // attempted and the retry below runs with the old token.
            if(1 == this.activity.isPassRight && !this.activity.reGetToken(this.activity.ServerUrl, this.activity.UserNameInput,
                    mToken, ClientConfig.requestMode)) {
                this.activity.finish();
                return;
            }
            if(1 == this.activity.isPassRight) {
                mToken = LibHDP.getToken(this.activity.context, this.activity.UserNameInput);
            }

            if(this.activity.isEmergencyMode) {
                rsp = WIInterface.vmLogon(this.activity.ServerUrl, this.activity.curdesk, this.activity.UserNameInput,
                        this.activity.Domain, mToken, this.activity.context,
                        this.activity.clientMac,
                        this.activity.clientName,
                        this.activity.clientIp,
                        this.activity.clientVersion,
                        this.activity.clientType,
                        "ok",
                        ClientConfig.requestMode);
            } else {
                rsp = WIInterface.vmLogon(this.activity.ServerUrl, this.activity.curdesk, this.activity.UserNameInput,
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

        if(rsp != null && rsp.getResultCode() == 0) {
            this.activity.destroyProgressDialog();
            this.activity.showDisplayProgress();
            cmd = rsp.toCmd(this.activity.curdesk.getFarmId());
            String connectUrl = "hwcloud://localhost/" + cmd;
            // The listener is registered before the connection starts, so session events are
            // delivered to this activity instance.
            SessionState.getInstance().setEventListener(this.activity.instance);
            this.activity.doConnectBackground(connectUrl);
            // Both session-type flags are cleared after a desktop connect; UiHandler case 0 reads
            // isSessionTypeApp to decide whether to set app info.
            this.activity.isSessionTypeApp = false;
            this.activity.isSessionTypeShareD = false;
        } else if(rsp != null && rsp.getResultCode() == 6033) {
            this.activity.destroyProgressDialog();
            this.activity.mHandleErrorCode.handleError(6033);
        } else {
            if(rsp != null) {
                int resultCode = rsp.getResultCode();
                // Code -10 shows no error. Code 410102 is reported as 410101, the same as in the
                // app logon.
                if(-10 != resultCode) {
                    if(410102 == resultCode) {
                        resultCode = 410101;
                    }

                    this.activity.mHandleErrorCode.handleError(resultCode);
                }
            } else {
                this.activity.mHandleErrorCode.showError(this.activity.getString(R.string.connect_wi_error));
            }

            this.activity.destroyProgressDialog();
        }

    }
}
