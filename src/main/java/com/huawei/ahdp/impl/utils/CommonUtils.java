package com.huawei.ahdp.impl.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;

/**
 * Provide some common functional implementation.
 */
public class CommonUtils {
    private CommonUtils() {
    }

    /**
     * Height of the activity's decor view, falling back to the visible display frame
     * when the decor view has no height yet.
     *
     * @param activity activity
     * @return get the displayed resolution
     */
    public static float getVisibleHeight(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        float height =  activity.getWindow().getDecorView().getHeight();
        // Before the first layout pass the decor view reports a height of 0, so the visible
        // display frame is used until layout has run.
        if(height == 0)
        {
            height = rect.height();
        }
        return height;
    }

    /**
     * Width of the activity's decor view, falling back to the visible display frame
     * when the decor view has no width yet.
     *
     * @param activity activity
     * @return get the displayed resolution
     */
    public static float getVisibleWidth(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        float width = activity.getWindow().getDecorView().getWidth();
        // Same fallback as getVisibleHeight: a width of 0 means the decor view has not been laid
        // out yet.
        if(width == 0)
        {
            width = rect.width();
        }
        return width;
    }

    /**
     * To check the user using style according to the android version and session's agentVersion
     */
    public static boolean isUsingOldStyle(String agentVersion)
    {
        String currentSdkVersion = Build.VERSION.RELEASE;
        boolean bIsOldStyle = false;
        try {
            int androidVersion = VersionUtils.compareVersion(currentSdkVersion,"6.0");
            // Old style only when the agent is newer than 1.8.00006 and the Android release is
            // below 6.0. Any exception from the version comparison leaves the result false.
            if(VersionUtils.compareVersion(agentVersion,"1.8.00006") > 0)  //agent version is new
            {

                if(androidVersion < 0)  //old android
                {
                    bIsOldStyle = true;
                }
            }
        }catch (Exception ex){
            Log.e("CommonUtils", ex.toString());
        }
        return bIsOldStyle;
    }

    public static void setPadSettingDialogSize(Activity activity){
        FullScreenUtils fullScreenUtils = new FullScreenUtils(activity);
        int screenHeight = fullScreenUtils.getScreenHeight();
        int screenWidth = fullScreenUtils.getScreenWidth();
        // The dialog takes a fixed share of the screen. For example, 1920x1200 gives 1920*0.703125
        // = 1350 wide and 1200*0.60546875 = 726.56, cast to 726 high.
        double dialogWidth = screenWidth * 0.703125;
        double dialogHeight = screenHeight * 0.60546875;
        View view = activity.getWindow().getDecorView();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = (int) dialogWidth;
        lp.height = (int) dialogHeight;
        // Changing lp alone does not resize the window; the window manager must re-apply it to the
        // decor view.
        activity.getWindowManager().updateViewLayout(view, lp);
    }
}
