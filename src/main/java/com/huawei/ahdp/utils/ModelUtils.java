/*
 * Answers device-identity questions for the rest of the app. Model and manufacturer come straight
 * from Build, and a vendor version comes from a system property read through reflection. Notch
 * data comes either from a reflective call into a vendor helper class or from a private preference
 * store, and models are classified by substring matching against two fixed tables. The notch
 * preference readers only return what other code stored under the shared store name and keys, so
 * they give 0 or false until then. isStoreVersion shells out to getprop, so it blocks on two child
 * processes and may scan every installed package.
 */
package com.huawei.ahdp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

/**
 * ModelUtils class
 */
public class ModelUtils {

    /**
     * get device model
     *
     * @return get model
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * get EMUI version
     */
    public static String getEMUIVersion() {
        Class<?> c = null;
        Object systemProperties = null;

        // Reads the vendor version property through reflection on the hidden SystemProperties
        // class; any failure is only printed and leaves systemProperties null, so callers can
        // receive null.
        try {
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            systemProperties = get.invoke(c, "ro.build.version.emui");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (String) systemProperties;
    }

    /**
     * get device manufacturer.
     *
     * @return manufacturer
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Store and key names shared by getNotchHeight and isNotchScreen; whatever writes the notch
     * values must use the same three strings or the readers fall back to their defaults.
     */
    public static final String SHARE_KEY_IS_NOTCH = "notch_param_is_notch";
    public static final String SHARE_KEY_NOTCH_HEIGHT = "notch_param_notch_height";
    public static final String SHARE_STORE_NAME_NOTCH_PARAM = "notch_param";

    /**
     * get Notch Height.
     *
     * @return notch Height
     */
    public static int getNotchHeight(Context context) {
        // The application context makes the lookup independent of which component passed the
        // context in; a missing key yields 0.
        Context appContext = context.getApplicationContext();
        SharedPreferences sp_param = appContext.getSharedPreferences(SHARE_STORE_NAME_NOTCH_PARAM, Context.MODE_PRIVATE);
        return sp_param.getInt(SHARE_KEY_NOTCH_HEIGHT, 0);
    }

    @SuppressLint("PrivateApi")
    public static int getNotchSize(Context context) {
        int result = 0;
        try {
            ClassLoader cl = context.getClassLoader();
            // Loads the vendor notch helper by name through the caller's class loader; on devices
            // without it, a ClassNotFoundException is logged and 0 is returned.
            @SuppressLint("PrivateApi") Class<?> HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            int[] ret = (int[]) get.invoke(HwNotchSizeUtil);
            // Only a two-element array is used, and its second element is taken only in portrait:
            // {a, 80} gives 80 in portrait and 0 in landscape, and any other length gives 0.
            if (ret.length == 2) {
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    result = ret[1];
                }
            }
        } catch (ClassNotFoundException ex) {
            Log.e("ModelUtils", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("ModelUtils", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("ModelUtils", "getNotchSize Exception");
        } finally {
            return result;
        }
    }

    /**
     * if is notch screen.
     *
     * @return true if is notch screen.
     */
    public static boolean isNotchScreen(Context context) {
        Context appContext = context.getApplicationContext();
        // Same store and application context as getNotchHeight; this gives false until something
        // writes the flag.
        SharedPreferences sp_param = appContext.getSharedPreferences(SHARE_STORE_NAME_NOTCH_PARAM, Context.MODE_PRIVATE);
        return sp_param.getBoolean(SHARE_KEY_IS_NOTCH, false);
    }

    /**
     * Matched by substring in isSpecialDevice, so an entry matches any model string that contains
     * it.
     */
    private static final String[] specialModelNames = {"CMR-AL09", "CMR-AL19", "CMR-W09", "CMR-W19",
            "CXX-AL09", "CXX-AL19", "CXX-W09", "CXX-W19",
            "SCM-AL09", "SCM-W09"};

    /**
     * Matched the same way by isCircleDevice; short entries like "HMA" cover every model
     * containing those letters, while the longer entries pin specific variants.
     */
    private static final String[] circleModelNames = {"HMA", "LYA", "EVR", "PAN", "SUE", "MNC",
            "VCE-AL00", "VCE-TL00", "Venice-AL00B", "Venice-AL00C", "Venice-TL00B",
            "GNA-AL00", "GNA-TL00", "PCT-AL10", "PCT-TL10", "VNA-AL10", "VNA-TL10",
            "MAR-AL00", "MAR-TL00", "MAR-LX2", "MAR-LX2B", "MAR-LX1A", "MAR-LX1", "MAR-LX1M",
            "MAR-LX3", "MAR-LX3A", "MAR-LX2J", "NIC-AL00", "NIC-TL00", "NIC-LX2", "NIC-LX2B",
            "NIC-LX1A", "NIC-LX1", "NIC-LX1M", "NIC-LX3", "NIC-LX3A", "NIC-LX2J",
    };

    /**
     * Substring test, not equality: key "MAR-LX1M" contains both "MAR-LX1" and "MAR-LX1M", and the
     * loop returns at the first hit. An empty or null key, or an empty table, gives false before
     * the loop.
     */
    private static boolean containsAnyOf(String[] list, String key) {
        if (TextUtils.isEmpty(key) || list.length == 0) {
            return false;
        }
        for (String s : list) {
            if (key.indexOf(s) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * judge special
     *
     * @param flag
     * @return True,is special model; false,is not.
     */
    public static boolean isSpecialDevice(int flag) {
        // Only the exact value TYPE_ALL (1) returns true without looking at the model. Any other
        // flag is tested as a bit mask, so 3 falls through to the model check because 3 & 2 is
        // nonzero, while 0 or 4 return false.
        if (TYPE_ALL == flag) {
            return true;
        }
        if (new Build().equals("")) {
            return false;
        } else {
            if ((flag & TYPE_STOREVERSION) != 0) {
                if (containsAnyOf(specialModelNames, Build.MODEL)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean isCircleDevice() {
        if (new Build().equals("")) {
            return false;
        } else {
            // True when the model contains any entry of circleModelNames; for example, model
            // "NIC-LX1A" matches through "NIC-LX1".
            if (containsAnyOf(circleModelNames, Build.MODEL)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Flag values for isSpecialDevice; TYPE_STOREVERSION is tested as a single bit, while TYPE_ALL
     * is compared by equality.
     */
    public static final int TYPE_ALL = 1;
    public static final int TYPE_STOREVERSION = 2;

    public static boolean isStoreVersion(Context context) {
        String strvendor = null;
        try {
            // Runs getprop as a child process and keeps only the last line printed, so with no
            // output strvendor stays null; an IOException is printed and also leaves it null.
            Process pro = Runtime.getRuntime().exec("getprop ro.hw.vendor");
            InputStreamReader inputReader = new InputStreamReader(pro.getInputStream());
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null) {
                strvendor = line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String strcountry = null;
        try {
            // Same pattern for the country property; the two reads are independent, so one can
            // fail while the other succeeds.
            Process pro = Runtime.getRuntime().exec("getprop ro.hw.country");
            InputStreamReader inputReader = new InputStreamReader(pro.getInputStream());
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null) {
                strcountry = line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        android.util.Log.i("ModelUtils", "strVendor:" + strvendor + " strCountry:" + strcountry);
        // Both properties must be non-empty before any demo test, so a device missing either one
        // is never reported as a store version, even with the demo package installed.
        if (TextUtils.isEmpty(strvendor) || TextUtils.isEmpty(strcountry)) {
            android.util.Log.e("ModelUtils", "strVendor os strCountry is null");
            return false;
        }

        boolean isStoreVersion = false;
        // Either property equal to "demo" (case-sensitive) is enough; otherwise the installed
        // package list is the fallback signal.
        if (strvendor.equals("demo") || strcountry.equals("demo")) {
            isStoreVersion = true;
        } else {
            boolean isInstalled = false;
            // With a null context the package scan is skipped and the result stays false.
            if (null != context) {
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(0);

                // Linear scan over every installed package, stopping at the first exact name
                // match.
                for (PackageInfo pi : packages) {
                    if ("com.huawei.retaildemo".equals(pi.packageName)) {
                        isInstalled = true;
                        break;
                    }
                }
            }
            if (isInstalled)
                isStoreVersion = true;
        }
        android.util.Log.i("ModelUtils", "isStoreVersion:" + isStoreVersion);
        return isStoreVersion;
    }
}
