/*
 * Decides how a keyboard view is sized and placed, based on whether the device counts as
 * large-screen or is in PC mode. Screen size comes from the real display metrics, while PC mode is
 * asked of a Huawei system class through reflection. Any caught reflection failure counts as not
 * being in PC mode.
 */
package com.huawei.ahdp.virtualkeyboard.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertKeyboardView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KeyboardUtils {
    /**
     * Values in dp; getLayoutByScreen passes both through DisplayUtil.dip2px before use.
     */
    public static final int LARGE_SCREEN_KEYBOARD_HEIGHT = 400;
    public static final int LARGE_SCREEN_KEYBOARD_WIDTH = 820;
    public static final String TAG = "KeyboardUtils";

    /**
     * Returns bottom-anchored parameters. A null context keeps the initial -1 by -1, which is
     * MATCH_PARENT in both directions.
     */
    public static FrameLayout.LayoutParams getLayoutByScreen(Context context, View keyboard) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1, Gravity.BOTTOM);
        if (context == null) {
            return layoutParams;
        }

        if (isPadOrPcMode(context) && (keyboard instanceof QwertKeyboardView)) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Width is capped at the screen width: if dip2px gives 1640 px for 820 dp on a 1600 px
            // wide screen, the keyboard gets 1600 px.
            layoutParams.width = Math.min(DisplayUtil.getScreenWith(context),
                    DisplayUtil.dip2px(context, LARGE_SCREEN_KEYBOARD_WIDTH));
            layoutParams.height = DisplayUtil.dip2px(context, LARGE_SCREEN_KEYBOARD_HEIGHT);
        } else {
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return layoutParams;
    }

    // Queries the Huawei system class via reflection: PC cast mode on an external display.
    public static boolean isInPCMode(Context context) {
        // The context must be an Activity, because its window manager supplies the current display
        // id. Both methods are static, so the Class object passed to invoke is ignored as a
        // receiver. Each caught exception leaves the result false.
        Boolean isPCMode = false;
        try {
            Class clazz = Class.forName("android.util.HwPCUtils");
            Boolean isCastMode = (Boolean) clazz.getMethod("isPcCastMode").invoke(clazz);
            Method idMethod = clazz.getMethod("isValidExtDisplayId", int.class);
            int currentDisplayId = ((Activity) context).getWindowManager().getDefaultDisplay().getDisplayId();
            Boolean isExtDisplayId = (Boolean) idMethod.invoke(clazz, new Integer(currentDisplayId));
            isPCMode = isCastMode && isExtDisplayId;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "fail to isInPadPcMode ClassNotFoundException.");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "fail to isInPadPcMode NoSuchMethodException.");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "fail to isInPadPcMode IllegalAccessException.");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "fail to isInPadPcMode InvocationTargetException.");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "fail to isInPadPcMode IllegalArgumentException.");
        }
        return isPCMode;
    }

    public static boolean isPadOrPcMode(Context context) {
        if (context == null) {
            return false;
        }

        // "window" is the Context.WINDOW_SERVICE name; getRealMetrics reports the full display
        // size, including system bars.
        WindowManager wm = (WindowManager) context.getSystemService("window");
        Display display =  wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);

        // Screen diagonal in inches; 8 inches or more counts as a pad.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double currentScreenSizeInch = Math.sqrt(x + y);
        Log.i(TAG, "Current device size is : " + currentScreenSizeInch);

        // isInPCMode runs only when the diagonal is below 8 inches, because || short-circuits.
        return currentScreenSizeInch >= 8 || isInPCMode(context);
    }
}
