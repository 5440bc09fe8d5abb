/*
 * Bridges the app to a native remote-desktop session library through static native declarations,
 * thin public wrappers and private callback methods. Most wrappers that take an instance handle
 * return early, or return false, when the handle is 0, and otherwise pass their arguments straight
 * to the matching native method. newInstance sets up logging and global settings before it creates
 * the native instance, and the handle it returns is the first argument of the session wrappers.
 * The on* methods act as callbacks: each looks up the current listener in SessionState and
 * forwards the event to it. The class also keeps shared static state: the client type, the domain,
 * server pen support and the cached VM and app list responses.
 */
package com.huawei.ahdp.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Surface;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdptc.session.UsbInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LibHDP.
 */
public class LibHDP {
    private static final String TAG = "LibHDP";
    /**
     * Cached list responses, replaced as a whole by setVmListRsp and setAppListRsp and returned by
     * their getters as the same object; both are null until they are first set.
     */
    private static GetVMListRsp vmListRsp = null;
    private static GetVMListRsp appListRsp = null;
    /**
     * Defaults to false, and both onServerPenCap and setServerPenSupport overwrite it, so
     * whichever ran last decides what getServerPenSupport reports.
     */
    private static boolean mServerPenSupport;
    /**
     * Held only in this static field: getDomain returns null until setDomain has run, and
     * setDomain stores any value, null included.
     */
    private static String wiDomain;


    public static String keyStore_path;
    public static String keyStore_pass;

    // device type
    public final static int DEVICE_FA = 0x01;
    /**
     * Together with DEVICE_FA these are 1, 2, 4 and 8, so each uses its own bit; setDeviceType
     * passes whatever int it receives to the native side without checking it against them.
     */
    public final static int DEVICE_CP = 0x02;
    public final static int DEVICE_TC = 0x04;
    public final static int DEVICE_ZT3200 = 0x08;

    public static final int SESSION_STATE_LOCK_SCREEN = 7;
    public static final int SESSION_STATE_UNLOCK_SCREEN = 8;

    public static boolean isCloseDone = true;
    /**
     * HDP SUCCESS.
     */
    public static final int hdp_success = 0;

    /**
     * HDP FAIL.
     */
    public static final int hdp_fail = -1;

    /*
     * Client variant and launcher handler, both set by the launcher (MainActivity). The variant is
     * the VERSION_CONFIG meta-data of the manifest; 2 is the type two client of AhdpApplication,
     * whose database has the change-cipher table and no guest table.
     */
    public static final int CLIENT_TYPE_DEFAULT = 1;
    public static final int CLIENT_TYPE_SSL = 2;
    public static final int CLIENT_TYPE_TELECOM = 3;
    public static final int CLIENT_TYPE_UNICOM = 4;
    public static final int CLIENT_TYPE_CHINALIFE = 5;

    /**
     * Starts as 0, which matches none of the CLIENT_TYPE constants, so every is...Client predicate
     * returns false until setClientType runs.
     */
    private static int clientType;

    private static android.os.Handler launcherHandler;

    /**
     * Any int is accepted: a value outside 1 to 5 makes every is...Client predicate return false,
     * just as before the first call.
     */
    public static void setClientType(int type) {
        clientType = type;
    }

    public static boolean isDefaultClient() {
        return clientType == CLIENT_TYPE_DEFAULT;
    }

    public static boolean isSSLClient() {
        return clientType == CLIENT_TYPE_SSL;
    }

    public static boolean isTelecomClient() {
        return clientType == CLIENT_TYPE_TELECOM;
    }

    public static boolean isUnicomClient() {
        return clientType == CLIENT_TYPE_UNICOM;
    }

    public static boolean isChinaLifeClient() {
        return clientType == CLIENT_TYPE_CHINALIFE;
    }

    public static void setHandler(android.os.Handler handler) {
        launcherHandler = handler;
    }

    /**
     * EventListener.
     */
    public interface EventListener {
        /**
         * Session lifecycle callbacks. The onStart callback reaches start2, onDisconnected and
         * onDisconnecting pass only the handle, and mouseEvent gets the raw x and y from
         * onMouseEvent.
         */
        void disconnected(long nDevId);

        void disconnecting(long nDevId);

        void connected(long nDevId, int ret);

        void close(long nDevId, int ret);

        void start2(long nDevId, int ret);

        void mouseEvent(int x, int y);

        void pnaChanged(long nDevId, int status);
    }

    /**
     * WaterMaskListener.
     */
    public interface WaterMaskListener {
        /**
         * The two data methods get text that the callbacks have already decoded from UTF-8 bytes;
         * if decoding throws, they still receive the call with an empty string.
         */
        void updateWaterMask();

        void showWaterMask();

        void updateWaterMaskData(int id, int type, int row, int col, int offsetx, double offsety, String mask);

        void hideWaterMask();

        void delWaterMask();

        void addTextWaterMask(long id, int type, int row, int col, int offsetx, double offsety, String txt);
        void createWaterMask();
    }

    /**
     * CursorChangeListener.
     */
    public interface CursorChangeListener {
        /**
         * updateCursor receives the object that onCursorChange cast to Bitmap, along with the
         * hot-spot coordinates and the visibility flag.
         */
        void updateCursor(Bitmap cursor, int x, int y, boolean visible);

        void setCursorVisible(boolean visible);
    }

    /**
     * CodecListener.
     */
    public interface CodecListener {
        /**
         * onH264Data receives the buffer and the int that onH264DataArrived gets as pos, both
         * unchanged.
         */
        void onH264Data(byte[] data, int size);
    }

    /**
     * UIsetClipboardListener.
     */
    public interface UIsetClipboardListener {
        /**
         * setClipboardText is called even when decoding failed, in which case it receives an empty
         * string.
         */
        void setClipboardText(String msg);
    }


    /**
     * RemoteAppListener.
     */
    public interface RemoteAppListener {
        void onChannelConnected2();
    }


    /**
     * UIEventListener.
     */
    public interface UIEventListener {
        /**
         * Most UI callbacks end here; the boolean from requestAudioRecordPermission goes back as
         * the return value of onRequestAudioRecordPermission.
         */
        void createMainSurface(long nDevId, int width, int height, int widthPx, int heightPx, boolean isOffScreen);
        void updateWrTracker(int heightPx, int widthPx, int widthPxCrop, int heightPxCrop,
                             long framePerSecond, long bytesPerSecond, int frameCount, int byteCount);

        void updateFps(int fps);

        void turnOnMobileMode(long nDevId);

        void setServerGestureCap(long nDevId, int cap);

        void showKeyboard();

        void updateAppList();

        void releaseMainSurface(long nDevId);

        void closeClient();

        void receiveCaretInfo(long nDevId, int x, int y, int width, int height);

        void updateNetStatus(int state);

        void updateServerSessionState(long nDevId, int state);

        void setRunningAppList(byte[] wndList, int wndCount, int maxWndWidth, int maxWndHeight, int iconSize, byte[] appIcon, byte[] wndIcon);

        void setFullSrnVideoFlag(boolean flag);

