package com.huawei.ahdp.wi;

import android.view.View;
import android.widget.ImageView;

import com.huawei.ahdp.R;

/**
 * Click handler for the my-apps tab image. It picks a tab index from the VM and app counts, then
 * shows the my-apps image as selected and the other two images as plain.
 */
class TabMyAppClickListener implements View.OnClickListener
{
    final LocalWIActivity activity;
    final ImageView mydeskIm;
    final ImageView myappIm;
    final ImageView allappIm;
    
    TabMyAppClickListener(LocalWIActivity activity, ImageView mydeskIm, ImageView myappIm, ImageView allappIm)
    {
        this.activity = activity;
        this.mydeskIm = mydeskIm;
        this.myappIm = myappIm;
        this.allappIm = allappIm;
    }
    
    public void onClick(View arg0)
    {
        // With VMs and apps the index is 1, and with no VMs it is 0. With VMs but no apps the tab
        // does not change, though the images still do.
        if ((activity.vmcount != 0) && (activity.appcount != 0))
        {
            activity.mTabHost.setCurrentTab(1);
        }
        else if (activity.vmcount == 0)
        {
            activity.mTabHost.setCurrentTab(0);
        }
        
        mydeskIm.setImageResource(R.drawable.tab_desktop);
        myappIm.setImageResource(R.drawable.tab_myapp_select);
        allappIm.setImageResource(R.drawable.tab_allapp);
    }
}
