/*
 * Performs the first app logon in the background. It reads the stored token, calls
 * WIInterface.appLogon, and on the two codes noted below renews the token and retries once.
 * Failures post message 11 to the UI handler and report the error through mHandleErrorCode.
 * Success swaps the logon progress dialog for the display progress before starting the connection.
 */
package com.huawei.ahdp.wi;

import android.os.Message;

import com.huawei.ahdp.R;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.ClientConfig;

class LogonTask implements Runnable
{
    final LocalWIActivity activity;
    
    LogonTask(LocalWIActivity activity)
    {
        this.activity = activity;
    }
    
    public void run()
    {
        // The token is read by user name from the activity's context; it is read again after
        // renewal so the retry uses the new one.
        String token = LibHDP.getToken(activity.context, activity.UserNameInput);
        AppLogonRsp ret;
        
        // Emergency mode passes "ok" instead of null as the twelfth argument; every other argument
        // is the same.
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
        
        // A null first response posts message 11 and shows the generic connect error instead of a
        // result-code message.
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
            // If renewal fails, the activity is finished and no second logon is tried.
            if (!activity.reGetToken(activity.ServerUrl, activity.UserNameInput, token, activity.context, ClientConfig.wiSettings))
            {
                activity.finish();
                return;
            }
            
            token = LibHDP.getToken(activity.context, activity.UserNameInput);
            
            // The retry with the renewed token happens only once; a second renewal code is treated
            // as an ordinary failure below.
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
        
        // ret is null here only when the retry returned null; that case posts message 11 with no
        // error text.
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
                // Code -10 posts message 11 without an error report. Code 410102 is passed on as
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
            
            return;
        }
        
        // The order on success is: close the logon progress dialog, show the display progress,
        // then start the connection. Failure paths do not call destroyProgressDialog here.
        activity.destroyProgressDialog();
        activity.showDisplayProgress();
        activity.startConnect(ret, activity.curapp);
    }
}
