package stubs.engine;

import android.graphics.Bitmap;
import android.view.Surface;

import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.session.gesture.PointerInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
}
