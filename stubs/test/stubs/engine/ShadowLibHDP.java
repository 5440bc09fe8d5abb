package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.session.gesture.PointerInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the V1 native display engine behind service/LibHDP (libAhdpBase / libAhdp). It
 * keeps one EngineSession per handle and answers on its own thread with the callbacks the engine
 * makes: connect -> onConnection(ret), start -> onStart, the main surface at the display size,
 * the cursor, the frame rate and the user-name watermark; stop -> onDisconnecting,
 * onDisconnected, onClose. Input is recorded in the session.
 */
@Implements(LibHDP.class)
public class ShadowLibHDP {
    private static final Map<Long, EngineSession> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();
    private static volatile EngineSession last;
    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "engine-v1");
        t.setDaemon(true);
        return t;
    });

    /**
     * Forgets every session, as a new process loads the library afresh, once the callbacks already
     * queued have run (a test's end).
     */
    public static void reset() {
        SESSIONS.clear();
        last = null;
        try {
            ENGINE.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The session made last (the one a test drives). */
    public static EngineSession last() {
        return last;
    }

    private static void callback(String name, Object... typesAndValues) {
        ClassParameter<?>[] params = new ClassParameter<?>[typesAndValues.length / 2];
        for (int i = 0; i < params.length; i++) {
            params[i] = ClassParameter.from((Class<?>) typesAndValues[2 * i], typesAndValues[2 * i + 1]);
        }
        ENGINE.execute(() -> ReflectionHelpers.callStaticMethod(LibHDP.class, name, params));
    }

    /** The desktop ends the session (logoff, shutdown, network loss) with the given reason. */
    public static void serverClose(int reason) {
        EngineSession s = last;
        s.connected = false;
        callback("onDisconnecting", long.class, s.handle, int.class, reason);
        callback("onDisconnected", long.class, s.handle, int.class, reason);
        callback("onClose", long.class, s.handle, int.class, reason);
    }

    @Implementation
    protected static long nHdpNew(boolean isAuthRespValid) {
        EngineSession s = new EngineSession(HANDLES.incrementAndGet());
        SESSIONS.put(s.handle, s);
        last = s;
        return s.handle;
    }

    @Implementation
    protected static void nHdpFree(long nDevId) {
        SESSIONS.remove(nDevId);
    }

    @Implementation
    protected static void nHdpSetConnectionInfo(long nDevId, int size, String str) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s != null) {
            s.setConnectionInfo(size, str);
        }
    }

    @Implementation
    protected static void nHdpConnect(long nDevId, boolean fastoffline) {
        EngineSession s = SESSIONS.get(nDevId);
        int ret = s == null ? -1 : s.connectResult;
        if (s != null) {
            s.connected = ret == 0;
        }
        callback("onConnection", long.class, nDevId, int.class, ret);
    }

    @Implementation
    protected static void nHdpSetDisplayInfo(long nDevId, int w, int h, double den) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s != null && w > 0 && h > 0) {
            s.width = w;
            s.height = h;
        }
    }

    @Implementation
    protected static void nHdpStart(long nDevId) {
        EngineSession s = SESSIONS.get(nDevId);
        int ret = s != null && s.connected ? 0 : -1;
        callback("onStart", long.class, nDevId, int.class, ret);
        if (ret != 0) {
            return;
        }
        s.started = true;
        callback("onCreateMainSurface", long.class, nDevId, int.class, s.width, int.class, s.height,
                int.class, s.width, int.class, s.height, boolean.class, false);
        Bitmap arrow = Bitmap.createBitmap(12, 19, Bitmap.Config.ARGB_8888);
        arrow.eraseColor(Color.WHITE);
        callback("onCursorChange", Object.class, arrow, int.class, 0, int.class, 0, boolean.class, true);
        callback("onUpdateFps", int.class, 30);
        // The desktop marks the screen with the logged-on user: the app session's userName, or
        // the user at the end of the transaction id ("TID-<time>-<user>").
        String user = s.params.get("userName");
        String tid = s.params.get("transactionId");
        if ((user == null || user.isEmpty()) && tid != null && tid.lastIndexOf('-') > 0) {
            user = tid.substring(tid.lastIndexOf('-') + 1);
        }
        if (user != null && !user.isEmpty()) {
            callback("onCreateWaterMask");
            // x, y, font size, colour (RGBA), angle, text
            callback("onAddTextWaterMask", long.class, 0L, int.class, s.width / 2, int.class, s.height / 2,
                    int.class, 32, int.class, 0x80808080, double.class, 30.0,
                    byte[].class, user.getBytes(StandardCharsets.UTF_8));
            callback("onShowWaterMask");
        }
    }

    @Implementation
    protected static void nHdpStop(long nDevId) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s == null) {
            return;
        }
        boolean wasConnected = s.connected;
        s.stopped = true;
        s.connected = false;
        // A session the desktop never accepted has nothing to close.
        if (!wasConnected) {
            return;
        }
        callback("onDisconnecting", long.class, nDevId, int.class, 0);
        callback("onDisconnected", long.class, nDevId, int.class, 0);
        callback("onClose", long.class, nDevId, int.class, 0);
    }

    @Implementation
    protected static void nHdpReconnect(long nDevId) {
        nHdpConnect(nDevId, false);
    }

    @Implementation
    protected static void nHdpSetMainSurface(long nDevId, Surface surface, boolean isLasted) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s != null) {
            s.hasSurface = true;
        }
    }

    @Implementation
    protected static void nHdpRemoveMainSurface(long nDevId) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s != null) {
            s.hasSurface = false;
        }
    }

    @Implementation
    protected static boolean nHdpChangeResolution(long nDevId, int w, int h) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s == null || w <= 0 || h <= 0) {
            return false;
        }
        s.width = w;
        s.height = h;
        callback("onCreateMainSurface", long.class, nDevId, int.class, w, int.class, h,
                int.class, w, int.class, h, boolean.class, false);
        return true;
    }

    @Implementation
    protected static void nHdpNotifyKeyboardMessage(long nDevId, int virKey, int specialKeys) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s != null) {
            // flags 5 press, 6 release
            s.key(virKey, specialKeys == 5);
        }
    }

    @Implementation
    protected static void nHdpNotifyMouseMessage(long nDevId, int x, int y, int kind, int key, int extra) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s != null) {
            s.mouse.add(new int[]{x, y, kind, key, extra});
            callback("onMouseEvent", int.class, x, int.class, y);
        }
    }

    @Implementation
    protected static void nHdpInjectTouchToServer(long nDevId, List touches, float scaleX, float scaleY) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s != null) {
            for (Object o : touches) {
                PointerInfo p = (PointerInfo) o;
                s.touches.add(new int[]{Math.round(p.x * scaleX), Math.round(p.y * scaleY), p.pointFlag});
            }
        }
    }

    @Implementation
    protected static void nHdpInsertUnicode(long nDevId, short unicode, int igme) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s != null) {
            s.insert((char) unicode);
        }
    }

    @Implementation
    protected static void nHdpSendBackspace(long nDevId, int count) {
        EngineSession s = SESSIONS.get(nDevId);
        if (s != null) {
            s.backspace(count);
        }
    }

    /** The last frame: a colour made from the input the desktop has seen. */
    @Implementation
    protected static void nHdpFetchCacheBitmap(long ntvPtr, Bitmap bmp, int width, int height, boolean isUsbFile) {
        EngineSession s = SESSIONS.get(ntvPtr);
        if (s != null) {
            bmp.eraseColor(0xFF000000 | ((s.text().hashCode() * 31 + s.mouse.size()) & 0xFFFFFF));
        }
    }

    // --- devices (branch devices): the printer list, camera data and clipboard text the client
    // sends, and the desktop's requests for them. ---
    @Implementation
    protected static boolean nHdpSendPrinterList(int length, String result) {
        EngineSession s = last;
        if (s == null) {
            return false;
        }
        s.printers.add(result);
        return true;
    }

    @Implementation
    protected static boolean nHdpSendCameraList(int length, String result) {
        EngineSession s = last;
        if (s == null) {
            return false;
        }
        s.cameras.add(result);
        return true;
    }

    /** The client passes the camera index and the byte count in the first two places. */
    @Implementation
    protected static void nHdpSendCameraBuffer(int len, int frameId, byte[] inbuf) {
        EngineSession s = last;
        if (s != null) {
            s.cameraFrames.add(new int[]{len, frameId});
            s.cameraData.add(Arrays.copyOf(inbuf, frameId));
        }
    }

    @Implementation
    protected static void nHdpClipboardChanged(String msg, int size) {
        EngineSession s = last;
        if (s != null) {
            s.clipboard.add(msg);
        }
    }

    /** The desktop copies text. */
    public static void desktopCopies(String text) {
        callback("onSetClipboardMessage", byte[].class, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The desktop makes a file on a client folder it was given and writes the data at its start,
     * from the engine's thread; returns the client's answer to the write.
     */
    public static boolean desktopWritesFile(String path, byte[] data) throws Exception {
        byte[] name = path.getBytes(StandardCharsets.UTF_8);
        return ENGINE.submit(() -> {
            ReflectionHelpers.callStaticMethod(LibHDP.class, "onCreateFile", ClassParameter.from(byte[].class, name),
                    ClassParameter.from(byte[].class, "file".getBytes(StandardCharsets.UTF_8)));
            return ReflectionHelpers.<Boolean>callStaticMethod(LibHDP.class, "onWriteDataToFile",
                    ClassParameter.from(byte[].class, name), ClassParameter.from(byte[].class, data),
                    ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, (long) data.length));
        }).get();
    }

    /** The desktop asks for the client's printers. */
    public static void requestPrinters() {
        callback("onEnumPrinterList", long.class, last.handle);
    }

    /**
     * The desktop prints a document on the named printer: the job's settings (document name,
     * printer name, paper size, colour, duplex, orientation, paper width and height in the
     * desktop's values, two unused), then the document.
     */
    public static void desktopPrints(String document, String printer, int paperSize, int colorMode, int duplexMode,
                                     int orientation, int paperWidth, int paperHeight, byte[] data) {
        callback("onSetPrintJobInfo", String.class, document, String.class, printer, int.class, paperSize,
                int.class, colorMode, int.class, duplexMode, int.class, orientation, int.class, paperWidth,
                int.class, paperHeight, int.class, 0, int.class, 0);
        callback("onSetPrinterBuffer", int.class, data.length, byte[].class, data);
    }

    /** The desktop asks for the client's cameras, then for one at a size, and starts it. */
    public static void requestCamera(int index, int width, int height) {
        callback("onEnumCameraList", long.class, last.handle);
        callback("onSetCameraResolution", long.class, last.handle, int.class, index, int.class, width,
                int.class, height);
        callback("onStartCamera", long.class, last.handle, int.class, index);
    }

    /** The desktop stops the camera. */
    public static void stopCamera(int index) {
        callback("onPauseCamera", long.class, last.handle, int.class, index);
    }
}
