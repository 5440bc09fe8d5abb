/*
 * Reads screen and navigation-bar facts for one Activity and switches its window to full screen.
 * hasNavigationBar combines a framework resource with a system property read through reflection.
 * hideStatusOrNavigationBar uses it to choose immersive flags and installs a listener that hides
 * the navigation bar again when the status bar reappears. That listener stamps
 * lastVisibilityChangeTime, which callers read and reset through the getter and
 * resetVisibilityChangeTime. The size methods differ: getScreenHeight and getScreenWidth use
 * getMetrics, while getRealScreenHeight and getNotchAwareScreenWidth use real metrics covering the
 * whole display.
 */
package com.huawei.ahdp.utils.fullscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.huawei.ahdp.utils.PcModeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FullScreenUtils {
    /**
     * Source of every resource, window and display query; it must not be null.
     */
    private Activity activity;

    /**
     * Milliseconds since the epoch of the last system UI visibility change; 0 means none since
     * construction or the last reset.
     */
    private long lastVisibilityChangeTime = 0;

    public FullScreenUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts from the framework boolean resource, then lets the "qemu.hw.mainkeys" property
     * override it: "1" gives false, "0" gives true, and any other value, or a reflection failure,
     * keeps the resource's answer.
     */
    public boolean hasNavigationBar() {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");

        boolean hasNavigationBar = false;
        // getIdentifier returns 0 when the resource does not exist, which leaves the default
        // false.
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // SystemProperties.get is static, so the receiver passed to invoke is ignored.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");

            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasNavigationBar;
    }

    /**
     * Gets the physical display height via reflective getRealMetrics, including system bars;
     * returns 0 if the reflective call fails.
     */
    public int getRealScreenHeight() {
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int realScreenHeight = 0;
        try {
            @SuppressWarnings("rawtypes")
            Class displayClass = Class.forName("android.view.Display");
            @SuppressWarnings({"unchecked"})
            Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            realScreenHeight = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return realScreenHeight;
    }

    /**
     * Starts from the real display width; in pad PC or PC mode it returns that width unchanged. On
     * API 26+ it subtracts the second element of the array from the vendor getNotchSize, so width
     * 2340 with ret[1] = 80 gives 2260. If the class, method or element is unavailable, the
     * exception is swallowed and the full width is returned.
     */
    public int getNotchAwareScreenWidth() {
        int androidVersion = Build.VERSION.SDK_INT;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        if (PcModeUtils.isInPadPCMode() || PcModeUtils.isInPCMode(activity)) {
            return metrics.widthPixels;
        }
        if (androidVersion >= 26) {
            try {
                ClassLoader classLoader = activity.getClassLoader();
                Class<?> classType = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method method = classType.getMethod("getNotchSize");
                int[] ret = (int[]) method.invoke(classType);
                return metrics.widthPixels - ret[1];
            } catch (Exception e) {
                // Notch size unavailable: fall back to the full width
            }
        }
        return metrics.widthPixels;
    }

    public long getLastVisibilityChangeTime() {
        return lastVisibilityChangeTime;
    }

    public int getScreenHeight() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics reports the area available to the app, which can exclude system decorations,
        // so this height can be smaller than getRealScreenHeight.
        wm.getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        return height;
    }

    public int getScreenWidth() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        return width;
    }

    /**
     * True while the window hides the status bar (hideStatusOrNavigationBar sets it).
     */
    public boolean isFullScreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public void resetVisibilityChangeTime() {
        // Zero restores the "no change recorded" state that getLastVisibilityChangeTime reports.
        lastVisibilityChangeTime = 0;
    }

    @Keep
    public void hideStatusOrNavigationBar() {
        // Passing FLAG_FULLSCREEN as both value and mask changes only that bit, which hides the
        // status bar and makes isFullScreen return true.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = activity.getWindow().getDecorView();
        if (hasNavigationBar()) {
            Log.i("FullScreenUtils", "hideNavigationBar: with navigation bar");
            // With sticky immersive mode, a swipe shows the bars only for a while and they hide
            // again without app action.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // Replaces any listener set earlier on the decor view; the timestamp is recorded on every
        // change, whether or not the bars are hidden again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                lastVisibilityChangeTime = System.currentTimeMillis();
                // A cleared SYSTEM_UI_FLAG_FULLSCREEN bit means the bars are visible again, so the
                // navigation-bar flags are reapplied, but only on devices that report a navigation
                // bar.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != View.SYSTEM_UI_FLAG_FULLSCREEN) {
                    if (hasNavigationBar()) {
                        Log.i("FullScreenUtils", "onSystemUiVisibilityChange, hide navigition bar and status bar");
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.P)
    public void setShortEdgesCutoutMode() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        try {
            Field layoutInDisplayCutoutMode = lp.getClass().getDeclaredField("layoutInDisplayCutoutMode");
            Field ShortEdgesField = lp.getClass().getDeclaredField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
            layoutInDisplayCutoutMode.setAccessible(true);
            // getInt on the static constant ignores the lp argument.
            layoutInDisplayCutoutMode.set(lp, ShortEdgesField.getInt(lp));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Changes to the copied LayoutParams take effect only once they are set back on the
        // window.
        activity.getWindow().setAttributes(lp);
    }
}
