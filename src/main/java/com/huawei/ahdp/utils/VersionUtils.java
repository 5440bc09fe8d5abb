/*
 * Compares dotted version strings segment by segment and uses that to tell whether a given version
 * is newer than the installed app's versionName. Also reads that versionName, with a fixed
 * fallback, and checks a cloud parameter's HPD version string.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Keep;

import com.huawei.ahdp.session.HwCloudParam;

public class VersionUtils {

    /**
     * 检查最新参数是否有更新主要用于判断版本号是否匹配
     */
    public static boolean checkUpdate(Context c , String latestVersionCode){

        boolean isUpdate = false;

        // Null inputs and any comparison error both yield false, meaning no update.
        if(c == null || latestVersionCode == null){
            return isUpdate;
        }

        String versionCode = getAppVersionName(c);

        try {
            // Positive means latestVersionCode is newer than the installed version name.
            int i = compareVersion(latestVersionCode,versionCode);
            isUpdate = i > 0 ? true : false;

        }catch (Exception e){
            Log.e("VersionUtils","checkUpdate error:" + e.getMessage());
        }

        return isUpdate;
    }

    /**
     * 比较两个版本号的大小
     * 前者大则返回一个正数，后者大返回一个负数，相等则返回0
     */
    public static int compareVersion(String versionCodeA,String versionCodeB) throws Exception {
        if(versionCodeA == null || versionCodeB == null){
            throw new Exception("compareVersion error:illegal params.");
        }
        int result;
        String[] versionA = versionCodeA.split("\\.");
        String[] versionB = versionCodeB.split("\\.");
        int minLength = Math.min(versionA.length,versionB.length);
        int diff = 0;
        // Each segment is compared by length first and then by string order, which orders plain
        // digit strings numerically when they have no leading zeros. Example: for 1.10.2 vs 1.9.5,
        // the second segment 10 is longer than 9, so the result is 1. If all shared segments
        // match, the one with more segments wins: 1.5 vs 1.5.1 gives -1.
        for(int i=0;i<minLength;i++){
            diff = versionA[i].length()-versionB[i].length();
            result = diff != 0 ? diff : versionA[i].compareTo(versionB[i]);
            if(0!=result){
                return result;
            }
        }
        return versionA.length - versionB.length;
    }

    /**
     * 得到当前版本号
     */
    @Keep
    public static String getAppVersionName(Context c) {
        String mVersionName = "";
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo info = pm.getPackageInfo(c.getPackageName(), 0);
            mVersionName = info.versionName;
            // An empty or missing versionName returns a fixed fallback; if reading the package
            // info throws, the empty string is returned instead.
            if (mVersionName == null || mVersionName.length() <= 0) {
                return "1.5.10001";
            }
        } catch (Exception e) {
            Log.e("VersionUtils","getAppVersionName error:"+e.getMessage());
        }

        return mVersionName;
    }

    /**
     * 判断是否2.0版本
     */
    @Keep
    public static boolean isHdpV2(HwCloudParam cloudParam) {
        if(cloudParam == null) {
            return false;
        }
        // Calling equals on the literal makes a null version simply false.
        return "hpd_2.0".equals(cloudParam.getHpdVersion());
    }
}
