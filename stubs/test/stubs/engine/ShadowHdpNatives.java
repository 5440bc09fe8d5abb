/*
 * Every replaced native call works on one static EngineSession. nHdpSetDisplaySettings makes it,
 * or nStartHdpClient makes it when none exists. Answers go through callback, which queues a
 * reflective call into HdpNativeCall on the single daemon thread, so they arrive in the order they
 * were queued. The app list in APPS is guarded by its own lock. reset clears the session, list,
 * timer and delay.
 */
package stubs.engine;

import android.graphics.Bitmap;
import android.view.Surface;

import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.session.gesture.PointerInfo;
import com.huawei.ahdp.wi.cs.AppModel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the V2 cloud engine behind model/HdpNatives (libAhdpCore). One session at a time:
 * nStartHdpClient reads the URL like the V1 engine and answers onStartVmWindow, or onHdpClose with
 * the error; nStopHdpClient answers onHdpClose(0, 0). Input is recorded in the session, and mouse
 * input moves the cursor (onUpdateCursor).
 */
@Implements(HdpNatives.class)
public class ShadowHdpNatives {
    private static volatile EngineSession session;
    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "engine-v2");
        t.setDaemon(true);
        return t;
    });

    public static EngineSession last() {
        return session;
    }

    private static void callback(String name, Object... typesAndValues) {
        // Arguments come in type/value pairs, so {int.class, 30} becomes one parameter, and an odd
        // trailing item is dropped.
        ClassParameter<?>[] params = new ClassParameter<?>[typesAndValues.length / 2];
        for (int i = 0; i < params.length; i++) {
            params[i] = ClassParameter.from((Class<?>) typesAndValues[2 * i], typesAndValues[2 * i + 1]);
        }
        ENGINE.execute(() -> ReflectionHelpers.callStaticMethod(HdpNativeCall.class, name, params));
    }

    @Implementation
    protected static void nHdpSetDisplaySettings(HdpNatives.DisplaySettings displaySettings) {
        EngineSession s = new EngineSession(1);
        if (displaySettings.getWidth() > 0 && displaySettings.getHeight() > 0) {
            s.width = displaySettings.getWidth();
            s.height = displaySettings.getHeight();
        }
        session = s;
    }

    @Implementation
    protected static void nStartHdpClient(String address) {
        EngineSession s = session != null ? session : (session = new EngineSession(1));
        s.setConnectionInfo(address == null ? 0 : address.length(), address);
        if (s.connectResult == 0) {
            s.connected = true;
            callback("onStartVmWindow");
            callback("onUpdateFps", int.class, 30);
            appSessionStarted(s);
        } else {
            callback("onHdpClose", int.class, s.connectResult, int.class, 0);
        }
    }

    @Implementation
    protected static void nStopHdpClient() {
        EngineSession s = session;
        if (s != null && !s.stopped) {
            s.stopped = true;
            s.connected = false;
            callback("onHdpClose", int.class, 0, int.class, 0);
        }
    }

    @Implementation
    protected static void nHdpCreateMainSurface(Surface surface) {
        if (session != null) {
            session.hasSurface = true;
        }
    }

    @Implementation
    protected static void nHdpReleaseMainSurface() {
        if (session != null) {
            session.hasSurface = false;
        }
    }

    @Implementation
    protected static boolean nHdpChangeResolution(int width, int height) {
        if (session == null || width <= 0 || height <= 0) {
            return false;
        }
        session.width = width;
        session.height = height;
        return true;
    }

    @Implementation
    protected static void nHdpInputKeyboardEvent(int keycode, int down, int modifiers) {
        if (session != null) {
            session.key(keycode, down == 1);
        }
    }

    @Implementation
    protected static void nHdpInputBackSpace(int downNum) {
        if (session != null) {
            session.backspace(downNum);
        }
    }

    @Implementation
    protected static void nHdpInputInsertUnicode(short unicode, int downNum) {
        if (session != null) {
            session.insert((char) unicode);
        }
    }

    @Implementation
    protected static void nHdpInputMouseEvent(HdpNatives.InputMouseData data) {
        EngineSession s = session;
        if (s != null) {
            s.mouse.add(new int[]{data.getPosX(), data.getPosY(), data.getMouseEvent(),
                data.getMouseButton(), data.getMouseData()});
            Bitmap arrow = Bitmap.createBitmap(12, 19, Bitmap.Config.ARGB_8888);
            callback("onUpdateCursor", Object.class, arrow, int.class, 0, int.class, 0, boolean.class, true);
        }
    }

    @Implementation
    protected static void nHdpInputTouchEvent(List touchArray, float rate, float dpi) {
        if (session != null) {
            for (Object o : touchArray) {
                PointerInfo p = (PointerInfo) o;
                session.touches.add(new int[]{Math.round(p.x * rate), Math.round(p.y * dpi), p.pointFlag});
            }
        }
    }

    // ---- V2 app (SBC) sessions: the app windows open on the remote side. An app session
    // (sessionType=2) opens the app its URL names (appName, else vmName); nStartHdpApp opens one
    // more; apps() lists them. Each change is reported with onUpdateRunningAppList(0, apps), the
    // newest first, state "0" for the window in front and "1" for the others. nPostAppWindowEvent
    // brings a window to the front (activeWindow). While connected the engine reports every
    // half second the frame rate (onUpdateFps, the rate it started with) and the delay of its own
    // answer queue in ms (onUpdateNetworkDelay, kept in lastDelay).
    private static final List<AppModel> APPS = new ArrayList<>();
    public static volatile int activeWindow = -1;
    public static volatile int lastDelay = -1;
    private static java.util.Timer statistics;

    private static void appSessionStarted(EngineSession s) {
        synchronized (APPS) {
            APPS.clear();
            activeWindow = -1;
        }
        statistics = new java.util.Timer("engine-v2-statistics", true);
        statistics.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                if (s.stopped) {
                    cancel();
                    return;
                }
                long asked = System.nanoTime();
                callback("onUpdateFps", int.class, 30);
                ENGINE.execute(() -> {
                    // This is the time from queueing the task until the engine thread runs it,
                    // after the earlier onUpdateFps answer, in whole milliseconds.
                    lastDelay = (int) ((System.nanoTime() - asked) / 1000000);
                    ReflectionHelpers.callStaticMethod(HdpNativeCall.class, "onUpdateNetworkDelay",
                            ClassParameter.from(int.class, lastDelay));
                });
            }
        }, 0, 500);
        if ("2".equals(s.params.get("sessionType"))) {
            openApp(s.params.containsKey("appName") ? s.params.get("appName") : s.params.get("vmName"));
        }
    }

    /** Opens an app window on the remote side and brings it to the front. */
    public static void openApp(String name) {
        synchronized (APPS) {
            AppModel app = new AppModel();
            app.setName(name);
            // Window ids run 1, 2, 3 in opening order, so after the list is cleared the first app
            // opened gets id 1.
            app.setAppWindowsId(APPS.size() + 1);
            APPS.add(app);
            front(app.getAppWindowsId());
        }
    }

    public static List<AppModel> apps() {
        synchronized (APPS) {
            return new ArrayList<>(APPS);
        }
    }

    private static void front(int windowId) {
        activeWindow = windowId;
        List<AppModel> list = new ArrayList<>();
        for (AppModel app : APPS) {
            AppModel reported = new AppModel();
            reported.setName(app.getName());
            reported.setAppWindowsId(app.getAppWindowsId());
            reported.setState(app.getAppWindowsId() == windowId ? "0" : "1");
            // Inserting at 0 reverses the list: with apps 1 and 2 and window 2 in front, the
            // report is [2 state "0", 1 state "1"].
            list.add(0, reported);
        }
        callback("onUpdateRunningAppList", int.class, 0, List.class, list);
    }

    @Implementation
    protected static void nStartHdpApp(String appUrl) {
        EngineSession s = session;
        if (s != null && s.connected) {
            String query = appUrl.substring(appUrl.indexOf("localhost/") + "localhost/".length());
            String name = null;
            for (String pair : query.split("&")) {
                if (pair.startsWith("appName=") || (name == null && pair.startsWith("vmName="))) {
                    name = pair.substring(pair.indexOf('=') + 1);
                }
            }
            openApp(name);
        }
    }

    /** Forgets the session and its app windows (a test's end). */
    public static void reset() {
        if (statistics != null) {
            statistics.cancel();
        }
        lastDelay = -1;
        session = null;
        synchronized (APPS) {
            APPS.clear();
        }
        activeWindow = -1;
    }

    @Implementation
    protected static void nPostAppWindowEvent(int eventCode, int eventFlag) {
        synchronized (APPS) {
            for (AppModel app : APPS) {
                if (app.getAppWindowsId() == eventCode) {
                    front(eventCode);
                }
            }
        }
    }
}
