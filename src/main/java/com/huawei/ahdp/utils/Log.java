/*
 * Routes client logging to native code and manages the on-disk log directory. The level methods d,
 * e, i, v, w and wtf pass a numeric priority, a tag and a message to nPrint. initLog stores the
 * root path, makes sure the log directory exists, restarts a FileListener on it and starts native
 * logging to a new time-stamped file. checkLogDirCapacity zips and deletes that directory once it
 * reaches the size limit, then calls initLog again to start a fresh file. Paths live in static
 * fields, so there is one log location per process.
 */
package com.huawei.ahdp.utils;

import android.os.Environment;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log Class
 */
@Keep
public class Log {
    /**
     * Priorities handed to the native layer, rising from VERBOSE 0 to ASSERT 5; initLog starts
     * native logging at DEBUG.
     */
    public final static int VERBOSE = 0;

    public final static int DEBUG = 1;

    public final static int INFO = 2;

    public final static int WARN = 3;

    public final static int ERROR = 4;

    public final static int ASSERT = 5;

    private final static String LOGTAG = "HdpLog";

    // 文件容量阈值 50M
    private static final double mLogMaxCapacity = 50;

    private static final int mLogFileCount = 1;

    /**
     * Passed to nHdpStartLog as its logFileMaxSize argument.
     */
    private static final int mLogFileCapacity = 1024 * 6;

    private static final String mDateFormat = "yyyy-MM-dd_HH-mm-ss";

    /**
     * Null until initLog or getLogRootPath sets it; getArchiveDir reads it directly, so one of
     * those must run first.
     */
    private static String mLogRootPath;

    private static String mLogCatFilePath;

    private static FileListener mLogFileListener;

    private static String mZipFileName;

    private final static String TAG = "HdpLog";

    public static String getZipFileName()
    {
        return mZipFileName;
    }

    public static String getLogCatFilePath()
    {
        return mLogCatFilePath;
    }

