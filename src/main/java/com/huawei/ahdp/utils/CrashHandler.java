/*
 * Installs itself as the default uncaught-exception handler. On a crash it writes a log file with
 * the package version, Build fields and stack traces, then hands the crash to the handler that was
 * installed before. init must run first, since it stores the context and the earlier handler that
 * uncaughtException uses. getDeviceInfos fills the shared infos map, saveCrashInfoToFile writes
 * that map and the traces to a timestamped file under the log directory, and getCrashFileName
 * rebuilds the path of the last file named.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Keep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 异常退出信息统计
 */
@Keep
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    // TAG
    public static final String TAG = "CrashHandler";

    // 默认异常处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    // CrashHandler单例模式
    private static CrashHandler mInstance;

    // Context
    private Context mContext;

    // 设备信息
    private Map<String, String> infos = new HashMap<>();

    // 日志时间
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Set each time a crash file is named; getCrashFileName reads it, so before any crash the path
     * it returns ends in "null".
     */
    private String mCrashFileName;

    /**
     * Get hdp instance
     *
     * @return instance CrashHandler
     */
    public static CrashHandler getInstance() {
        // Getting application crash handler instance
        if (mInstance == null)
            synchronized (CrashHandler.class) {
                // The second null check inside the lock makes two threads that both pass the first
                // check end up with one instance.
                if (mInstance == null) {
                    mInstance = new CrashHandler();
                }
            }
        return mInstance;
    }

    // constructor
    private CrashHandler() {}

    /**
     * 初始化
     *
     * @param context application context
     */
    public void init(Context context) {
        // Initial crash handler
        Log.i(TAG, "Begin init hdp crash handler, context: " + context);

        // Setting application context
        mContext = context;
        // Getting default exception handler
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Setting default ecxeptiion handler
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /** 当uncaughtException 发生时会转入该函数来处理 */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Handle exception
        if (handleException(throwable) || mDefaultHandler == null) {
            try {
                // After a handled exception the crashing thread waits 3000 ms before the earlier
                // handler is called.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : " + e);
            }
        }

        // 退出程序
        mDefaultHandler.uncaughtException(thread, throwable);

    }

    /** This function is responsible for collecting exception and saving record to log file
     * @param throwable
     * @return true: handled successfully
     */
    private boolean handleException(Throwable throwable) {
        Log.i(TAG,"Begin handle hdp exception.");
        // A null throwable counts as unhandled. Otherwise device info is refreshed into infos
        // before the file is written, so each log carries current values; keys from earlier
        // crashes are overwritten, not removed.
        if (throwable == null) {
            return false;
        }

        getDeviceInfos(mContext);
        saveCrashInfoToFile(throwable);
        return true;
    }

    /** Saving crash info to file
     * @param throwable
     */
    private void saveCrashInfoToFile(Throwable throwable) {
        StringBuilder sb = new StringBuilder();

        // Recording attribute info from static map
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        // Print calling stack
        throwable.printStackTrace(printWriter);

        // Print stack for chained exception
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        // Closing the PrintWriter flushes everything into the StringWriter before its text is read
        // below.
        printWriter.close();

        // 追加异常信息
        sb.append(writer.toString());

        // Create log file
        try {
            // Getting time
            long timestamp = System.currentTimeMillis();
            String time = formatter.format(new Date());
            // Names look like crash-yyyy-MM-dd-HH-mm-ss-millis.log, so two crashes in the same
            // second still get different files unless they share a millisecond.
            mCrashFileName = "crash-" + time + "-" + timestamp + ".log";

            // Getting file directory
            String filePath = Log.getLogDir() + "/crash/";

            Log.e(TAG, "Create crash file: " + filePath);

            // Create directory if not exist
            File dir = new File(filePath);
            if (!dir.exists()) {
                boolean ret = dir.mkdirs();
                // If the directory cannot be created, the crash is not written and nothing is
                // logged about it.
                if (!ret) {
                    return;
                }
            }

            // Write crash log to crash file
            FileOutputStream fos = new FileOutputStream(filePath + mCrashFileName);
            // getBytes uses the platform default charset. Any exception from opening or writing is
            // caught below and only logged, and handleException still returns true.
            fos.write(sb.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "An error occured while writing file: " + e.getMessage());
        }
    }

    /** Getting crash file name
     * @return crash file name
     */
    public String getCrashFileName() {
        return Log.getLogDir() + "/crash/" + mCrashFileName;
    }

    /**
     * 收集设备参数信息
     *
     * @param context application context
     */
    public void getDeviceInfos(Context context) {

        try {
            PackageManager pm = context.getPackageManager();

            // Getting activity info
            PackageInfo pi =
                    pm.getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_ACTIVITIES);

            // A missing versionName is stored as the text "null", and versionCode as its decimal
            // string.
            if (pi != null) {
                // version name
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                // version code
                String versionCode = pi.versionCode + "";
                infos.put("versionName", versionName);
                infos.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "An error occured when collect package info: " + e.getMessage());
        }

        // 反射机制
        Field[] fields = Build.class.getDeclaredFields();
        // Every declared field of Build is read by reflection with a null receiver. A field whose
        // read or toString throws is logged and skipped, and the loop goes on with the next field.
        for (Field field : fields) {
            try {
                field.setAccessible(true);

                // record id and name
                infos.put(field.getName(), field.get(null).toString());

                Object obj = field.get(null);

                // infos stores each value's toString; String[] values such as SUPPORTED_ABIS are
                // joined as "{ a, b }" only for the debug log line.
                if (obj instanceof String[]) {
                    String[] strs = (String[]) obj;
                    boolean start = true;
                    StringBuilder sb = new StringBuilder("{ ");
                    for (String s : strs) {
                        if (start) {
                            sb.append(s);
                            start = false;
                        } else {
                            sb.append(", ");
                            sb.append(s);
                        }
                    }
                    sb.append(" }");

                    Log.d(TAG, field.getName() + " : " + sb.toString());
                } else {
                    Log.d(TAG, field.getName() + " : " + obj.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "An error occured when collect crash info: " + e.getMessage());
            }
        }
    }
}
