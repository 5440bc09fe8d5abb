/*
 * Dialog button handler that returns RESULT_OK with the activity's Id under the extra LOCALWI_ID,
 * then dismisses the dialog and finishes the activity.
 */
package com.huawei.ahdp.wi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class ReturnResultListener implements DialogInterface.OnClickListener
{
    final LocalWIActivity activity;
    
    ReturnResultListener(LocalWIActivity activity)
    {
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int which)
    {
        Intent mIntent = new Intent();
        mIntent.putExtra("LOCALWI_ID", activity.Id);
        activity.setResult(Activity.RESULT_OK, mIntent);
        
        dialog.dismiss();
        activity.finish();
    }
}
