package com.huawei.ahdp.control;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.utils.ModelUtils;
import com.huawei.ahdp.utils.PcModeUtils;

/**
 * Screen size, density conversion and session resolution helpers shared by the session window,
 * the control center and the virtual keyboard plug-in.
 */
public class DisplayUtil {
    private DisplayUtil() {
    }

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel; at density 2.75,
        // 10 dp gives 27.5 + 0.5, so 28 px.
        return (int) (dipValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // At density 2.75, 100 px gives 36.36 + 0.5, which truncates to 36 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Size of the area the app window may use (without system bars).
     */
    public static int getScreenWith(Context context) {
        return getMetrics(context, false).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getMetrics(context, false).heightPixels;
    }

    /**
     * Physical size of the display, system bars included.
     */
    public static int getScreenRealWidth(Context context) {
        return getMetrics(context, true).widthPixels;
    }

    public static int getScreenRealHeight(Context context) {
        return getMetrics(context, true).heightPixels;
    }

    private static DisplayMetrics getMetrics(Context context, boolean real) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager, both the usable and the real sizes come from the resources'
        // metrics.
        if (wm == null) {
            return context.getResources().getDisplayMetrics();
        }
        if (real) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return dm;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // An id of 0 means the platform has no such dimension, and the height is then reported as
        // 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Margin in dp kept free along the rounded edges of a circle-screen device: the notch height
     * on notch screens, otherwise the status bar height.
     */
    public static int calCircleMargin(Context context) {
        int px = ModelUtils.isNotchScreen(context) ? ModelUtils.getNotchHeight(context) : getStatusBarHeight(context);
        return px2dip(context, px);
    }

    /**
     * Turns off the framework's default focus highlight (API 26+), which would otherwise frame the
     * focused session view.
     */
    public static void setViewDefaultFocusHighlight(View view) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    /**
     * Display settings for the remote session: the screen size passed in, changed by the user's
     * resolution setting (PC mode keeps its own). Fit screen keeps the size; 1080 and 720 scale it
     * so the short side has that many pixels; optimize for high resolution only scales down
     * screens whose short side is above 1080. A density of 0 takes the screen's dpi.
     */
    public static HdpNatives.DisplaySettings getRealResolutionInfo(Context context, int width, int height, int density) {
        int type = PcModeUtils.isInPCMode(context)
                ? HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE)
                : HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE);
        // Scaling by the short side keeps the aspect ratio and gives the same result in either
        // orientation.
        int shortSide = Math.min(width, height);
        int target = shortSide;
        switch (type) {
            case HDPSettings.ScreenResolutionConfigs.FIX_VALUE_1080:
                target = 1080;
                break;
            case HDPSettings.ScreenResolutionConfigs.FIX_VALUE_720:
                target = 720;
                break;
            case HDPSettings.ScreenResolutionConfigs.OPTIMIZE_FOR_HIGH_RESOLUTION:
                // A short side of 720 stays 720, while 1440 becomes 1080.
                target = Math.min(shortSide, 1080);
                break;
            default:
                break;
        }
        HdpNatives.DisplaySettings ds = new HdpNatives.DisplaySettings();
        // Example: 2560x1600 with a target of 1080 gives 2560 * 1080 / 1600 = 1728 by 1080. A
        // short side of 0 keeps the given size and avoids dividing by zero.
        if (shortSide > 0 && target != shortSide) {
            ds.setWidth(Math.round((float) width * target / shortSide));
            ds.setHeight(Math.round((float) height * target / shortSide));
        } else {
            ds.setWidth(width);
            ds.setHeight(height);
        }
        ds.setDensity(density != 0 ? density : context.getResources().getDisplayMetrics().densityDpi);
        return ds;
    }
}
