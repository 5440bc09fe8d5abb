/*
 * Repeats the app logon done by LogonMessageTask, with the same token renewal and error code
 * mapping. It reports failure by closing the progress dialog instead of posting message 11. On
 * success the response goes to activity.startConnect, and destroyProgressDialog is not called
 * here.
 */
package com.huawei.ahdp.wi;

import com.huawei.ahdp.R;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.ClientConfig;

class LogonRetryTask implements Runnable
{
    final LocalWIActivity activity;
    
    LogonRetryTask(LocalWIActivity activity)
    {
        this.activity = activity;
    }
    
    public void run()
    {
        // The token is read by user name; it is read again after renewal so the retry sends the
        // new value.
        String token = LibHDP.getToken(activity.context, activity.UserNameInput);
        AppLogonRsp ret = null;
        
        // Emergency mode passes "ok" instead of null as the twelfth argument; all other arguments
        // match.
        if (true == activity.isEmergencyMode)
        {
            ret = WIInterface.appLogon(activity.ServerUrl,
                    activity.curapp,
                    activity.UserNameInput,
                    activity.Domain,
                    token,
                    activity.context,
                    LocalWIActivity.clientMac,
                    LocalWIActivity.clientName,
                    LocalWIActivity.clientIp,
                    LocalWIActivity.clientVersion,
                    LocalWIActivity.clientType,
                    "ok",
                    ClientConfig.wiSettings);
        }
        else
        {
            ret = WIInterface.appLogon(activity.ServerUrl,
                    activity.curapp,
                    activity.UserNameInput,
                    activity.Domain,
                    token,
                    activity.context,
                    LocalWIActivity.clientMac,
                    LocalWIActivity.clientName,
                    LocalWIActivity.clientIp,
                    LocalWIActivity.clientVersion,
                    LocalWIActivity.clientType,
                    null,
                    ClientConfig.wiSettings);
        }
        
        // A null first response closes the progress dialog before the generic connect error is
        // shown.
        if (ret == null)
        {
            activity.destroyProgressDialog();
            activity.mHandleErrorCode.showErrorMessage(activity.getString(R.string.connect_wi_error));
            return;
        }
        
        // 410409 and 410202: the token must be fetched again before retrying
        if ((ret.getResultCode() == 410409)
            || (ret.getResultCode() == 410202))
        {
            // If renewal fails, the activity is finished and no second logon is tried.
            if (!activity.reGetToken(activity.ServerUrl, activity.UserNameInput, token, activity.context, ClientConfig.wiSettings))
            {
                activity.finish();
                return;
            }
            
            token = LibHDP.getToken(activity.context, activity.UserNameInput);
            
            // The logon is retried only once; a second renewal code falls through to the failure
            // branch below.
            if (true == activity.isEmergencyMode)
            {
                ret = WIInterface.appLogon(activity.ServerUrl,
                        activity.curapp,
                        activity.UserNameInput,
                        activity.Domain,
                        token,
                        activity.context,
                        LocalWIActivity.clientMac,
                        LocalWIActivity.clientName,
                        LocalWIActivity.clientIp,
                        LocalWIActivity.clientVersion,
                        LocalWIActivity.clientType,
                        "ok",
                        ClientConfig.wiSettings);
            }
            else
            {
                ret = WIInterface.appLogon(activity.ServerUrl,
                        activity.curapp,
                        activity.UserNameInput,
                        activity.Domain,
                        token,
                        activity.context,
                        LocalWIActivity.clientMac,
                        LocalWIActivity.clientName,
                        LocalWIActivity.clientIp,
                        LocalWIActivity.clientVersion,
                        LocalWIActivity.clientType,
                        null,
                        ClientConfig.wiSettings);
            }
        }
        
        // Every path through this branch ends with destroyProgressDialog, after any result code
        // has been handed on.
        if ((ret == null) || (ret.getResultCode() != 0))
        {
            if (ret != null)
            {
                int errCode = ret.getResultCode();
                // Code -10 closes the dialog without reporting an error. Code 410102 is handled as
                // 410101.
                if (-10 != errCode)
                {
                    if (410102 == errCode)
                    {
                        errCode = 410101;
                    }
                    
                    activity.mHandleErrorCode.handleErrorCode(errCode);
                }
            }
            activity.destroyProgressDialog();
            return;
        }
        
        // Only a result code of 0 reaches the connection start.
        activity.startConnect(ret, activity.curapp);
    }
}
