/*
 * Fetches the VM list again in the background, renews the token once when the server rejects it,
 * stores the VMs on activity.vminfos and posts message 21. Renewal reads the saved password for
 * activity.Id from the local server-list database.
 */
package com.huawei.ahdp.wi;

import android.database.Cursor;
import android.os.Message;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.ClientConfig;

class RefreshVmListTask implements Runnable
{
    final LocalWIActivity activity;
    
    RefreshVmListTask(LocalWIActivity activity)
    {
        this.activity = activity;
    }

    
    public void run()
    {
        
        GetVMListRsp rsp = WIInterface.getVmList(activity.ServerUrl, activity.context);
        if (rsp != null)
        {
            // By operator precedence, 410202 triggers renewal on its own, while 410409 does so
            // only when activity.isPassRight is 0.
            if (((activity.isPassRight == 0)
                && (rsp.getResultCode() == 410409)) || (rsp.getResultCode() == 410202))
            {
                // Each renewal opens a new adapter and stores it on the activity; this task closes
                // it only when no row is found.
                activity.m_DataBaseAdapter = new ServerListAdapter(activity.context);
                activity.m_DataBaseAdapter.open();
                
                Cursor c = activity.m_DataBaseAdapter.fetchDataById(activity.Id);
                
                if ((c != null) && (c.moveToFirst()))
                {
                    // The saved password comes from the userpassword column of the first row
                    // matching activity.Id.
                    String wiPassword = c.getString(c.getColumnIndex("userpassword"));
                    // Renewal uses the address and user held by LibHDP, not activity.ServerUrl and
                    // UserNameInput.
                    if (!activity.reGetToken(LibHDP.getWiAddress(),
                            LibHDP.getUser(),
                            wiPassword,
                            activity.context,
                            ClientConfig.wiSettings))
                    {
                        activity.finish();
                        return;
                    }
                    
                    rsp = WIInterface.getVmList(activity.ServerUrl, activity.context);
                }
                else
                {
                    activity.m_DataBaseAdapter.close();
                    return;
                }
            }
            
            // rsp is either the first response or, after renewal, the second one, which may be
            // null.
            if (rsp != null)
            {
                activity.vminfos = rsp.getVms();
                
                if (activity.vminfos != null)
                {
                    Message msg = new Message();
                    msg.what = 21;
                    if (null != LocalWIActivity.m_uiHandler)
                    {
                        LocalWIActivity.m_uiHandler.sendMessage(msg);
                    }
                }
            }
        }
    }
}
