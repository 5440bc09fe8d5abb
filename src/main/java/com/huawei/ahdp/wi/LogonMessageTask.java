/*
 * Logs the user on to the selected app in the background. It reads the stored token, calls
 * WIInterface.appLogon, and renews the token and retries once on the two codes noted below. On
 * success it hands the response to activity.startConnect. Failures post message 11 to the UI
 * handler and report the error through mHandleErrorCode. Unlike LogonTask, success starts the
 * connection without touching the progress dialogs.
 */
package com.huawei.ahdp.wi;

import android.os.Message;

import com.huawei.ahdp.R;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.ClientConfig;

class LogonMessageTask implements Runnable
{
    final LocalWIActivity activity;
    
    LogonMessageTask(LocalWIActivity activity)
    {
        this.activity = activity;
    }
    
    public void run()
    {
        // The token is looked up by user name in the activity's context; it is read again after
        // reGetToken so the retry uses the renewed value.
        String token = LibHDP.getToken(activity.context, activity.UserNameInput);
        AppLogonRsp ret = null;
        
        // Emergency mode differs only in passing "ok" instead of null as the twelfth argument;
        // every other argument is the same.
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
        
        // A null first response is reported as the generic connect error string, not through a
        // result code.
        if (ret == null)
        {
            Message msg = new Message();
            
            msg.what = 11;
            if (LocalWIActivity.m_uiHandler != null)
            {
                LocalWIActivity.m_uiHandler.sendMessage(msg);
            }
            
            activity.mHandleErrorCode.showErrorMessage(activity.getString(R.string.connect_wi_error));
            return;
        }
        
        // 410409 and 410202: the token must be fetched again before retrying
        if ((ret.getResultCode() == 410409)
            || (ret.getResultCode() == 410202))
        {
            // If renewing the token fails, the activity is finished and no second logon is tried.
            if (!activity.reGetToken(activity.ServerUrl, activity.UserNameInput, token, activity.context, ClientConfig.wiSettings))
            {
                activity.finish();
                return;
            }
            
            token = LibHDP.getToken(activity.context, activity.UserNameInput);
            
            // The retry repeats the first call with the new token, once only; a second renewal
            // code falls through to the error branch below.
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
        
        // ret is null here only when the retry returned null; that case posts message 11 but shows
        // no error text.
        if ((ret == null) || (ret.getResultCode() != 0))
        {
            Message msg = new Message();
            
            msg.what = 11;
            if (LocalWIActivity.m_uiHandler != null)
            {
                LocalWIActivity.m_uiHandler.sendMessage(msg);
            }
            
            if (null != ret)
            {
                int errCode = ret.getResultCode();
                // Code -10 posts message 11 but reports no error. Code 410102 is passed on as
                // 410101, so both codes get the same handling in mHandleErrorCode.
                if (-10 != errCode)
                {
                    if (410102 == errCode)
                    {
                        errCode = 410101;
                    }
                    
                    activity.mHandleErrorCode.handleErrorCode(errCode);
                }
            }
            
            return;
        }
        
        // Only a result code of 0 reaches this call.
        activity.startConnect(ret, activity.curapp);
    }
}