        boolean requestAudioRecordPermission();
    }

    /**
     * These native methods are bound to a loaded native library when first called; if no library
     * providing them has been loaded, that call throws UnsatisfiedLinkError.
     */
    private native static long nHdpNew(boolean isAuthRespValid);

    /**
     * Free the HDP instance.
     */
    private native static void nHdpFree(long nDevId);

    private native static void nHdpSetHdpSettings(boolean isSideChannelOpen, int realNameAuthenMode);

    /**
     * start the session.
     */
    private native static void nHdpStart(long nDevId);

    /**
     * stop the session.
     */
    private native static void nHdpStop(long nDevId);

    private native static void nHdpClipboardChanged(String msg, int size);

    /**
     * set connection info.
     */
    private native static void nHdpSetConnectionInfo(long nDevId, int size, String str);
    private native static void nHdpSetConnectionInfoLong(long nDevId, String name, String user, String str, String domain);

    private native static void nHdpAuthUnlockAction(long nDevId, String userName, String pwd, String roleName, String authType);

    private native static void nHdpEnableFps(long nDevId, boolean enabled);

    /**
     * set DeviceType.
     *
     * @param deviceFa
     */
    private native static void nHdpSetDeviceType(int deviceFa);

    /**
     * connect.
     */
    private native static void nHdpConnect(long native_instance, boolean fastoffline);

    /**
     * reconnect.
     */
    private native static void nHdpReconnect(long native_instance);


    /**
     * get running app list.
     */
    private native static void nHdpGetRunningAppList(long native_instance);

    /**
     * set hdp app info.
     */
    private native static void nHdpSetAppInfo(long nDevId);


    /**
     * set client info.
     */
    private native static void nHdpSetClientInfo(long nDevId, String version, String majorVersion, String authType, String model, String identity);

    /**
     * notify keyboard info.
     */
    private native static void nHdpNotifyKeyboardMessage(long nDevId, int virKey, int specialKeys);

    /**
     * notify mouse info.
     */
    private native static void nHdpNotifyMouseMessage(long nDevId, int x, int y, int kind, int key, int extra);

    private native static void nHdpNotifyJoyPadMessage(long nDevId, int id, int valid, int len, int cmp, int reserve);

    private native static void nHdpSetMainSurface(long nDevId, Surface surface, boolean isLasted);

    private native static void nHdpRemoveMainSurface(long nDevId);


    /**
     * inject touch event to server.
     */
    private native static void nHdpInjectTouchToServer(long nDevId, List touches, float scaleX, float scaleY);

    private native static boolean nHdpChangeResolution(long nDevId, int w, int h);

    private native static void nHdpDropDecoder(long nDevId);

    private native static void nHdpSendCtrlAltDel(long nDevId);

    private native static void nHdpSendBackspace(long nDevId, int count);

    private native static void nHdpRequestCaretStatus(long nDevId, int status);

    private native static void nHdpRequestCaretInfo(long nDevId, int status);

    private native static void nHdpSendLanguageInfo(long nDevId, int language);

    private native static void nHdpSetEnableHwDecode(boolean enable);

    private native static void nHdpSetDisplayInfo(long nDevId, int w, int h, double den);

    private native static void nHdpInsertUnicode(long nDevId, short unicode, int igme);

    private native static void nHdpSendWindowStatusToServer(long nDevId, boolean foreground);

    private native static void nHdpInitUsbShare(boolean showIcons);

    private native static void nHdpSetEnableUsbShare(boolean isOwnerChanged);
    private native static void nHdpSetMountPathList(String[] mountPathList);

    private native static void nHdpSendDeviceName(String deviceName);

    private native static void nHdpSendInternalStorageName(String storageName);

    private native static void nHdpClearLastBitmap();


    private native static void nHdpSendUnmountPathInfo(String info);
    private native static void nHdpFetchCacheBitmap(long ntvPtr, Bitmap bmp, int width, int height, boolean isUsbFile);
    private native static void nHdpSendClassifyFile(String filePath, boolean isList);
    private native static void nHdpSendClassifyTypeList(String[] packageName);
    private native static void nHdpSendCameraBuffer(int len, int frameId, byte[] inbuf);
    private native static void nHdpSendUsbEncoderBuffer(byte[] inbuf, int len);
    private native static void nHdpSetReconnectFlag(boolean reconnectFlag);

    private native static void nHdpSetRailWindowActive(long nDevId, int id);
    private native static void nHdpSetVagCertPath(String cert_path);
    private native static void nHdpStartRailApp(long nDevId, String id);
    private native static void nHdpShowRemoteAppCenter(String value);
    private native static void nHdpSetPingLogPath(String logPath);
    /**
     * These two native calls take no instance handle, so the handle given to sendCameraList or
     * sendPrinterList only decides whether they are called.
     */
    private native static boolean nHdpSendCameraList(int length, String result);
    private native static boolean nHdpSendPrinterList(int size, String data);

    public static void OnUpdateUiState(int uiStaus) {
    }

    /**
     *  hdp create a new connection instance.
     *
     * @param isAuthRespValid     isAuthRespValid.
     * @return nInstanceId.
     */
    public static long newInstance(boolean isAuthRespValid, int realNameAuthenMode) {
        //init log
        initHdpLog();
        // Settings are pushed before nHdpNew, so the instance is created after they are in place;
        // isAuthRespValid fills the first settings argument and realNameAuthenMode the second.
        nHdpSetHdpSettings(isAuthRespValid, realNameAuthenMode);

        // instance
        long nInstanceId = nHdpNew(false);

        // The wrappers in this class treat 0 as the absence of an instance, so a zero handle turns
        // later calls into no-ops or false results.
        return nInstanceId;
    }

    /**
     * The handle goes straight to nHdpFree with no zero check, unlike most wrappers here.
     */
    public static void freeInstance(long nDevId) {
        nHdpFree(nDevId);
    }

