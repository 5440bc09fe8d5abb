/*
 * Asks the server in the background to reboot the current desktop VM, passing bForce as the force
 * flag. It then closes the progress dialog with destroyProgressDialogSyn, whatever the reboot call
 * returned.
 */
package com.huawei.ahdp.wi;

import com.huawei.ahdp.utils.ClientConfig;

class RebootVmTask implements Runnable
{
    final LocalWIActivity activity;
    final boolean bForce;
    
    RebootVmTask(LocalWIActivity activity, boolean bForce)
    {
        this.activity = activity;
        this.bForce = bForce;
    }
    
    public void run()
    {
        WIInterface.rebootVM(activity.ServerUrl,
                activity.UserNameInput,
                activity.Domain,
                activity.curdesk,
                bForce,
                activity.context,
                ClientConfig.wiSettings);
        
        activity.destroyProgressDialogSyn();
    }
}
