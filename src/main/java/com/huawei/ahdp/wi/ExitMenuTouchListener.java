/*
 * Touch handler for the exit menu image. Pressing turns its background white. Releasing turns it
 * black, sets the activity result to canceled and asks the activity to confirm the disconnect.
 */
package com.huawei.ahdp.wi;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

class ExitMenuTouchListener implements View.OnTouchListener
{
    final LocalWIActivity activity;
    final ImageView userMenuExit;
    
    ExitMenuTouchListener(LocalWIActivity activity, ImageView userMenuExit)
    {
        this.activity = activity;
        this.userMenuExit = userMenuExit;
    }

    public boolean onTouch(View arg0, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            userMenuExit.setBackgroundColor(Color.WHITE);
        }
        
        if (MotionEvent.ACTION_UP == event.getAction())
        {
            userMenuExit.setBackgroundColor(Color.BLACK);
            activity.setResult(Activity.RESULT_CANCELED);
            activity.confirmDisconnect();
        }
        
        // Returning true consumes every touch event, so the view's own click handling does not
        // run.
        return true;
    }
}
