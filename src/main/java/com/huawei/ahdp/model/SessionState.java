/*
 * Keeps one process-wide native remote-desktop session handle, mNtvPtr, and forwards input,
 * display, device and session-control calls to static LibHDP methods along with that handle. The
 * constructor loads the c++_shared and AhdpBase native libraries, and LoadHdpV1Library loads Ahdp
 * separately when asked. A session is created by startConnect or startReConnect, which get a
 * handle from LibHDP.newInstance and then connect. beginSession starts it, and releaseSession
 * stops it, frees it and zeroes the field. Most forwarding methods do nothing, or return false,
 * while the handle is 0, and processCtrlAltDel and sendBackspace fall back to HdpNatives instead.
 */
package com.huawei.ahdp.model;

import android.graphics.Bitmap;
import android.view.Surface;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.service.LibHDP.CameraListener;
import com.huawei.ahdp.service.LibHDP.CodecListener;
import com.huawei.ahdp.service.LibHDP.CursorChangeListener;
import com.huawei.ahdp.service.LibHDP.EventListener;
import com.huawei.ahdp.service.LibHDP.PrinterListener;
import com.huawei.ahdp.service.LibHDP.RemoteAppListener;
import com.huawei.ahdp.service.LibHDP.UIEventListener;
import com.huawei.ahdp.service.LibHDP.UIextMountPathListener;
import com.huawei.ahdp.service.LibHDP.UIsetClipboardListener;
import com.huawei.ahdp.service.LibHDP.WaterMaskListener;
import com.huawei.ahdp.utils.Log;

import java.util.List;

public class SessionState {
    private static final String TAG = "SessionState";

    /**
     * Lazily created single instance handed out by getInstance; it is never reset to null in this
     * class.
     */
    private static SessionState sessionInstance = null;

    /**
     * Native session handle, where 0 means no session. Set only by the connect methods and cleared
     * only by releaseSession.
     */
    private long mNtvPtr = 0;

    /**
     * Reused by hdp_capture_screen across calls. It is created once at the first capture's size
     * and kept after that.
     */
    Bitmap cache_bitmap = null;

    /**
     * Each listener field is only stored and returned here and none is invoked in this class. Each
     * setter replaces the previous value, including with null.
     */
    private EventListener eventListener = null;

    private UIEventListener uiListener = null;

    private CodecListener codecListener = null;

    private CameraListener cameraListener = null;

    private PrinterListener printerListener = null;

    private CursorChangeListener cursorListener = null;

    private WaterMaskListener watermaskListener = null;

    private UIextMountPathListener uiExtMountPathListener = null;

    private UIsetClipboardListener uiSetClipboardListener = null;

    private RemoteAppListener remoteAppListener = null;

    private SessionState() {
        try {
            android.util.Log.i(TAG, "Being load AhdpBase");
            // The shared C++ runtime is loaded before AhdpBase. A failure of either load is only
            // logged, so the instance is still created and returned as normal.
            System.loadLibrary("c++_shared");
            System.loadLibrary("AhdpBase");
        } catch (UnsatisfiedLinkError ule) {
            android.util.Log.e(TAG, "load Library Failed:" + ule.toString());
        }
    }

    public static SessionState getInstance() {
        // Double-checked creation: the outer check skips the lock once the instance exists, and
        // the inner check, under the class lock, stops two threads that both saw null from each
        // building an instance.
        if (sessionInstance == null) {
            synchronized (SessionState.class) {
                if (sessionInstance == null) {
                    sessionInstance = new SessionState();
                }
            }
        }
        return sessionInstance;
    }

