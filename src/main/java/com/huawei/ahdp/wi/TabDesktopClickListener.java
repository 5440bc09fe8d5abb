/*
 * Click handler for the desktop tab image. It selects tab index 0 when there are VMs, then shows
 * the desktop image as selected and the other two images as plain.
 */
package com.huawei.ahdp.wi;

import android.view.View;
import android.widget.ImageView;

import com.huawei.ahdp.R;

class TabDesktopClickListener implements View.OnClickListener
{
    final LocalWIActivity activity;
    final ImageView mydeskIm;
    final ImageView myappIm;
    final ImageView allappIm;
    
    TabDesktopClickListener(LocalWIActivity activity, ImageView mydeskIm, ImageView myappIm, ImageView allappIm)
    {
        this.activity = activity;
        this.mydeskIm = mydeskIm;
        this.myappIm = myappIm;
        this.allappIm = allappIm;
    }
    
    public void onClick(View arg0)
    {
        // Both branches choose index 0, so any non-zero vmcount selects it. With vmcount 0 the
        // current tab stays and only the images change.
        if ((activity.vmcount != 0) && (activity.appcount != 0))
        {
            activity.mTabHost.setCurrentTab(0);
        }
        else if (activity.vmcount != 0)
        {
            activity.mTabHost.setCurrentTab(0);
        }
        
        mydeskIm.setImageResource(R.drawable.tab_desktop_select);
        myappIm.setImageResource(R.drawable.tab_myapp);
        allappIm.setImageResource(R.drawable.tab_allapp);
    }
}
