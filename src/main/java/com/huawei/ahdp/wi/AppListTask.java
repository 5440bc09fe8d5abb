/*
 * Runs in the background to store the app list from an already fetched VM-list response on the
 * activity, fetch icons for those apps, and attach a bitmap to each app. It reports progress to
 * the static LocalWIActivity.m_uiHandler. A successful response sets activity.appList and posts
 * message 5. Icons are then requested for whatever activity.appList holds, so a failed or null
 * response still uses the list already held by the activity. Each message is posted only while the
 * handler is non-null; otherwise the work still runs but nothing is posted.
 */
package com.huawei.ahdp.wi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.huawei.ahdp.R;
import com.huawei.ahdp.service.LibHDP;

import java.util.List;

class AppListTask implements Runnable
{
    final LocalWIActivity activity;
    /**
     * Response passed in by the caller; it may be null, which skips storing the app list and
     * message 5.
     */
    final GetVMListRsp rsp;
    
    AppListTask(LocalWIActivity activity, GetVMListRsp rsp)
    {
        this.activity = activity;
        this.rsp = rsp;
    }

    public void run()
    {
        // Only result code 0 replaces the app list and posts message 5.
        if ((rsp != null) && (rsp.getResultCode() == 0))
        {
            activity.appList = rsp.getAppInfos();
            // A successful response without app infos ends the task before any icon request is
            // made.
            if (activity.appList == null)
            {
                return;
            }
            
            Message msg = new Message();
            msg.what = 5;
            if (null != LocalWIActivity.m_uiHandler)
            {
                LocalWIActivity.m_uiHandler.sendMessage(msg);
            }
        }
        
        // One request fetches icons for the whole list, using the server address and context held
        // by the activity.
        GetAppIconRsp iconData = WIInterface.getAppIcon(activity.ServerUrl,
                activity.appList,
                activity.context);
        
        if ((iconData != null) && (iconData.getIconInfos() != null))
        {
            List<IconInfoModel> tmpIconList = iconData.getIconInfos();
            
            // Matches each returned icon to apps by app ID. An ID matching several apps sets the
            // icon on each of them, and an icon whose ID matches no app is dropped.
            for (IconInfoModel tmpiconinfo : tmpIconList)
            {
                String tempIcon = tmpiconinfo.getIcon();
                String tempAppId = tmpiconinfo.getAppId();
                // j counts the loop position, so appList.get(j) is the same element as myItem.
                int j = 0;
                
                for (AppModel myItem : activity.appList)
                {
                    if (myItem.getAppId().equals(tempAppId))
                    {
                        // Type 1 apps, and apps whose icon string is null, get the bundled desktop
                        // drawable instead of a decoded server icon.
                        if (1 == activity.appList.get(j).getAppType()
                            || null == tempIcon)
                        {
                            myItem.setIcon(BitmapFactory.decodeResource(activity.getResources(),
                                    R.drawable.tab_desktop));
                        }
                        else
                        {
                            myItem.setIcon(LibHDP.StringToBitMap(tempIcon));
                        }
                        
                    }
                    j++;
                }
            }
            
            int favorite = 0;
            
            int mAppItemNum = 0;
            boolean isInvalidFav = true;
            // Second pass over the list: it forces the desktop icon on every type 1 app, including
            // apps the server sent no icon for, and reports each favorite by its position.
            for (AppModel myItem : activity.appList)
            {
                if (myItem.getAppType() == 1)
                {
                    Bitmap icon = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.tab_desktop);
                    activity.appList.get(mAppItemNum).setIcon(icon);
                }
                
                if ((null != activity.appList.get(mAppItemNum))
                    && (activity.appList.get(mAppItemNum).getFavoriteFlag() == 1))
                {
                    // For a favorite at index 3, message 7 carries arg1 = 3 and arg2 = 3, because
                    // favorite is set to the same index.
                    favorite = mAppItemNum;
                    Message msg = new Message();
                    msg.what = 7;
                    msg.arg1 = mAppItemNum;
                    msg.arg2 = favorite;
                    
                    if (null != LocalWIActivity.m_uiHandler)
                    {
                        LocalWIActivity.m_uiHandler.sendMessage(msg);
                    }
                    isInvalidFav = false;
                }
                mAppItemNum++;
            }
            
            // Message 16 is posted only when no app in the list has favorite flag 1.
            if(isInvalidFav)
            {
                Message msg = new Message();
                msg.what = 16;
                if (null != LocalWIActivity.m_uiHandler)
                {
                    LocalWIActivity.m_uiHandler.sendMessage(msg);
                }
            }
            
            // Message 6 is sent last, after every message 7 and any message 16 from this pass.
            Message msg = new Message();
            msg.what = 6;
            
            if (null != LocalWIActivity.m_uiHandler)
            {
                LocalWIActivity.m_uiHandler.sendMessage(msg);
            }
            
        }
        else
        {
            // Without icon data, every app gets the desktop drawable and favorites are still
            // reported with message 7. Messages 16 and 6 are not posted on this path.
            int mAppItemNum = 0;
            for (@SuppressWarnings("unused")
            AppModel myItem : activity.appList)
            {
                Bitmap icon = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.tab_desktop);
                activity.appList.get(mAppItemNum).setIcon(icon);
                
                if ((null != activity.appList.get(mAppItemNum))
                    && (activity.appList.get(mAppItemNum).getFavoriteFlag() == 1))
                {
                    int favorite = mAppItemNum;
                    Message msg = new Message();
                    msg.what = 7;
                    msg.arg1 = mAppItemNum;
                    msg.arg2 = favorite;
                    
                    if (null != LocalWIActivity.m_uiHandler)
                    {
                        LocalWIActivity.m_uiHandler.sendMessage(msg);
                    }
                }
                mAppItemNum++;
            }
        }
    }
}