    /**
     * Decodes rgbBuf as an encoded image stream through BitmapFactory; the result is null when the
     * data cannot be decoded, or when an exception, such as one from a null buffer, is caught and
     * logged.
     */
    public static Bitmap maskToBitmap(byte[] rgbBuf, byte[] alphaBuf) {
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(rgbBuf));
        } catch (Exception e) {
            Log.e(TAG, "Error:" + e.getMessage());
        }

        return bmp;
    }

    /**
     *  start the session.
     *
     * @return
     */
    public static boolean start(long stateFlag) {
        // Returns false only for a zero handle; true means only that nHdpStart was called, not
        // that the session has started.
        if (0 == stateFlag) {
            return false;
        }

        nHdpStart(stateFlag);
        return true;
    }

    /**
     * Only a zero handle is rejected; nothing here checks whether a session is already running
     * before nHdpReconnect is called.
     */
    public static boolean reconnect(long stateFlag) {
        // if has started, fail false.
        if (0 == stateFlag) {
            Log.w(TAG, "Reconnect: reconnect, but hdp instance is null.");
            return false;
        }

        nHdpReconnect(stateFlag);
        return true;
    }

    /**
     *  stop the session.
     *
     * @param stateFlag state flag.
     */
    public static void stop(long stateFlag) {
        // A zero handle makes this a silent no-op, so it can be called on a session that was never
        // created.
        if (0 == stateFlag) {
            return;
        }

        nHdpStop(stateFlag);
    }

    /**
     * used to send the coordinate information to low level modules.
     *
     * @param nInstanceId  nInstanceId.
     * @param touchDataArr touchDataArr.
     * @param changed      changed.
     * @param style        style.
     */
    public static void injectTouchToServer(long nInstanceId, List touchDataArr, float changed,
                                           float style) {
        // The two floats go into the scaleX and scaleY positions of the native call; the raw list
        // goes through as it is, with no check on its contents.
        if (0 == nInstanceId) {
            return;
        }

        nHdpInjectTouchToServer(nInstanceId, touchDataArr, changed, style);
    }

    /**
     * change the session resolution.
     *
     * @param ntvPtr ntvPtr.
     * @param width width.
     * @param height height.
     * @return ret.
     */
    public static boolean changeResolution(long ntvPtr, int width, int height) {
        // Returns false for a zero handle, and otherwise whatever nHdpChangeResolution returns.
        if (0 == ntvPtr) {
            return false;
        }

        return nHdpChangeResolution(ntvPtr, width, height);
    }

    /**
     * @param nDevId nDevId.
     */
    public static void removeMainSurface(long nDevId) {
        if (0 == nDevId) {
            return;
        }

        LibHDP.nHdpRemoveMainSurface(nDevId);
    }

    /**
     * @param surface surface.
     */
    public static void setMainSurface(long ntvPtr, Surface surface, boolean isLasted) {
        // Only the handle is checked: a null surface and the isLasted flag reach the native call
        // unchanged.
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpSetMainSurface(ntvPtr, surface, isLasted);
    }

    /**
     * @param unicode unicode.
     */
    public static void insertUnicode(long ntvPtr, short unicode, int flags) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpInsertUnicode(ntvPtr, unicode, flags);
    }

    public static void sendCtrlAltDel(long ntvPtr) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpSendCtrlAltDel(ntvPtr);
    }

    /**
     * count is passed through without a range check, so 0 or a negative value also reaches the
     * native side.
     */
    public static void sendBackspace(long ntvPtr, int count) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpSendBackspace(ntvPtr, count);
    }

    public static void requestCaretStatus(long ntvPtr, int status) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpRequestCaretStatus(ntvPtr, status);
    }

    public static void requestCaretInfo(long ntvPtr, int status) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpRequestCaretInfo(ntvPtr, status);
    }

    public static void sendLanguageInfo(long nDevId, int language) {
        if (0 == nDevId) {
            return;
        }

        LibHDP.nHdpSendLanguageInfo(nDevId, language);
    }

    /**
     * Takes no handle and has no guard; the seven ints keep their order in the native call.
     */
    public static void notifyJoyStickInfo(int n, int n1, int n2, int n3, int n4, int n5, int n6) {
        LibHDP.nHdpNotifyJoyStickInfo(n, n1, n2, n3, n4, n5, n6);
    }

    /**
     * The five ints fill the id, valid, len, cmp and reserve positions of the native call, in that
     * order.
     */
    public static void notifyJoyPad(long ntvPtr, int n, int n1, int n2, int n3, int n4) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpNotifyJoyPadMessage(ntvPtr, n, n1, n2, n3, n4);
    }

    public static void setDeviceType(int deviceType) {
        LibHDP.nHdpSetDeviceType(deviceType);
    }

    public static void setDisplayInfo(long ntvPtr, int w, int h, double den) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpSetDisplayInfo(ntvPtr, w, h, den);
    }

    public static void setEnableHwDecode(boolean enbale) {
        LibHDP.nHdpSetEnableHwDecode(enbale);
    }

    public static void dropDecoder(long ntvPtr) {
        LibHDP.nHdpDropDecoder(ntvPtr);
    }

    public static void setClientInfo(long nDevId, String version, String majorVersion,
                                     String authType, String model, String identity) {
        LibHDP.nHdpSetClientInfo(nDevId, version, majorVersion, authType, model, identity);
    }

    /**
     * isFront fills the foreground position of the native call; the call is skipped for a zero
     * handle.
     */
    public static void sendWindowStatusToServer(long ntvPtr, boolean isFront) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpSendWindowStatusToServer(ntvPtr, isFront);
    }

    /**
     * @param virKey virKey.
     * @param specialKeys specialKeys.
     */
    public static void notifyKeyboard(long ntvPtr, int virKey, int specialKeys) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpNotifyKeyboardMessage(ntvPtr, virKey, specialKeys);
    }

    /**
     * @param x x.
     * @param y y.
     * @param kind kind.
     * @param key key.
     * @param extra extra.
     */
    public static void notifyMouseEvent(long ntvPtr, int x, int y, int kind, int key, int extra) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpNotifyMouseMessage(ntvPtr, x, y, kind, key, extra);
    }

    /**
     * set the connection info and connect.
     * @param name name.
     * @param user user.
     * @return ret.
     */
    public static boolean connect(long ntvPtr, String name, String user, char[] password, String domain) {
        // Nothing reaches the native side for a zero handle or a null password. Otherwise the
        // connection info is set before the connect call, and the char array is copied into a new
        // String for that first call.
        if (0L == ntvPtr || null == password) {
            return false;
        }
        LibHDP.nHdpSetConnectionInfoLong(ntvPtr, name, user,
                new String(password), domain);
        // Always connects with fastoffline false; a true return means only that both native calls
        // were issued.
        LibHDP.nHdpConnect(ntvPtr, false);
        return true;
    }

    /**
     * set the connection info and connect.
     * @param url url.
     * @return ret.
     */
    public static boolean connect(long ntvPtr, String url) {
        if (0 == ntvPtr) {
            Log.e("LibHDP", "ntvPtr is null");
            return false;
        }
        // The size passed is url.length(), the UTF-16 char count, not a byte count. A null url
        // throws NullPointerException here, after the zero check.
        LibHDP.nHdpSetConnectionInfo(ntvPtr, url.length(), url);
        // Uses the same order as the credential overload, setting the info and then connecting
        // with fastoffline false.
        LibHDP.nHdpConnect(ntvPtr, false);
        return true;
    }

    /**
     *  request the running app list.
     */
    public static void getRunningAppList(long ntvPtr) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpGetRunningAppList(ntvPtr);
    }

    /**
     *  get the domain.
     *
     * @return ret.
     */
    public static String getDomain() {
        return wiDomain;
    }

    public static void setDomain(String wi_dmn) {
        wiDomain = wi_dmn;
    }

    public static void enableFps(long ntvPtr, boolean enable) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpEnableFps(ntvPtr, enable);
    }

    public static void authUnlockAction(long ntvPtr, String userName, String pwd, String roleName, String authType) {
        // Only the handle, the user name and the password are checked; a null roleName or authType
        // is passed to the native side as is.
        if (0 == ntvPtr || null == userName || null == pwd) {
            return;
        }

        LibHDP.nHdpAuthUnlockAction(ntvPtr, userName, pwd, roleName, authType);
    }


     private native static void nHdpNotifyJoyStickInfo(int n, int n1, int n2, int n3, int n4, int n5, int n6);

     private static void onUpdateAppListEvnet(int event) {
     }

     private static void onEscapeLazydesk() {
     }

     public static void onProxyState(int state) {
     }

     private static void onServerMouse(long nDevId, int x, int y) {
     }

     private static void onServerMouseMode(long nDevId, int cursor_mode) {
     }


    private static void onStartHDPClientInstance(long ntvPtr) {
    }

    private static void onShowDuplicateConfirmDialog(long ntvPtr) {
    }

    private static void onShowDuplicatePromptDialog(long ntvPtr, int reason) {
    }

    private static void onSetDuplicateConnectStatus() {
    }

    /**
     *  On start.
     *
     * @param ntvPtr ntvPtr.
     * @param ret    ret.
     */
    private static void onStart(long ntvPtr, int ret) {
        Log.v(TAG, "onStart");
        // Like every callback here, this reads the listener from SessionState at the time of the
        // event, so a listener registered or cleared between events applies from the next one;
        // with no listener the event is dropped.
        EventListener eventListener = SessionState.getInstance().getEventListener();
        if (null != eventListener) {
            eventListener.start2(ntvPtr, ret);
        }
    }

    /**
     *  On create main surface.
     */
    private static void onCreateMainSurface(long ntvPtr, int width, int height, int widthPx, int heightPx, boolean isOffScreen) {
        // The six arguments are forwarded in the same order and with the same meaning to
        // createMainSurface.
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();

        if (null != hdpUIEventListener) {
            hdpUIEventListener.createMainSurface(ntvPtr, width, height, widthPx, heightPx, isOffScreen);
        }
    }

    /**
     * current update app list change event.
     *
     * @param event
     */
    private static void onUpdateAppListEvent(int event) {
        // updateAppList takes no argument, so every event value leads to the same refresh.
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();

        if (null != hdpUIEventListener) {
            hdpUIEventListener.updateAppList();
        }
    }

    /**
     *  On connected.
     *
     * @param ntvPtr ntvPtr.
     * @param ret    ret.
     */
    private static void onConnection(long ntvPtr, int ret) {
        // The handle and result are logged before the listener check, so they show in the log even
        // when no listener is registered.
        Log.v(TAG, "onConnection " + ntvPtr + " " + ret);

        EventListener eventListener = SessionState.getInstance().getEventListener();
        if (null != eventListener) {
            eventListener.connected(ntvPtr, ret);
        }
    }

    /**
     *  On disconnected.
     *
     * @param ntvPtr ntvPtr.
     * @param ret    ret.
     */
    private static void onDisconnected(long ntvPtr, int ret) {
        // Only the handle reaches disconnected; the listener gets nothing else from this event.
        EventListener eventListener = SessionState.getInstance().getEventListener();
        if (null != eventListener) {
            eventListener.disconnected(ntvPtr);
        }
    }

    public static void onUsbDevDriverReady() {
        Log.v(TAG, "USB: dev driver ready");
    }

    public static void onUsbListUpdate(UsbInfo[] usbInfos) {
        if (null == usbInfos) {
            return;
        }

        for (UsbInfo usb : usbInfos) {
            Log.v(TAG, "USB: dev list: " + usb);
        }

        // Arrays.asList gives a fixed-size view of the array, so copying it into an ArrayList
        // gives updateDevices a growable list of its own; an empty array still arrives as an empty
        // list.
        ArrayList<UsbInfo> usbInfoArrayList = new ArrayList<>(Arrays.asList(usbInfos));
        AhdpCoreApplication.getInstance().getHwUc().getServerUsbManager().updateDevices(usbInfoArrayList);
    }


    /**
     * Reports false until onServerPenCap or setServerPenSupport has set it.
     */
    public static boolean getServerPenSupport() {
        return mServerPenSupport;
    }

    public static void setServerPenSupport(boolean serverPenSupport) {
        mServerPenSupport = serverPenSupport;
    }
    /**
     * On disconnecting.
     */
    private static void onDisconnecting(long ntvPtr, int ret) {
        EventListener eventListener = SessionState.getInstance().getEventListener();
        if (null != eventListener) {
            eventListener.disconnecting(ntvPtr);
        }
    }

    /**
     * The status int is forwarded unchanged to pnaChanged along with the handle.
     */
    private static void onPna(long ntvPtr, int status) {
        EventListener eventListener = SessionState.getInstance().getEventListener();
        if (null != eventListener) {
            eventListener.pnaChanged(ntvPtr, status);
        }
    }

    /**
     * On close.
     *
     * @param ret int.
     */
    private static void onClose(long ntvPtr, int ret) {
        EventListener eventListener = SessionState.getInstance().getEventListener();
        // The listener reference is logged before the null check, so a missing listener shows up
        // in the log as null.
        Log.i(TAG, "EventListener:" + eventListener);
        if (null != eventListener) {
            Log.i(TAG, "onCloseDone ret:" + ret);
            eventListener.close(ntvPtr, ret);
        }
    }

    /**
     * On close Client.
     */
    public static void onCloseClient() {
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.closeClient();
        }
    }

    /**
     * call back when the server sends the running app list.
     */
    private static void onSetRunningAppList(byte[] am, int num, int max_wnd_x, int max_wnd_y, int cmnt_wd_x, byte[] appicon_by, byte[] wndicon_by) {
        // The arguments map in order: am to wndList, num to wndCount, max_wnd_x to maxWndWidth,
        // max_wnd_y to maxWndHeight, cmnt_wd_x to iconSize, then the two icon buffers.
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.setRunningAppList(am, num, max_wnd_x, max_wnd_y, cmnt_wd_x, appicon_by, wndicon_by);
        }
    }

    /**
     * On mouse event.
     *
     * @param x the x.
     * @param y the y.
     */
    private static void onMouseEvent(int x, int y) {
        EventListener eventListener = SessionState.getInstance().getEventListener();
        Log.i(TAG, "EventListener:" + eventListener);
        if (null != eventListener) {
            // The log labels x as the type; both x and y go unchanged to mouseEvent.
            Log.i(TAG, "onMouseEvent type:" + x);
            eventListener.mouseEvent(x, y);
        }
    }

    /**
     * On cursor change listener interface.
     *
     * @param map    the map.
     * @param hotX   the hot x.
     * @param hotY   the hot y.
     * @param visble the visble.
     */
    private static void onCursorChange(Object map, int hotX, int hotY, boolean visble) {
        // map must be a Bitmap or null; any other type throws ClassCastException here, before the
        // listener is looked up.
        Bitmap cursor = (Bitmap) map;

        CursorChangeListener cursorChangeListener = SessionState.getInstance().getCursorListener();
        if (null != cursorChangeListener) {
            cursorChangeListener.updateCursor(cursor, hotX, hotY, visble);
        }
    }

    /**
     * On turn on server mobile driver.
     *
     * @param ntvPtr the ntvPtr.
     */
    private static void onTurnOnMobileMode(long ntvPtr) {
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.turnOnMobileMode(ntvPtr);
        }
    }

    /**
     * On server gesture capability.
     *
     * @param ntvPtr the ntvPtr.
     */
    private static void onServerGestureCap(long ntvPtr, int cap) {
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.setServerGestureCap(ntvPtr, cap);
        }
    }

    /**
     * On server pen capability.
     */
    private static void onServerPenCap(long ntvPtr, int cap) {

        // Only a cap of exactly 1 turns support on: 0, 2 or -1 all give false. The value
        // overwrites anything set earlier through setServerPenSupport.
        mServerPenSupport = (cap == 1) ? true : false;
        Log.v(TAG, "mServerPenSupport: " + mServerPenSupport);
    }

    /**
     *  update the tracker.
     *
     * @param heightPx           the heightPx.
     * @param widthPx            the widthPx.
     * @param widthPxCrop        the widthPxCrop.
     * @param heightPxCrop       the heightPxCrop.
     * @param framePerSecond     the framePerSecond.
     * @param bytesPerSecond     the bytesPerSecond.
     * @param frameCount         the frameCount.
     * @param byteCount          the byteCount.
     */
    private static void onWrTracker(int heightPx, int widthPx, int widthPxCrop, int heightPxCrop, long framePerSecond,
                                    long bytesPerSecond, int frameCount, int byteCount) {
        // Height comes before width, in the same order as updateWrTracker, so the values are
        // forwarded position for position.
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.updateWrTracker(heightPx, widthPx, widthPxCrop, heightPxCrop, framePerSecond, bytesPerSecond,
                    frameCount, byteCount);
        }
    }

    /**
     *  update the fps.
     *
     * @param fps the calc fps.
     */
    private static void onUpdateFps(int fps) {
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.updateFps(fps);
        }
    }


    /**
     * on Showing keyboard
     *
     * @param a
     */
    private static void onShowingKeyboard(int a) {
        // showKeyboard takes no argument, so every value of a has the same effect.
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.showKeyboard();
        }
    }

    /**
     * on release main surface
     */
    private static void onReleaseMainSurface(long nDevId) {
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.releaseMainSurface(nDevId);
        }
    }

    private static void onReceiveCaretInfo(long nDevId, int x, int y, int width, int height) {
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.receiveCaretInfo(nDevId, x, y, width, height);
        }
    }

    /**
     * waits up to 150 times 20 ms for a codec listener, then hands the data to it.
     */
    private static void onH264DataArrived(byte[] line, int pos) {
        CodecListener codecListener = null;
        int i = 0;
        // Polls at most 150 times with a 20 ms sleep after each miss, about 150 × 20 ms = 3000 ms
        // in all. The first listener found gets the data once and the loop ends; if none appears,
        // the data is never delivered.
        for (; i < 150; i++) {
            codecListener = SessionState.getInstance().getCodecListener();
            if (null != codecListener) {
                codecListener.onH264Data(line, pos);
                break;
            } else {
                try {
                    // The sleep blocks the calling thread; an interrupt is printed and polling
                    // goes on to the next attempt.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Runs only after a miss, because break skips it, so delivery on the first try logs
            // nothing and the counter reaches at most 149.
            Log.i(TAG, "sleep counter " + i);
        }
    }

    private static void on264Data(byte[] data, int size, int param, int param1, int param2, int param3, int param4) {
    }

    /**
     * set clipboard message.
     *
     * @param msg set clipboard message.
     */
    private static void onSetClipboardMessage(byte[] msg) {
        // Starts empty, so a null msg, whose NullPointerException is caught below, still sends ""
        // to the listener. This String constructor replaces malformed UTF-8 with replacement
        // characters instead of throwing.
        String text = "";
        try {
            text = new String(msg, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Set Clipboard Message: Couldn't convert the jbyteArray to UTF-8: " + e.getMessage());
        }

        Log.i(TAG, "setClipboardMsg");
        LibHDP.UIsetClipboardListener listener = SessionState.getInstance().getUIsetClipboardListener();
        if (listener != null) {
            listener.setClipboardText(text);
        }
    }

    /**
     *  notify the net work status changed for UI.
     *
     * @param stateCount the stateCount.
     * @param schedule   the schedule.
     * @param uplink     the uplink.
     * @param downlink   the downlink.
     */
    private static void onNetStatusChanged(int stateCount, int schedule, int uplink, int downlink) {
        // Only stateCount is passed to updateNetStatus; schedule, uplink and downlink go no
        // further than this method.
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.updateNetStatus(stateCount);
        }
    }

    /**
     * server session state changed.
     */
    private static void onServerSessionStateChange(long ntvPtr, int state) {
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.updateServerSessionState(ntvPtr, state);
        }
    }

    /**
     * On full screen video flag.
     *
     * @param showInactive the showInactive.
     */
    private static void onSetFullSrnVideoFlag(boolean showInactive) {
        Log.i(TAG, "LibHDP full_srnflag " + showInactive);
        LibHDP.UIEventListener hdpUIEventListener = SessionState.getInstance().getUIListener();
        if (null != hdpUIEventListener) {
            hdpUIEventListener.setFullSrnVideoFlag(showInactive);
        }
    }

    private static void onShowWaterMask() {
        WaterMaskListener listener = SessionState.getInstance().getWMListener();
        if (null != listener) {
            listener.showWaterMask();
        }
    }

    private static void onHideWaterMask() {
        WaterMaskListener listener = SessionState.getInstance().getWMListener();
        if (null != listener) {
            listener.hideWaterMask();
        }
    }

    private static void onUpdateWaterMask() {
        WaterMaskListener listener = SessionState.getInstance().getWMListener();
        if (null != listener) {
            listener.updateWaterMask();
        }
    }

    /**
     * Decoding happens only when a listener exists; if it throws, updateWaterMaskData is still
     * called, with an empty text.
     */
    private static void onUpdateWaterMaskData(int id, int type, int row, int col, int offsetx, double offsety, byte[] data) {
        WaterMaskListener listener = SessionState.getInstance().getWMListener();
        if (null != listener) {
            String text = "";
            try {
                text = new String(data, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't convert the jbyteArray to UTF-8");
                e.printStackTrace();
            }
            listener.updateWaterMaskData(id, type, row, col, offsetx, offsety, text);
        }
    }

    private static void onCreateWaterMask() {
        WaterMaskListener listener = SessionState.getInstance().getWMListener();
        if (null != listener) {
            listener.createWaterMask();
        }
    }

    private static void onDelWaterMask() {
        WaterMaskListener listener = SessionState.getInstance().getWMListener();
        if (null != listener) {
            listener.delWaterMask();
        }
    }

    /**
     * parent is forwarded as the id argument of addTextWaterMask, with the other values in the
     * same order.
     */
    private static void onAddTextWaterMask(long parent, int type, int row, int col, int offsetx, double offsety, byte[] data) {
        WaterMaskListener listener = SessionState.getInstance().getWMListener();
        if (null != listener) {
            String text = "";
            try {
                text = new String(data, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't convert the jbyteArray to UTF-8");
                e.printStackTrace();
            }
            listener.addTextWaterMask(parent, type, row, col, offsetx, offsety, text);
        }
    }

    /**
     * The remote app listener is looked up per event like the others; with none registered the
     * notice is dropped.
     */
    private static void onChannelConnected() {
        RemoteAppListener remoteAppListener = SessionState.getInstance().getRemoteAppListener();
        if (null != remoteAppListener) {
            remoteAppListener.onChannelConnected2();
        }
    }

    // camera relative methods, set the resolution
    private static void onSetCameraResolution(long ntvPtr, int index, int width, int height) {
        // As in the other camera callbacks, the handle is not forwarded; the listener gets only
        // the index and, here, the width and height.
        CameraListener listener = SessionState.getInstance().getCameraListener();
        if (null != listener) {
            listener.setCameraResolution(index, width, height);
        }
    }

    private static void onEnumCameraList(long ntvPtr) {
        CameraListener listener = SessionState.getInstance().getCameraListener();
        if (null != listener) {
            listener.enumCameraList();
        }
    }

    private static void onStartCamera(long ntvPtr, int index) {
        CameraListener listener = SessionState.getInstance().getCameraListener();
        if (null != listener) {
            listener.startCamera(index);
        }
    }

    private static void onPauseCamera(long ntvPtr, int index) {
        CameraListener listener = SessionState.getInstance().getCameraListener();
        if (null != listener) {
            listener.pauseCamera(index);
        }
    }


    /**
     * The handle only decides whether the call is made; size and listname go to the native side as
     * given, and its boolean is returned.
     */
    public static boolean sendCameraList(long ntvPtr, int size, String listname) {
        if (0 == ntvPtr) {
            return false;
        }
        return LibHDP.nHdpSendCameraList(size, listname);
    }

    // printer relative
    public static boolean sendPrinterList(long ntvPtr, int size, String listname) {
        if (0 == ntvPtr) {
            return false;
        }
        return LibHDP.nHdpSendPrinterList(size, listname);
    }
    /**
     * No arguments reach enumPrinterList; the handle is used only by this method's signature.
     */
    private static void onEnumPrinterList(long ntvPtr) {
        PrinterListener listener = SessionState.getInstance().getPrinterListener();
        if (null != listener) {
            listener.enumPrinterList();
        }
    }

    private static void onSetPrintJobInfo(String cmntStr, String appStr, int nCount, int nPrintJob, int nPrintLight, int nLight,
                                          int max_wnd, int cmmt_x, int reCntStr, int app_wid) {
        // All ten values are forwarded unchanged and in the same order to setPrintJobInfo.
        PrinterListener listener = SessionState.getInstance().getPrinterListener();
        if (null != listener) {
            listener.setPrintJobInfo(cmntStr, appStr, nCount, nPrintJob, nPrintLight, nLight,
                    max_wnd, cmmt_x, reCntStr, app_wid);
        }
    }
    private static void onSetPrinterBuffer(int count, byte[] input) {
        PrinterListener listener = SessionState.getInstance().getPrinterListener();
        if (null != listener) {
            listener.setPrinterBuffer(count, input);
        }
    }

    // File Redirect
    private static boolean onGetClassifyFilesInfoEx(boolean bIsFilterList) {
        // Returns false when no mount-path listener is registered, and otherwise the listener's
        // own answer.
        UIextMountPathListener mListener = SessionState.getInstance().getUIExternalMountPathListener();
        boolean res = false;
        if (null != mListener) {
            res = mListener.getClassifyFilesInfo(bIsFilterList);
        }
        return res;
    }

    private static void onGetMountPathInfoEx(boolean isTypechanged, boolean isClear) {
        UIextMountPathListener mListener = SessionState.getInstance().getUIExternalMountPathListener();
        if (null != mListener) {
            mListener.getMountPathInfo(isTypechanged, isClear);
        }
    }


    /**
     * Like the other file callbacks, this rejects null first, then decodes as UTF-8, then rejects
     * an empty string: a zero-length array decodes to "" and returns false. It also returns false
     * when no listener is registered.
     */
    private static boolean onRequestMediascannerToScanAFileEx(byte[] path) {
        String myPath;
        if (null == path) {
            Log.w(TAG, "FdRedir: Req Media scanner to scan file: empty path");
            return false;
        }
        try {
            myPath = new String(path, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "FdRedir: Req Media scanner to scan file: convert UTF-8 string");
            e.printStackTrace();
            return false;
        }
        if (TextUtils.isEmpty(myPath)) {
            Log.w(TAG, "FdRedir: Req Media scanner to scan file: empty path");
            return false;
        }
        boolean ret = false;

        UIextMountPathListener mListener = SessionState.getInstance().getUIExternalMountPathListener();
        if (null != mListener) {
            ret = mListener.scanMediaFile(myPath);
        }
        return ret;
    }

    /**
     * Returns hdp_fail (-1) for a null or empty path or mode and when no listener exists;
     * otherwise it returns the listener's descriptor, so a -1 from the listener looks the same as
     * these failures.
     */
    private static int onOpenFileDescriptor(byte[] path, byte[] mode) {
        String myPath;
        String myMode;
        if (null == path || null == mode) {
            // The arrays are concatenated as object references, so the log shows identity strings
            // or null, not the decoded text.
            Log.w(TAG, "FdRedir: Req Open Fd: path: " + path + ", mode: " + mode);
            return hdp_fail;
        }
        try {
            myPath = new String(path, StandardCharsets.UTF_8);
            myMode = new String(mode, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "FdRedir: Req create file: convert UTF-8 string");
            e.printStackTrace();
            return hdp_fail;
        }
        if (TextUtils.isEmpty(myPath) || TextUtils.isEmpty(myMode)) {
            Log.w(TAG, "FdRedir: Req create file: empty myPath: " + myPath + ", myMode: " + myMode);
            return hdp_fail;
        }

        int fd = hdp_fail;
        UIextMountPathListener mListener = SessionState.getInstance().getUIExternalMountPathListener();
        if (null != mListener) {
            fd = mListener.onOpenFileDescriptor(myPath, myMode);
        }
        return fd;
    }

    /**
     * Both path and type must be non-null and must decode to non-empty strings; otherwise the
     * request fails with false and no listener call.
     */
    private static boolean onCreateFile(byte[] path, byte[] type) {
        String myPath, myType;
        if (null == path || null == type) {
            Log.w(TAG, "FdRedir: Req create file: path: " + path + ", type: " + type);
            return false;
        }
        try {
            myPath = new String(path, StandardCharsets.UTF_8);
            myType = new String(type, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "FdRedir: Req create file: convert UTF-8 string");
            e.printStackTrace();
            return false;
        }
        if (TextUtils.isEmpty(myPath) || TextUtils.isEmpty(myType)) {
            Log.w(TAG, "FdRedir: Req create file: empty myPath: " + myPath + ", myType: " + myType);
            return false;
        }

        boolean ret = false;
        UIextMountPathListener mListener = SessionState.getInstance().getUIExternalMountPathListener();
        if (null != mListener) {
            ret = mListener.onCreateFile(myPath, myType);
        }
        return ret;
    }

    /**
     * A null or empty path returns false before the listener is looked up.
     */
    private static boolean onDeleteFile(byte[] path) {
        String myPath;
        if (null == path) {
            Log.w(TAG, "FdRedir: Req delete file: empty path");
            return false;
        }
        try {
            myPath = new String(path, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "FdRedir: Req delete file: convert UTF-8 string");
            e.printStackTrace();
            return false;
        }
        if (TextUtils.isEmpty(myPath)) {
            Log.w(TAG, "FdRedir: Req delete file: empty path");
            return false;
        }
        boolean ret = false;
        UIextMountPathListener mListener = SessionState.getInstance().getUIExternalMountPathListener();
        if (null != mListener) {
            ret = mListener.onDeleteFile(myPath);
        }
        return ret;
    }

    /**
     * Both names are required: if either is null or decodes empty, the whole rename fails with
     * false.
     */
    private static boolean onRenameFile(byte[] src, byte[] dst) {
        String mySrc, myDst;
        if (null == src || null == dst) {
            Log.w(TAG, "FdRedir: Req rename file: src: " + src + ", dst: " + dst);
            return false;
        }

        try {
            mySrc = new String(src, StandardCharsets.UTF_8);
            myDst = new String(dst, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "FdRedir: Req rename file: convert UTF-8 string");
            e.printStackTrace();
            return false;
        }

        if (TextUtils.isEmpty(mySrc) || TextUtils.isEmpty(myDst)) {
            Log.w(TAG, "FdRedir: Req rename file: src: " + mySrc + ", dst: " + myDst);
            return false;
        }
        boolean ret = false;
        UIextMountPathListener mListener = SessionState.getInstance().getUIExternalMountPathListener();
        if (null != mListener) {
            ret = mListener.onRenameFile(mySrc, myDst);
        }
        return ret;
    }

    private static boolean onWriteDataToFile(byte[] path, byte[] byteBuffer, long offset, long size) {
        String myPath;
        // Only the path is checked for emptiness. An empty buffer is accepted, and offset and size
        // go to writeFileData exactly as received.
        if (null == path || null == byteBuffer) {
            Log.w(TAG, "FdRedir: Req write data: path: " + path + ", buffer: " + byteBuffer);
            return false;
        }
        try {
            myPath = new String(path, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "FdRedir: Req write data: convert UTF-8 string");
            e.printStackTrace();
            return false;
        }
        if (TextUtils.isEmpty(myPath)) {
            Log.w(TAG, "FdRedir: Req write data: empty path");
            return false;
        }
        boolean ret = false;
        UIextMountPathListener mListener = SessionState.getInstance().getUIExternalMountPathListener();
        if (null != mListener) {
            ret = mListener.writeFileData(myPath, byteBuffer, offset, size);
        }
        return ret;
    }

    @Keep
    private static Object[] onFdListCmd(Object object) {
        return null;
    }

    private static Object onFdFileCmd(Object object) {
        return null;
    }


    /**
     * With no UI listener, the answer is false, the same as a refused permission.
     */
    private static boolean onRequestAudioRecordPermission() {
        UIEventListener mListener = SessionState.getInstance().getUIListener();
        boolean res = false;
        if (null != mListener) {
            res = mListener.requestAudioRecordPermission();
        }
        return res;
    }


    /**
     * File-redirect requests arrive here already decoded from UTF-8: the path, type, mode and
     * rename arguments have been checked to be non-null and non-empty, and writeFileData also gets
     * a non-null buffer.
     */
    public interface UIextMountPathListener {
        boolean scanMediaFile(String path);

        boolean getClassifyFilesInfo(boolean bIsFilterList);

        void getMountPathInfo(boolean isTypechanged, boolean isClear);

        boolean onCreateFile(String path, String type);

        boolean onDeleteFile(String path);

        boolean onRenameFile(String src, String dst);

        boolean writeFileData(String path, byte[] byteBuffer, long offset, long size);

        int onOpenFileDescriptor(String path, String mode);
    }


    /**
     * Receives the camera index exactly as the camera callbacks got it, without the session
     * handle.
     */
    public interface CameraListener {
        void setCameraResolution(int index, int width, int height);

        void enumCameraList();
        void startCamera(int index);
        void pauseCamera(int index);
    }

    /**
     * setPrinterBuffer receives count and the byte array unchanged from onSetPrinterBuffer.
     */
    public interface PrinterListener {
        void enumPrinterList();
        void setPrintJobInfo(String cmntStr, String appStr, int nCount, int nPrintJob, int nPrintLight, int nLight,
                             int max_wnd, int cmmt_x, int reCntStr, int app_wid);
        void setPrinterBuffer(int count, byte[] input);
    }


    public static void onVideoAccStart() {
    }

    public static void onVideoAccStop() {
    }

    public static void onVideoAccClose(int param) {
    }

    public static void onVideoAccStreamPause() {
    }

    public static void onVideoAccClipChanged(int param, int param1, int param2, int param34) {
    }


    public static void onVideoAccVideoData(byte[] param, int param1, boolean param2) {
    }

    public static void onVideoAccStreamStart(String param, int param1, int param2, int param3) {
    }

    public static void onVideoAccStreamStop() {
    }

    // Web View.

    public static void onWebViewStart(String param, int param1, int param2) {
    }

    public static void onWebViewClose(int param) {
    }

    public static void onWebViewShow(int param) {
    }

    public static void onWebViewHide(int param) {
    }

    public static void onWebViewBound(int param, int param1, int param2, int param3, int param4) {
    }

    public static void onWebViewClips(int param, int param1, int param2, int param3, int param4, int param5, int param6) {
    }


    public static void onThirdPlayerClose(int param) {
    }

    private static void onThirdPlayerStart() {
    }


    private static void onThirdPlayerStop() {
    }

    private static void onThirdPlayerVideoStop() {
    }

    private static void onThirdPlayerAudioStop() {
    }


    private static void onThirdPlayerVideoFormat(int param, int param1, int param2) {
    }

    private static void onThirdPlayerSubWinClip(int param, int param1, int param2, int param3) {
    }

    private static void onThirdPlayerVideoData(byte[] param, int param1, boolean param2) {
    }

    private static void onThirdPlayerAudioInit(int param, int param1, int param2, int param3, int param4, int param5) {
    }

    private static void onThirdPlayerAuidoData(byte[] param, int param1) {
    }

    private static void onThirdPlayerAuidoVolume(int param) {
    }

    private static void onSetSupportH265(boolean isSupportH265) {

    }

    /**
     * Returns true regardless of any state.
     */
    public static boolean getUsbOwner() {

        return true;
    }

    /**
     * width and height are scale factors for Matrix.postScale, not pixel sizes: 0.5 and 0.5 turn a
     * 200×100 bitmap into a filtered copy of about 100×50. If either is 0, the input object itself
     * is returned.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
        Bitmap thumbmp = bitmap;
        if (0 != width && 0 != height){
            Matrix matrix = new Matrix();
            matrix.postScale(width, height);
            // Filtering is on, so scaled pixels are interpolated; a null bitmap with non-zero
            // factors throws here at getWidth.
            thumbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return thumbmp;
    }

    public static Bitmap stringToBitmap(String byteStr) {
        try {
            // Flag 0 is Base64.DEFAULT. Invalid Base64 or a null string throws and is caught,
            // giving null, and decodeByteArray also returns null for bytes that are not a
            // decodable image.
            byte[] bitmapArray = Base64.decode(byteStr, 0);
            return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * The handle is checked for 0 and is then the only argument passed to the native call.
     */
    public static void setAppinfo(long nativeHandle){
        if (0 == nativeHandle) {
            return;
        }

        LibHDP.nHdpSetAppInfo(nativeHandle);
    }

    /**
     * Defaults isUsbFile to false and applies the same zero-handle check through the full
     * overload.
     */
    public static void fetchCacheBitmap(long ntvPtr, Bitmap bmp, int width, int height) {
        fetchCacheBitmap(ntvPtr, bmp, width, height, false);
    }

    public static void fetchCacheBitmap(long ntvPtr, Bitmap bmp, int width, int height, boolean isUsbFile) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpFetchCacheBitmap(ntvPtr, bmp, width, height, isUsbFile);
    }

    public static void initUsbShare(boolean showIcons) {
        LibHDP.nHdpInitUsbShare(showIcons);
    }

    /**
     * Returns an empty string when getPackageName throws, including when context is null and a
     * NullPointerException is caught.
     */
    public static String getAppPackageName(Context context) {
        String packageName = "";
        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageName;
    }

    public static void hdpSendDeviceName(String deviceName) {
        LibHDP.nHdpSendDeviceName(deviceName);
    }

    public static void hdpSendInternalStorageName(String storageName) {
        LibHDP.nHdpSendInternalStorageName(storageName);
    }

    /**
     * nDevId only decides whether the call is made; the native method takes no handle.
     */
    public static void clearLastBitmap(long nDevId) {
        if (0 == nDevId) {
            return;
        }

        LibHDP.nHdpClearLastBitmap();
    }

    /**
     * msg and size go to the native side exactly as the caller gives them.
     */
    public static void hdpClipboardChanged(String msg, int size) {
        LibHDP.nHdpClipboardChanged(msg, size);
    }

    public static void hdpSendUnMountPathInfo(String info) {
        LibHDP.nHdpSendUnmountPathInfo(info);
    }

    /**
     * The list is copied into an array sized to match, so an empty list becomes an empty array; a
     * null list throws NullPointerException here.
     */
    public static void setMountPathList(List<String> mountPathList) {
        LibHDP.nHdpSetMountPathList(mountPathList.toArray(new String[mountPathList.size()]));
    }

    public static void sendClassifyFile(String typeName, boolean isNull) {
        LibHDP.nHdpSendClassifyFile(typeName, isNull);
    }

    /**
     * Converted the same way as the mount path list: same order, array of matching size, and a
     * null list throws.
     */
    public static void sendClassifyTypeList(List<String> ExtraMimeTypes) {
        LibHDP.nHdpSendClassifyTypeList(ExtraMimeTypes.toArray(new String[ExtraMimeTypes.size()]));
    }

    /**
     * The handle only decides whether the call is made; length, frameId and the buffer are
     * forwarded unchecked.
     */
    public static void sendCameraBuffer(long ntvPtr, int length, int frameId, byte[] inbuf) {
        if (0 == ntvPtr) {
            return;
        }

        LibHDP.nHdpSendCameraBuffer(length, frameId, inbuf);
    }

    /**
     * Has no handle and no guard; the buffer and length are forwarded as given.
     */
    public static void sendUsbEncoderBuffer(byte[] inbuf, int lenth) {
        LibHDP.nHdpSendUsbEncoderBuffer(inbuf, lenth);
    }


    /**
     * Global flag with no handle; the value goes straight to the native side.
     */
    public static void setReconnectFlag(boolean reconnectFlag) {
        LibHDP.nHdpSetReconnectFlag(reconnectFlag);
    }

    public static GetVMListRsp getVmListRsp() {
        return vmListRsp;
    }

    /**
     * The reference is stored before the two preparation calls run on that same object, so
     * getVmListRsp returns the prepared instance; null clears the cache and skips them.
     */
    public static void setVmListRsp(GetVMListRsp getVMListRsp) {
        vmListRsp = getVMListRsp;
        if (getVMListRsp != null) {
            getVMListRsp.setHanYuPinYin();
            getVMListRsp.setAppCgyName();
        }
    }

    public static GetVMListRsp getAppListRsp() {
        return appListRsp;
    }

    /**
     * Works like setVmListRsp for the separate app-list cache, with the same null handling.
     */
    public static void setAppListRsp(GetVMListRsp getAppListRsp) {
        appListRsp = getAppListRsp;
        if (getAppListRsp != null) {
            getAppListRsp.setHanYuPinYin();
            getAppListRsp.setAppCgyName();
        }
    }

    /**
     * index is passed as the id argument of the native call once the handle is non-zero.
     */
    public static void setRailWindowActive(long nDevId, int index) {
        if (0 == nDevId) {
            return;
        }
        LibHDP.nHdpSetRailWindowActive(nDevId, index);
    }

    /**
     * Both a zero handle and a null path make this a no-op; an empty path is still forwarded.
     */
    public static void startRailApp(long nDevId, String exePath) {
        if ((0L == nDevId) || (null == exePath)) {
            return;
        }

        LibHDP.nHdpStartRailApp(nDevId, exePath);
    }
    public static void setVagCertPath(String cer_path) {
        LibHDP.nHdpSetVagCertPath(cer_path);
    }

    public static void showRemoteAppCenter(String URL) {
        LibHDP.nHdpShowRemoteAppCenter(URL);
    }

    /**
     * USB policy is on only when dynamic enable is set and the version is at least 1: (true, 2)
     * enables it, (true, 0) and (false, 5) disable it.
     */
    public static void onUsbPolicyUpdate(boolean isDynamicEnable, int versionNu) {
        Log.v(TAG, "usb version: " + versionNu);

        if (isDynamicEnable && versionNu >= 1) {
            AhdpCoreApplication.getInstance().getHwUc().setUsbPolicy(true);
        } else {
            AhdpCoreApplication.getInstance().getHwUc().setUsbPolicy(false);
        }
    }

    /**
     * Writes a banner with the process id, then sends the log directory with "/" appended to the
     * native side as the ping log path; when Log.getLogDir returns null, no path is sent.
     */
    private static void initHdpLog() {
        Log.v(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        Log.v(TAG, "Start Client Log: " + android.os.Process.myPid());
        Log.v(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        String path = Log.getLogDir();
        if (path == null) {
            return;
        }
        Log.v(TAG, "Set Ping log path");
        nHdpSetPingLogPath(path + "/");
    }
}
