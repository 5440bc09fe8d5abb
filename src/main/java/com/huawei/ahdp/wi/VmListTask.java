/*
 * Fetches the VM list in the background, stores it on activity.vminfos and posts message 9 to the
 * UI handler. A null response leaves vminfos as it was, and a null VM list sets it to null.
 * Neither case posts a message, and no token renewal is tried.
 */
package com.huawei.ahdp.wi;

import android.os.Message;

class VmListTask implements Runnable
{
    final LocalWIActivity activity;
    
    VmListTask(LocalWIActivity activity)
    {
        this.activity = activity;
    }
    
    public void run()
    {
        GetVMListRsp rsp = WIInterface.getVmList(activity.ServerUrl, activity.context);
        
        if (rsp != null)
        {
            activity.vminfos = rsp.getVms();
            
            if (activity.vminfos != null)
            {
                Message msg = new Message();
                
                msg.what = 9;
                
                if (null != LocalWIActivity.m_uiHandler)
                {
                    LocalWIActivity.m_uiHandler.sendMessage(msg);
                }
            }
            
        }
        
    }
}
