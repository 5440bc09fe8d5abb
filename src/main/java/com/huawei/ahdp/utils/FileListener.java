/*
 * Watches one path through Android's FileObserver and keeps logging in step with changes to the
 * log directory. When a file is created in or moved into that path, it asks Log to check the log
 * directory's capacity. When a file is deleted and that file's full path is the one
 * Log.getLogCatFilePath returns, it schedules a restart of logging 1.8 seconds later on a Timer
 * thread. Both branches act only when the watched path contains the configured log path.
 */
package com.huawei.ahdp.utils;

import android.os.FileObserver;
import android.text.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FileListener extends FileObserver {
    private String path;
    private String logPath;
    private String logTag = "FileListener";

    public FileListener(String path, String logPath) {
        // FileObserver watches the given path, but no events arrive until startWatching() is
        // called on this instance.
        super(path);

        this.path = path;
        this.logPath = logPath;
        Log.v("FileListener", "Init listener path: " + this.path + ", mLogPath: " + this.logPath);
    }

    /**
     * Each LogTimer starts its own Timer at construction and schedules one run of the restart task
     * after delayMillis.
     */
    public class LogTimer {
        Timer timer;

        public LogTimer(long delayMillis) {
            timer = new Timer();
            timer.schedule(new LogTimerTask(), delayMillis);
        }

        public class LogTimerTask extends TimerTask {
            @Override
            public void run() {
                Log.i(logTag, "Restart logcat server.");
                // Uses the outer field logPath and runs on the Timer's background thread, not the
                // thread that received the file event.
                Log.initLog(logPath);
            }
        }
    }

    @Override
    public void onEvent(int event, String fileName) {
        switch (event) {
            case FileObserver.MOVED_TO:
            case FileObserver.CREATE:
                // This is a substring test, so any watched path that has logPath inside it passes.
                if (path.contains(logPath)) {
                    Log.checkLogDirCapacity();
                }
                break;
            case FileObserver.DELETE:
                Log.v(logTag, "Delete file:" + path + fileName + " delete.");
                if (path.contains(logPath)) {
                    // This local shadows the field, so from here logPath means the current logcat
                    // file, not the configured log directory.
                    String logPath = Log.getLogCatFilePath();
                    if (TextUtils.isEmpty(logPath)) {
                        Log.w(logTag, "log file path is null.");
                    } else {
                        Log.v(logTag, "log file path: " + logPath);
                        // path and fileName are joined with no separator, so a match needs path to
                        // end with the separator that the stored logcat path uses.
                        if (logPath.equals(path + fileName)) {
                            // The current logcat file was deleted: restart logging shortly
                            new LogTimer(1800);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
