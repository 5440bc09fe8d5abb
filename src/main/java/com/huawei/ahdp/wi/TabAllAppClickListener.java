/*
 * Click handler for the all-apps tab image. It picks a tab index from the VM and app counts, then
 * shows the all-apps image as selected and the other two images as plain.
 */
package com.huawei.ahdp.wi;

import android.view.View;
import android.widget.ImageView;

import com.huawei.ahdp.R;

class TabAllAppClickListener implements View.OnClickListener
{
    final LocalWIActivity activity;
    final ImageView mydeskIm;
    final ImageView myappIm;
    final ImageView allappIm;
    
    TabAllAppClickListener(LocalWIActivity activity, ImageView mydeskIm, ImageView myappIm, ImageView allappIm)
    {
        this.activity = activity;
        this.mydeskIm = mydeskIm;
        this.myappIm = myappIm;
        this.allappIm = allappIm;
    }

    public void onClick(View arg0)
    {
        // With VMs and apps the index is 2, and with no VMs it is 1. With VMs but no apps the
        // current tab is not changed, though the images still switch.
        if ((activity.vmcount != 0) && (activity.appcount != 0))
        {
            activity.mTabHost.setCurrentTab(2);
        }
        else if (activity.vmcount == 0)
        {
            activity.mTabHost.setCurrentTab(1);
        }
        
        mydeskIm.setImageResource(R.drawable.tab_desktop);
        myappIm.setImageResource(R.drawable.tab_myapp);
        allappIm.setImageResource(R.drawable.tab_allapp_select);
    }
}
