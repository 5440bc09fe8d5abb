/*
 * Asks the server in the background to stop the current desktop VM, passing bForce as the force
 * flag. It then closes the progress dialog with destroyProgressDialogSyn, whatever the stop call
 * returned.
 */
package com.huawei.ahdp.wi;

import com.huawei.ahdp.utils.ClientConfig;

class StopVmTask implements Runnable
{
    final LocalWIActivity activity;
    final boolean bForce;
    
    StopVmTask(LocalWIActivity activity, boolean bForce)
    {
        this.activity = activity;
        this.bForce = bForce;
    }
    
    public void run()
    {
        WIInterface.stopUserVM(activity.ServerUrl,
                activity.UserNameInput,
                activity.Domain,
                activity.curdesk,
                bForce,
                ClientConfig.wiSettings);
        
        activity.destroyProgressDialogSyn();
    }
}
