/*
 * Decides whether the calling process is in the foreground by scanning the system's
 * running-process list for its own pid. A null context or an unavailable list gives false.
 */
package com.huawei.ahdp.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class LifeCircleUtils {
    public static boolean isAppOnForeground(Context context) {
        if (context == null) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int currentPid = android.os.Process.myPid();

        /** 1. 通过getRunningAppProcesses()接口获取运行中的进程列表 */
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            Log.i("LifeCircleUtils", "Can not get running app process list.");
            return false;
        }

        /** 2. 判断当前进程是否在前台运行 */
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            // The pid must match and the importance must be exactly IMPORTANCE_FOREGROUND, so
            // visible or service levels count as not foreground.
            if (appProcess.pid == currentPid
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
