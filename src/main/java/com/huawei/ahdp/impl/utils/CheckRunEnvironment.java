/*
 * Inspects the device and its installed apps for conditions an app may refuse to run under: signs
 * of root or a debuggable build, installed packages on a block list, missing packages on a
 * required list, and whether a launcher is in front. Lists come either from the UserConfigs.ini
 * asset through HDPSettings or from a caller's "name=package;..." rule string parsed by
 * SplitRuleTo2DArray. Each list check fetches the installed packages from PackageManager, matches
 * them by exact package name and returns the matching display names, each followed by '\n'. An
 * empty string means the check passed. All methods are static and keep no state.
 */
package com.huawei.ahdp.impl.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CheckRunEnvironment {
    private static final String TAG = "CheckRunEnvironment";

    public static boolean isDeviceRooted() {
        // Checks run in order and stop at the first hit, so the getprop process in isDeviceDebug
        // starts only when all three root checks fail.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3() || isDeviceDebug();
    }

    /**
     * Example: "Maps=com.a;Mail=com.b" gives {{"Maps","com.a"},{"Mail","com.b"}}. A part without
     * '=' yields a one-element row, and so does "Maps=", because String.split drops trailing empty
     * strings. Extra '=' signs give longer rows, and callers skip every row whose length is not 2.
     */
    public static String[][] SplitRuleTo2DArray(String rule) {
        String[] split = rule.split(";");
        String[][] rules = new String[split.length][];
        for (int i = 0; i < split.length; i++) {
            String[] entry = split[i].split("=");
            rules[i] = entry;
        }

        return rules;
    }

    private static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        // A test-keys tag means the system image was signed with test keys rather than release
        // keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su" };
        boolean result = false;
        // Stops at the first listed su binary or Superuser APK that exists.
        for (String path : paths) {
            if (new File(path).exists()) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line means which found su. Empty output, a missing which binary or any
            // other throwable all count as not rooted.
            if (in.readLine() != null) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                // Runs on every exit path, including the early returns, so the child process is
                // always destroyed.
                process.destroy();
            }
        }
    }

    /**
     * get debug switch status
     *
     * @return debug switch open or not
     */
    private static boolean isDeviceDebug() {
        String isDeviceDebugStatus = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop ro.debuggable");
            InputStreamReader isReader = new InputStreamReader(process.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(isReader);
            String isUsbDebugStatusStr;
            // Only the last line printed is kept. The result is true only when that line is
            // exactly "1", so an IOException or empty output gives false.
            while ((isUsbDebugStatusStr = bufferedReader.readLine()) != null) {
                isDeviceDebugStatus = isUsbDebugStatusStr;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if ("1".equals(isDeviceDebugStatus)) {
            return true;
        }

        return false;
    }

    /**
     * Looks the package name up as a key in the PackageNameList.ini asset and returns the stored
     * display name, or the package name itself when the lookup is empty. A null or empty input
     * gives an empty string.
     */
    private static String resolvePackageName(String packageName, Context ctx){
        String friendlyName = "";
        if (packageName != null && !packageName.equals("")) {
            ConfigFileUtil configFileUtil = new ConfigFileUtil(ctx);
            friendlyName = configFileUtil.readAssetProperty("PackageNameList.ini", packageName);
            if(!friendlyName.equals("")){
                return friendlyName;
            }
            return packageName;
        }

        return friendlyName;
    }

    /**
     * 检查黑名单
     * @param ctx
     * @return 从黑名单中检索到已安装的应用的应用名，若有多个，用'\n'分割。若无，返回空字符串
     */
    public static String checkBlackList(Context ctx) {
        String blackList = HDPSettings.Assets.getString(ctx, "UserConfigs.ini", "Black_List");
        Log.i(TAG, "The Northwind black list: " + blackList);
        PackageManager pm = ctx.getPackageManager();
        // Get all installed package list on phone
        List<PackageInfo> listPackageInfo = pm.getInstalledPackages(0);
        String installedBlackListApp = "";

        if (listPackageInfo != null) {
            // Check if any of these blacklist package is installed
            // on the phone
            for (int i = 0; i < listPackageInfo.size(); i++) {
                String packageName = listPackageInfo.get(i).packageName;
                // The list is split on ';' or spaces, once per installed package. The break below
                // stops at the first match, so a package named twice in the list is reported only
                // once.
                String[] blackListApp = blackList.split("[; ]");

                for (int j = 0; j < blackListApp.length; j++) {
                    if (blackListApp[j].equals(packageName)) {
                        try {
                            installedBlackListApp += pm.getApplicationLabel(
                                    pm.getApplicationInfo(packageName,
                                            PackageManager.GET_META_DATA))
                                    .toString() + "\n";
                        } catch (PackageManager.NameNotFoundException e) {
                            // The package can disappear between listing and lookup. The asset's
                            // display name then stands in for the label.
                            Log.w(TAG, "Package name is not found, exception: " + e.getMessage());
                            installedBlackListApp += resolvePackageName(packageName, ctx) + "\n";
                        }
                        break;
                    }
                }
            }
        }

        if (installedBlackListApp.equals("")) {
            Log.i(TAG, "checkBlackList success!");
        } else {
            Log.e(TAG,
                    "checkBlackList failed, installed black list application. installedBlackListApp="
                            + installedBlackListApp);
        }
        return installedBlackListApp;
    }

    /**
     * 检查白名单
     * @param ctx
     * @return 从白名单中检索到未安装的应用，若有多个，用'\n'分割。若无，返回空字符串。
     */
    public static String checkWhiteList(Context ctx) {
        String whiteList = HDPSettings.Assets.getString(ctx, "UserConfigs.ini", "White_List");
        Log.i(TAG, "The Northwind white list: " + whiteList);
        PackageManager pm = ctx.getPackageManager();
        // Get all installed package list on phone
        List<PackageInfo> listPackageInfo = pm.getInstalledPackages(0);

        String notInstalledWhiteListApp = "";

        // Check if the app in the whitelist is installed on the phone
        String[] whiteListApp = whiteList.split("[; ]");
        for (int i = 0; i < whiteListApp.length; i++) {
            boolean isInstalled = false;
            String checkApp = whiteListApp[i];
            // Adjacent separators, such as "; ", produce empty tokens, which are skipped here.
            if(checkApp.equals("")) {
                continue;
            }
            for (int j = 0; j < listPackageInfo.size(); j++) {
                String packageName = listPackageInfo.get(j).packageName;
                if (packageName.equals(checkApp)) {
                    isInstalled = true;
                    break;
                }
            }
            if (!isInstalled) {
                // The package is absent, so PackageManager cannot supply a label, and the name
                // comes from the PackageNameList.ini asset instead.
                notInstalledWhiteListApp += resolvePackageName(checkApp, ctx) + "\n";
            }
        }

        if (notInstalledWhiteListApp.equals("")) {
            Log.i(TAG, "checkWhiteList success!");
        } else {
            Log.e(TAG,
                    "checkWhiteList failed, not installed white list application. notInstalledWhiteListApp="
                            + notInstalledWhiteListApp);
        }
        return notInstalledWhiteListApp;
    }

    /**
     * 检查黑名单
     * @param rule 黑名单规则
     * @param context
     * @return 从黑名单中检索到已安装的应用的应用名，若有多个，用'\n'分割。若无，返回空字符串
     */
    public static String checkWIBlackList(String rule, Context context){
        if(rule == null || rule.isEmpty()){
            Log.w(TAG , "input rule is empty or null");
            // Returning null, unlike the empty string returned when nothing matches, tells the
            // caller that the rule itself was missing.
            return null;
        }

        PackageManager pm = context.getPackageManager();
        // Get all installed package list on phone
        List<PackageInfo> listPackageInfo = pm.getInstalledPackages(0);
        String installedBlackListApp = "";
        boolean notInstalled = true;
        String[][] rules = SplitRuleTo2DArray(rule);

        for(int i = 0; i < rules.length; ++i){
            // Only name=package pairs with a non-empty package are checked. Malformed parts are
            // ignored without a log entry.
            if(rules[i].length != 2 || rules[i][1].equals("")){
                continue;
            }

            // Check if any of these blacklist package is installed on the phone
            boolean contain = false;
            for(int j=0; j< listPackageInfo.size(); j++) {
                String packageName = listPackageInfo.get(j).packageName;
                if (packageName.equals(rules[i][1])) {
                    contain = true;
                    break;
                }
            }
            if (contain) {
                notInstalled = false;
                try {
                    installedBlackListApp += pm.getApplicationLabel(
                            pm.getApplicationInfo(rules[i][1], PackageManager.GET_META_DATA)).toString() + "\n";
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "Package name is not found, exception: " + e.getMessage());
                    // Falls back to the display name written before '=' in the rule.
                    installedBlackListApp += rules[i][0] + "\n";
                }
            }
        }
        // notInstalled is cleared on the first match and every match appends a non-empty name, so
        // it is true exactly when the result is empty.
        if (notInstalled) {
            Log.i(TAG, "checkWIBlackList success!");
        } else {
            Log.e(TAG, "checkWIBlackList failed, installed black list application. installedBlackListApp="
                            + installedBlackListApp);
        }
        return installedBlackListApp;
    }

    /**
     * 检查白名单
     *
     * @param rule
     * @param context
     * @return 从白名单中检索到未安装的应用，若有多个，用'\n'分割。若无，返回空字符串。
     */
    public static String checkWIWhiteList(String rule,Context context){
        // Unlike checkWIBlackList, this method also rejects a null context.
        if (rule == null || rule.isEmpty() || context == null) {
            Log.w(TAG, "input rule is empty or null");
            return null;
        }

        PackageManager pm = context.getPackageManager();
        // Get all installed package list on phone
        List<PackageInfo> listPackageInfo = pm.getInstalledPackages(0);

        String notInstalledWhiteListApp = "";
        boolean notInstalled = true;

        String[][] rules = SplitRuleTo2DArray(rule);

        // Check if the app in the whitelist is installed on the phone
        for(int i = 0; i < rules.length; ++i){
            if(rules[i].length != 2){
                continue;
            }
            boolean isInstalled = false;
            String checkApp = rules[i][1];
            if (checkApp.equals("")) {
                continue;
            }
            for (int j = 0; j < listPackageInfo.size(); j++) {
                String packageName = listPackageInfo.get(j).packageName;
                if (packageName.equals(checkApp)) {
                    isInstalled = true;
                    break;
                }
            }
            if (!isInstalled) {
                notInstalled = false;
                // A package that is not installed normally makes getApplicationInfo throw
                // NameNotFoundException, so the catch branch, using the rule's display name, is
                // the usual path here.
                try {
                    notInstalledWhiteListApp += pm.getApplicationLabel(
                            pm.getApplicationInfo(rules[i][1], PackageManager.GET_META_DATA)).toString() + "\n";
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "Package name is not found, exception: " + e.getMessage());
                    notInstalledWhiteListApp += rules[i][0] + "\n";
                }
            }
        }

        if (notInstalled) {
            Log.i(TAG, "checkWIWhiteList success!");
        } else {
            Log.e(TAG, "checkWIWhiteList failed, not installed white list application. notInstalledWhiteListApp="
                            + notInstalledWhiteListApp);
        }
        return notInstalledWhiteListApp;
    }

    public static boolean isAndroidHome(Context context){
        if(context == null){
            return false;
        }

        // Compares the package of the first running task's top activity with every package that
        // resolves a MAIN/HOME intent. Any installed launcher therefore counts, not only the
        // default one.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentName = am.getRunningTasks(1).get(0).topActivity;
        ArrayList<String> homes = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo info : resolveInfo){
            homes.add(info.activityInfo.packageName);
        }

        return homes.contains(componentName.getPackageName());
    }
}
