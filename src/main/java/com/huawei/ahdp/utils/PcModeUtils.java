/*
 * Answers questions about the device's screen size and display mode. Size checks either read the
 * size bits of the configuration's screenLayout or compute the physical diagonal from the real
 * display metrics. Mode checks call platform methods by reflection: Display.getType and static
 * methods of android.util.HwPCUtils. Every method is static and keeps no state. Each reflective
 * check logs the failures it catches and falls back to -1 or false, so a device without those
 * methods reads as not being in that mode.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PcModeUtils {

    public static final int PAD_HOME = 0x101;

    public static final int PAD_BACK = 0x301;

    /**
     * if device screen size is large or bigger
     * @return true is a tablet device
     */
    public static boolean isTabletDevice(Context context) {
        // Masks screenLayout down to its size bucket and accepts LARGE and every larger bucket, so
        // XLARGE screens also count as tablets.
        boolean tablteDevice = (context.getResources().getConfiguration()
                .screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        return tablteDevice;
    }

    /**
     * if device is in folder screen expand status
     * @return true is in folder screen expand status
     */
    public static boolean isFolderScreenExpandStatus(Context context) {
        // Keeps the low four bits of screenLayout and needs them to equal exactly 3. This is an
        // equality test, unlike the lower bound in isTabletDevice, so any other value gives false.
        return (context.getResources().getConfiguration().screenLayout & 0xf) == 3;
    }

    /**
     * 获取当前的显示类型<br>
     *
     * @param context Context
     * @return 显示类型，未获得时返回-1<br>
     * @sic 获取显示类型
     */
    public static int getDisplayType(Context context) {
        // Stays -1 when the lookup or the call fails, so a caller comparing against a concrete
        // type, such as isInWifiProjectionMode with 3, never matches on failure.
        int display_type = -1;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        try {
            // getType is found by name and invoked on the default display, and its Integer result
            // is unboxed. Any exception from the lookup, the call or the cast is caught below.
            Class<?> cls = Class.forName("android.view.Display");
            Method method = cls.getMethod("getType");
            display_type = (Integer)method.invoke(display);
            Log.i("PcModeUtil", "displayType=" + display_type);
        } catch (Exception e) {
            Log.e("PcModeUtil", "Exception: " + e);
        }
        return display_type;
    }

    /**
     * @param context Context
     * @return 是否是无线投屏
     */
    public static boolean isInWifiProjectionMode(Context context) {
        // 获取投屏类型，默认是-1，查询到Type=3时则为无线投屏
        int DisplayType = getDisplayType(context);
        if (DisplayType == 0x3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否是华为PCSDK提供的PC模式
     *
     * @param context 上下文context<br>
     * @return 不是PC模式返回false，是PC模式返回true或者PC模式不确定返回false<br>
     * @sic [是否处于华为PC/PAD模式]
     */
    public static boolean isInPCMode(Context context) {
        Boolean result = false;
        try {
            // Both HwPCUtils methods are invoked with the Class object as receiver, which
            // Method.invoke ignores for static methods.
            Class<?> mClass = Class.forName("android.util.HwPCUtils");
            Method mMethod = mClass.getMethod("isPcCastMode");
            Boolean isPcCast = (Boolean)mMethod.invoke(mClass);

            // The default display's id is passed to isValidExtDisplayId, and result becomes true
            // only when PC cast mode is on and that check also returns true.
            Method mMethod2 = mClass.getMethod("isValidExtDisplayId", int.class);
            int id = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getDisplayId();
            Boolean isValid = (Boolean)mMethod2.invoke(mClass, new Integer(id));
            result = isPcCast && isValid;
        } catch (ClassNotFoundException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode ClassNotFoundException.");
        } catch (NoSuchMethodException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode NoSuchMethodException.");
        } catch (IllegalAccessException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode IllegalAccessException.");
        } catch (InvocationTargetException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode InvocationTargetException.");
        } catch (IllegalArgumentException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode IllegalArgumentException.");
        }
        return result;
    }

    /**
     * 根据显示屏尺寸(不小于8英寸)或PC模式判断是否为Pad或PC模式<br>
     *
     * @param context Context
     * @return 是Pad或PC模式返回true
     */
    public static boolean isPadOrPcMode(Context context) {
        boolean mHasFalseNum = false;
        // A null context returns false before any system service is looked up.
        if (context == null) {
            return mHasFalseNum;
        }
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the full display size, including areas taken by system bars, so
        // the diagonal is not reduced by decorations.
        display.getRealMetrics(dm);

        // Pixels divided by dots per inch give inches per axis (int over float yields a float),
        // and the diagonal follows from Pythagoras. For example, 1600x2560 px at 320 dpi on both
        // axes gives 5 and 8 inches, so sqrt(25 + 64) ≈ 9.43.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2.0D);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2.0D);
        double size = Math.sqrt(x + y);

        Log.i("PcModeUtil", "Current device size is : " + size);

        // The || short-circuits, so the reflective PC-mode query runs only for screens under 8
        // inches. For example, 1080x2340 px at 400 dpi is about 6.44 inches and falls through to
        // isInPCMode.
        if (size >= 8.0D || isInPCMode(context)) {
            mHasFalseNum = true;
        }

        return mHasFalseNum;
    }

    public static boolean isInPadMode() {
        try {
            Class<?> mClass = Class.forName("android.util.HwPCUtils");
            Method mMethod = mClass.getMethod("enabledInPad");
            // Returns what HwPCUtils.enabledInPad reports; each caught reflection failure is
            // logged and falls through to false.
            Boolean enabledInPad = (Boolean)mMethod.invoke(mClass);
            return enabledInPad;
        } catch (ClassNotFoundException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode ClassNotFoundException :" + e);
        } catch (NoSuchMethodException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode NoSuchMethodException :" + e);
        } catch (IllegalAccessException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode IllegalAccessException :" + e);
        } catch (InvocationTargetException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode InvocationTargetException :" + e);
        } catch (IllegalArgumentException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode IllegalArgumentException :" + e);
        }
        return false;
    }

    /**
     * 判断是否是pad pc模式
     *
     * @return true or false
     * @sic 是否pad pc 模式
     */
    public static boolean isInPadPCMode() {
        boolean result = false;
        try {
            Class<?> mClass = Class.forName("android.util.HwPCUtils");
            Method method = mClass.getMethod("enabledInPad");
            Boolean enabledInPad = (Boolean)method.invoke(mClass);
            method = mClass.getMethod("isPcCastMode");
            Boolean isPcCastMode = (Boolean)method.invoke(mClass);
            // Unlike isInPadMode, this also needs PC cast mode, and both flags must be true.
            result = enabledInPad && isPcCastMode;
        } catch (ClassNotFoundException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode ClassNotFoundException :" + e);
        } catch (NoSuchMethodException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode NoSuchMethodException :" + e);
        } catch (IllegalAccessException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode IllegalAccessException :" + e);
        } catch (InvocationTargetException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode InvocationTargetException :" + e);
        } catch (IllegalArgumentException e) {
            Log.e("PcModeUtil", "fail to isInPadPcMode IllegalArgumentException :" + e);
        }
        return result;
    }
}
