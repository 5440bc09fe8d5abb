/*
 * Prints each log line to standard output; the other native calls here do nothing.
 */
package stubs.engine;

import com.huawei.ahdp.utils.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native logger behind utils/Log (part of the native engine): prints each line.
 */
@Implements(Log.class)
public class ShadowHdpLog {
    private static final String[] LEVELS = {"V", "D", "I", "W", "E", "A"};

    @Implementation
    protected static void nInit(String rootPath, String crashPath) {
    }

    @Implementation
    protected static void nPrint(int priority, String tag, String msg) {
        String level = priority >= 0 && priority < LEVELS.length ? LEVELS[priority] : "?";
        System.out.println(level + "/" + tag + ": " + msg);
    }

    @Implementation
    protected static void nPrintBuildTime() {
    }

    @Implementation
    protected static void nHdpStartLog(int priority, int logFileMaxSize, String crashPath) {
    }
}
