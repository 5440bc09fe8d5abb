/*
 * Dialog button handler that only dismisses the dialog; onClick never uses the stored activity.
 */
package com.huawei.ahdp.wi;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener
{
    final LocalWIActivity activity;
    
    DismissListener(LocalWIActivity activity)
    {
        this.activity = activity;
    }
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