    // Waits up to 20 x 500 ms for the previous session to finish closing.
    private boolean tryConnect() {
        int trytime = 0;
        // Returns true as soon as isCloseDone is seen true. Otherwise it gives up after 20 sleeps,
        // and an interrupted sleep still counts as one try.
        while (!LibHDP.isCloseDone && trytime < 20) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            trytime++;
        }
        // A count of 20 means the loop ended on the limit, so a close that finishes during the
        // 20th sleep still yields false.
        if (trytime >= 20) {
            Log.v(TAG, "can't connect by now. try again.");
            return false;
        }
        return true;
    }

    public void LoadHdpV1Library() {
        try {
            Log.i(TAG, "Being load Ahdp");
            // Loaded on demand, apart from the constructor's libraries; failure is logged and
            // swallowed, and the caller gets no result.
            System.loadLibrary("Ahdp");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "LoadHdpV1Library Failed:" + ule.toString());
        }
    }

    public void authUnlockAction(String username, String passwd, String domain,
                                 String auth) {
        // The field is read once into a local so that the value checked against 0 is the same
        // value handed to the native call.
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }

        LibHDP.authUnlockAction(mi, username, passwd, domain, auth);
    }

    public boolean beginSession() {
        Log.i(TAG, "Begin session...");
        // Unlike most forwarding methods this does not check for a zero handle before calling
        // LibHDP.start, so a connect method is expected to have stored a nonzero handle first.
        boolean res = LibHDP.start(mNtvPtr);
        return res;
    }

    public boolean changeResolution(int width, int height) {
        // Returns false both when no session exists and when the native call refuses, so false
        // alone does not tell the two apart.
        if (mNtvPtr != 0) {
            return LibHDP.changeResolution(mNtvPtr, width, height);
        }
        return false;
    }

    public void clearLastBitmap() {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }

        LibHDP.clearLastBitmap(mi);
    }

    public void enableFps(boolean show) {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }
        LibHDP.enableFps(mi, show);
    }

    /**
     * True while a native V1 session handle is held.
     */
    public boolean hasSession() {
        return mNtvPtr != 0;
    }

    public CameraListener getCameraListener() {
        return cameraListener;
    }

    public CodecListener getCodecListener() {
        return this.codecListener;
    }

    public CursorChangeListener getCursorListener() {
        return cursorListener;
    }

    /**
     * description: this method returns eventListener.<BR>
     */
    public EventListener getEventListener() {
        return eventListener;
    }

    public PrinterListener getPrinterListener() {
        return printerListener;
    }

    public RemoteAppListener getRemoteAppListener() {
        return this.remoteAppListener;
    }

    public void getRunningAppList() {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }
        LibHDP.getRunningAppList(mi);
    }

    public UIextMountPathListener getUIExternalMountPathListener() {
        return this.uiExtMountPathListener;
    }

    public UIEventListener getUIListener() {
        return this.uiListener;
    }

    public UIsetClipboardListener getUIsetClipboardListener() {
        return this.uiSetClipboardListener;
    }

    public WaterMaskListener getWMListener() {
        return this.watermaskListener;
    }

    public Bitmap get_cache_bitmap() {
        return cache_bitmap;
    }

    public void hdp_capture_screen(int width, int height) {
        if (mNtvPtr == 0) {
            return;
        }
        // The bitmap is sized only on first use, and the native fetch always uses the bitmap's own
        // size. Example: a first call with 1920 by 1080 creates the bitmap, and a later call with
        // 1280 by 720 still fills that 1920 by 1080 bitmap.
        if (cache_bitmap == null) {
            cache_bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        }
        LibHDP.fetchCacheBitmap(mNtvPtr, cache_bitmap,
                cache_bitmap.getWidth(), cache_bitmap.getHeight());

    }

    public void injectTouchToServer(List touchs, float scaleW, float scaleH) {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }

        LibHDP.injectTouchToServer(mi, touchs, scaleW, scaleH);
    }

    public void insertUnicode(short keyCode, int flags) {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }

        LibHDP.insertUnicode(mi, keyCode, flags);
    }

    public void processCtrlAltDel() {
        // With a session the key combination goes through LibHDP; without one it is sent through
        // HdpNatives, which needs no handle.
        if (mNtvPtr != 0) {
            LibHDP.sendCtrlAltDel(mNtvPtr);
        } else {
            HdpNatives.nHdpInputCtrlAltDel();
        }
    }

    public void processJoyPadKey(int code, int action, int lx, int ly, int rx) {
        if (mNtvPtr != 0) {
            LibHDP.notifyJoyPad(mNtvPtr, code, action, lx, ly, rx);
        }
    }

    public void processMouseEvent(int keyCode, int first, int second,
                                  int third, int fourth) {
        if (mNtvPtr != 0) {
            LibHDP.notifyMouseEvent(mNtvPtr, keyCode, first, second, third, fourth);
        }
    }

    public void processUnicodeKey(int keyCode, int flags) {
        if (mNtvPtr != 0) {
            LibHDP.notifyKeyboard(mNtvPtr, keyCode, flags);
        }
    }

    /**
     * description: this method makes keybord press some virtual keys.<BR>
     */
    public void processVirtualKey(int keyCode, int flags) {
        // Makes exactly the same LibHDP.notifyKeyboard call as processUnicodeKey.
        if (mNtvPtr != 0) {
            LibHDP.notifyKeyboard(mNtvPtr, keyCode, flags);
        }
    }

    public void releaseMainSurface() {
        if (mNtvPtr != 0) {
            LibHDP.removeMainSurface(mNtvPtr);
        }
    }

    public boolean releaseSession() {
        // The session is stopped before its handle is freed. The field is zeroed and true returned
        // on every path, so a call with no session only resets the field.
        if (mNtvPtr != 0) {
            Log.v(TAG, "release session start");
            LibHDP.stop(mNtvPtr);
            LibHDP.freeInstance(mNtvPtr);
            Log.v(TAG, "release session over");
        }
        mNtvPtr = 0;
        return true;
    }

    public void requestCareInfo(int kind) {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }
        LibHDP.requestCaretInfo(mi, kind);
    }

    public void requestCareStatus(int kind) {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }
        LibHDP.requestCaretStatus(mi, kind);
    }

    public void sendBackspace(int count) {
        if (mNtvPtr != 0) {
            LibHDP.sendBackspace(mNtvPtr, count);
        } else {
            HdpNatives.nHdpInputBackSpace(count);
        }
    }

    public void sendCameraBuffer2Server(int result, int buff_size,
                                        byte[] cameraBuffer) {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }

        LibHDP.sendCameraBuffer(mi, result, buff_size, cameraBuffer);
    }

    public boolean sendCameraList(int num, String camera_list) {
        long mi = mNtvPtr;
        // Returns false without a session; otherwise the result comes from the native call.
        if (mi == 0)
            return false;
        return LibHDP.sendCameraList(mi, num, camera_list);
    }

    public void sendLanguageInfo(int lang) {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }
        LibHDP.sendLanguageInfo(mi, lang);
    }

    public boolean sendPrinterList(int num, String printInfo) {
        long mi = mNtvPtr;
        if (mi == 0)
            return false;
        return LibHDP.sendPrinterList(mi, num, printInfo);
    }

    @Deprecated
    public void sendWindowStatusToServer(boolean isForeground) {
        // Both outcomes are logged, and the caller gets no indication which one happened.
        if (mNtvPtr != 0) {
            Log.i(TAG, "mNtvPtr != 0, sendWindowStatusToServer");
            LibHDP.sendWindowStatusToServer(mNtvPtr, isForeground);
        } else {
            Log.i(TAG, "sendWindowStatusToServer failed! mNtvPtr == 0");
        }
    }

    public void setAppinfo() {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }

        LibHDP.setAppinfo(mi);
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void setClientInformation(String serverName, String serverVersion,
                                     String osType, String deviceType, String clientVersion) {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }

        LibHDP.setClientInfo(mi, serverName, serverVersion, osType, deviceType, clientVersion);
    }

    public void setCodecListener(CodecListener codecListener) {
        this.codecListener = codecListener;
    }

    public void setCursorListener(CursorChangeListener listener) {
        cursorListener = listener;
    }

    public void setDisplayInfo(int width, int height, double scale) {
        if (mNtvPtr != 0){
            LibHDP.setDisplayInfo(mNtvPtr, width, height, scale);
        }
    }

    /**
     * description: set {@link #eventListener} with given parameter.<BR>
     */
    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void setMainSurface(Surface surface, boolean isGfx) {
        if (mNtvPtr != 0) {
            LibHDP.setMainSurface(mNtvPtr, surface, isGfx);
        }
    }

    public void setPrinterListener(PrinterListener listener) {
        this.printerListener = listener;
    }

    public void setRailWindowActive(int windowId) {
        long mi = mNtvPtr;
        if (mi == 0) {
            return;
        }
        LibHDP.setRailWindowActive(mi, windowId);
    }

    public void setRemoteAppListener(RemoteAppListener listener) {
        remoteAppListener = listener;
    }

    public void setUIExtMountPathListener(UIextMountPathListener listener) {
        this.uiExtMountPathListener = listener;
    }

    public void setUIListener(UIEventListener listener) {
        this.uiListener = listener;
    }

    public void setUIsetClipboardListener(UIsetClipboardListener listener) {
        this.uiSetClipboardListener = listener;
    }

    public void setWaterMaskListener(WaterMaskListener listener) {
        this.watermaskListener = listener;
    }

    public boolean startConnect(String info, String usr, char[] pwd,
                                String domain, boolean isWebcodec, int width) {
        // Waits for any previous close to finish, replaces an existing handle, creates a new
        // native instance and connects. It returns false if the wait times out or newInstance
        // yields 0, and otherwise returns the connect result.
        if (!tryConnect()) {
            return false;
        }
        if (mNtvPtr != 0) {
            Log.v(TAG, "mNtvPtr is not null, goto release Session.");
            releaseSession();
        }
        // The handle is stored before connect runs, so after a failed connect mNtvPtr stays
        // nonzero until releaseSession or the next connect replaces it.
        mNtvPtr = LibHDP.newInstance(isWebcodec, width);
        if (mNtvPtr == 0) {
            return false;
        }
        boolean res = LibHDP.connect(mNtvPtr, info, usr, pwd, domain);
        return res;
    }

    /**
     * Does nothing without a session; otherwise asks the native session to start the remote
     * application with the given id.
     */
    public void startRailApp(String appId) {
        long mi;
        if (mNtvPtr == 0)
            return;

        mi = mNtvPtr;
        LibHDP.startRailApp(mi, appId);
    }

    public boolean startReConnect(boolean useWebcodec, int display_Num) {
        Log.v(TAG, "startReConnect.");
        // The reconnect flag is set before the old session is released and is not cleared on any
        // path here. Unlike startConnect, this path does not wait through tryConnect.
        LibHDP.setReconnectFlag(true);
        // Called unconditionally because releaseSession handles a zero handle by only resetting
        // the field.
        releaseSession();
        mNtvPtr = LibHDP.newInstance(useWebcodec, display_Num);
        if (mNtvPtr == 0) {
            return false;
        }
        // Reconnects the new instance with no credentials or address passed here.
        boolean res = LibHDP.reconnect(mNtvPtr);
        return res;
    }

    /**
     * Follows the same wait, release, create and connect sequence as the credential overload, but
     * connects with only the url string.
     */
    public boolean startConnect(String url, boolean isWebcodec, int display_Num) {
        Log.i(TAG, "startConnect url: ");
        if (!tryConnect()) {
            Log.v(TAG, "try connect failed.");
            return false;
        }
        if (mNtvPtr != 0) {
            Log.v(TAG, "mNtvPtr is not null, goto release Session.");
            releaseSession();
        }
        mNtvPtr = LibHDP.newInstance(isWebcodec, display_Num);
        if (mNtvPtr == 0) {
            Log.e(TAG, "mNtvPtr is null");
            return false;
        }

        // As in the other overload, a false result leaves the new handle in place.
        boolean res = LibHDP.connect(mNtvPtr, url);

        return res;
    }
}