    /**
     * Lazily defaults the root to a Hdplog folder on external storage when it is mounted, and
     * under /data otherwise. A path already set by initLog is kept.
     */
    public static String getLogRootPath()
    {
        if (TextUtils.isEmpty(mLogRootPath))
        {
            String crashPath = "/data";
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED))
            {
                crashPath = Environment.getExternalStorageDirectory().getPath();
            }
            mLogRootPath = crashPath + "/Hdplog";
        }
        return mLogRootPath;
    }

    /**
     * Returns root plus "/hdplog/" with a trailing slash, so callers append file names directly.
     * Creating the crash subfolder also creates its parents. The result is null only when this
     * throws, not when mkdirs merely returns false.
     */
    public static String getLogDir()
    {
        getLogRootPath();
        String crashDir = mLogRootPath + "/hdplog/";
        try
        {
            File crashFile = new File(crashDir + "crash");
            if (!crashFile.exists())
            {
                boolean ret = crashFile.mkdirs();
                Log.i(LOGTAG, "mkdirs return: " + ret);
            }
        }
        catch (Exception e)
        {
            Log.e(LOGTAG,
                    "Failed to make dir: " + e.toString());
            crashDir = null;
        }
        return crashDir;
    }

    /**
     * Builds root plus "/archive/" the same way, creating it if absent; the result is null only
     * when an exception is thrown.
     */
    private static String getArchiveDir()
    {
        String archiveDir = mLogRootPath + "/archive/";
        try
        {
            File archiveFile = new File(archiveDir);
            if (!archiveFile.exists())
            {
                archiveFile.mkdirs();
            }
        }
        catch (Exception e)
        {
            Log.e(LOGTAG,
                    "Failed to make dir: " + e.toString());
            archiveDir = null;
        }
        return archiveDir;
    }

    /**
     * The directory must exist before the listener watches it and before native logging opens the
     * file. A repeated call reuses the existing listener, which keeps the directory it was built
     * with even if LogRootPath changed. The new file is named client_ followed by an mDateFormat
     * timestamp and .log.
     */
    @Keep
    public static void initLog(String LogRootPath)
    {
        Log.i(LOGTAG, "====================== nInit hdp client log ========================");
        mLogRootPath = LogRootPath;
        Log.i(LOGTAG, "mLogRootPath: " + mLogRootPath);
        String crashDir = getLogDir();
        if (TextUtils.isEmpty(crashDir))
        {
            return;
        }

        if (mLogFileListener != null)
        {
            mLogFileListener.stopWatching();
        }
        else
        {
            mLogFileListener = new FileListener(crashDir, mLogRootPath);
        }

        mLogFileListener.startWatching();
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(mDateFormat);
        String dateCreateTime = dateFormat.format(date);
        mLogCatFilePath = crashDir + "client_" + dateCreateTime + ".log";

        nHdpStartLog(Log.DEBUG, mLogFileCapacity, mLogCatFilePath);
    }

    /**
     * Starts a second native log through nInit, named from role and model: role a and model b give
     * client-a.b.log in the log directory.
     */
    public static void initHdpClientLog(String model, String role)
    {

        String logDir = getLogDir();
        if (TextUtils.isEmpty(logDir))
        {
            return;
        }

        String crashName = logDir + "client-" + role + "." + model + ".log";
        nInit(logDir, crashName);
    }
    @Keep
    public static void d(String tag, String msg)
    {
        nPrint(DEBUG, tag, msg);
    }

    @Keep
    public static void e(String tag, String msg)
    {
        nPrint(ERROR, tag, msg);
    }

    @Keep
    public static void i(String tag, String msg)
    {
        nPrint(INFO, tag, msg);
    }

    @Keep
    public static void v(String tag, String msg)
    {
        nPrint(VERBOSE, tag, msg);
    }

    @Keep
    public static void w(String tag, String msg)
    {
        nPrint(WARN, tag, msg);
    }

    public static void wtf(String tag, String msg)
    {
        nPrint(ASSERT, tag, msg);
    }

    public static void PrintBuildTime()
    {
        nPrintBuildTime();
    }

    private static native void nInit(String rootPath, String crashPath);

    private static native void nPrint(int priority, String tag, String msg);

    private static native void nPrintBuildTime();

    private static native void nHdpStartLog(int priority, int logFileMaxSize, String crashPath);

    /**
     * Below mLogMaxCapacity this does nothing. At or above it, the log directory is zipped into
     * archive, then deleted whether or not zipping succeeded, and logging is restarted.
     */
    public static void checkLogDirCapacity()
    {
        Log.i(LOGTAG, "Begin checkLogDirCapacity");
        String crashDir = getLogDir();
        if (TextUtils.isEmpty(crashDir))
        {
            return;
        }

        double crashDirSize = FileSizeUtil.getFileOrFilesSize(crashDir, 3);
        Log.v(LOGTAG, crashDir + " size: " + crashDirSize
                + " MB, log max capacity: " + mLogMaxCapacity + " MB");

        if (crashDirSize >= mLogMaxCapacity)
        {
            //超过阈值，需要进行压缩文件，并清空原文件夹
            //生成用于压缩文件的目录，并获取目录名称
            String archiveDir = getArchiveDir();
            if (TextUtils.isEmpty(archiveDir))
            {
                return;
            }

            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat(mDateFormat);
            String dateCreateTime = dateFormat.format(date);
            mZipFileName = archiveDir + "hdpLog_" + dateCreateTime + ".zip";

            Log.v(LOGTAG, "zip file path: " + mZipFileName);
            try
            {
                ZipUtils.ZipFolderLog(crashDir, mZipFileName);
            }
            catch (Exception e)
            {
                Log.e(LOGTAG, "Failed to zip folder: " + e.toString());
            }

            // Delete dir
            DeleteLogDir(new File(crashDir));
            // getLogDir, called again here, recreates the tree deleted just above; this check
            // covers the crash folder before initLog reopens a log file.
            String crashNDKDir = getLogDir() + "/crash";
            File file = new File(crashNDKDir);
            if (!file.exists())
            {
                if (!file.mkdirs())
                {
                    return;
                }
            }
            initLog(mLogRootPath);
        }
    }

    /**
     * Depth-first recursive delete that stops at the first child that fails and returns false,
     * leaving the remaining entries. It also returns false without deleting when list returns
     * null, which happens on an I/O error. An empty directory is simply deleted.
     */
    private static boolean DeleteLogDir(File dir)
    {
        Log.i(LOGTAG, "Begin delete log directory: " + dir);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            if (children == null || children.equals(""))
            {
                Log.e(LOGTAG, "children is null");
                return false;
            }
            else
            {
                for (String child : children)
                {
                    //递归删除目录中的子目录下
                    boolean success = DeleteLogDir(new File(dir, child));
                    if (!success)
                    {
                        Log.v(LOGTAG, "DeleteLogDir failed, " + child);
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }
}
