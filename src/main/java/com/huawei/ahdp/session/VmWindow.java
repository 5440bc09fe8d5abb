/*
 * Runs one remote VM session as an Activity. onCreate reads the launch extras, builds the session
 * views (scroll view, touch pad, edit text, extend key bar, floating menu) and binds VmService.
 * When the service connects, the window registers its callback and starts or resumes the session.
 * Service state reports are posted to the main thread, where they can show an error dialog or
 * finish the window with a result intent. Local key, mouse and touch input reaches the remote side
 * through KeyboardMapper, using scale factors that updateResolution computes and that the cursor
 * and touch code then read. Most exits pass through exitVm or finish, which stop token renewal
 * before onDestroy ends the service binding.
 */
package com.huawei.ahdp.session;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Keep;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.clipboard.HdpClipboardPlugin;
import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.control.DrawerHandler;
import com.huawei.ahdp.control.HwBottomFragment;
import com.huawei.ahdp.control.HwFab;
import com.huawei.ahdp.control.UpdateVmList;
import com.huawei.ahdp.control.sbc.app.AppListView;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.fdredir.HdpFdRedirPlugin;
import com.huawei.ahdp.listener.BackGroundRunningTask;
import com.huawei.ahdp.listener.EditTextViewListener;
import com.huawei.ahdp.listener.ExtendKeyBarHandler;
import com.huawei.ahdp.listener.MouseMoveTimerTask;
import com.huawei.ahdp.listener.NetWorkStateListener;
import com.huawei.ahdp.listener.PinchZoomListener;
import com.huawei.ahdp.listener.RootViewLayoutListener;
import com.huawei.ahdp.listener.ScreenOrientationListener;
import com.huawei.ahdp.listener.ScrollViewLayoutListener;
import com.huawei.ahdp.listener.SessionCapturedPointerListener;
import com.huawei.ahdp.listener.SessionInputDeviceListener;
import com.huawei.ahdp.listener.SessionRootViewHoverListener;
import com.huawei.ahdp.listener.SessionRootViewMotionListener;
import com.huawei.ahdp.listener.SessionRootViewTouchListener;
import com.huawei.ahdp.listener.SessionTimerListener;
import com.huawei.ahdp.listener.SessionViewGestureHandler;
import com.huawei.ahdp.listener.SessionVirtualKeyListener;
import com.huawei.ahdp.listener.SurfaceViewTouchListener;
import com.huawei.ahdp.listener.hdp.NativeVmListenerImpl;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.preference.PreferenceUtil;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.gesture.CapturedManager;
import com.huawei.ahdp.session.gesture.TouchIndicatorView;
import com.huawei.ahdp.session.operate.IVmOperate;
import com.huawei.ahdp.session.tools.FpsView;
import com.huawei.ahdp.session.tools.TestInterface;
import com.huawei.ahdp.utils.InputDeviceDetector;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.ModelUtils;
import com.huawei.ahdp.utils.NetWorkStateReceiver;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.utils.vkeyboard.KeyboardHeightObserver;
import com.huawei.ahdp.utils.vkeyboard.KeyboardHeightProvider;
import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;
import com.huawei.ahdp.virtualkeyboard.IHwVirtualKeyBoardManager;
import com.huawei.ahdp.wi.cs.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Besides the Activity lifecycle, it answers test queries through getTestValue and receives
 * soft-keyboard height changes through onKeyboardHeightChanged; the height observer is attached
 * only between onResume and onPause.
 */
public class VmWindow extends BaseAppCompatActivity implements TestInterface, KeyboardHeightObserver
{
    private static final String TAG = "VmWindow";

    /**
     * Request code that onActivityResult answers by reloading all settings.
     */
    private static final int REQ_SESSION_SETTINGS = 2;

    protected static final int REQ_ADVANCED_SETTING = 5;
    /**
     * Request code that onActivityResult answers by reloading the extend key bar keys and then
     * reopening the keyboard.
     */
    public static final int REQ_EXTEND_KEYBAR_SETTINGS = 1;

    /**
     * Server gestures are switched on for the scroll view and the surface only while both
     * serverGesture and gestureInteractive are true; see updateScrollAndSurface and
     * updateResolution.
     */
    private boolean serverGesture;
    private boolean gestureInteractive;

    /* 1: portrait - 2: landscape */
    private int orientation;

    public static final int SCROLL_SIZE = 120;

    private InputManager inputManager;

    private VmService vmService;
    /**
     * Set by onServerUrlSet and cleared by showExitDialog or by the cancel button of the switch
     * dialog. It goes back to the caller in the exitVm result.
     */
    private String vmSid = null;
    /**
     * Set when a disconnect report arrives while the window is paused; onResume then finishes with
     * the token result instead of showing the session.
     */
    private boolean vmDisconnected;

    /**
     * Last remote width passed to updateResolution, in remote pixels; every scale factor is
     * measured against it.
     */
    private int resolutionWidth;

    private int resolutionHeight;

    /**
     * Only held and exposed through the getter and setter; nothing here reads its entries.
     */
    private SparseArray<Boolean> sparseFlags = new SparseArray<>();

    /**
     * Taken from the launch intent. When true, token renewal is not started and the control-center
     * fragment is created with a pending refresh.
     */
    private boolean lowVersionStyle = false;

    /**
     * Stays null until the first updateResolution creates it and adds it to the scroll view, which
     * is why most calls check it for null first.
     */
    private HdpSurfaceView surfaceView;

    /**
     * Set by reqAdvancedSetting and cleared again by reloadSettings; read by others through
     * isNeedRunBackground.
     */
    protected boolean mIsNeedRunBackground = false;

    /* HdpClipboardPlugin */
    private HdpClipboardPlugin clipboardPlugin;
    /* VM file redirect */
    private HdpFdRedirPlugin fdRedirPlugin;

    /**
     * Parent of the touch indicator and extend key bar. Its size is used to centre the touch-pad
     * cursor, and updateNotchLayout may give it margins.
     */
    private FrameLayout sessionRoot;

    private TouchPadView touchPad;
    private EditTextView editText;
    /**
     * Reports soft-keyboard height changes. show() is posted in onCreate, the observer is attached
     * in onResume and detached in onPause, and the provider is closed in onDestroy.
     */
    private KeyboardHeightProvider heightProvider;
    private ExtendKeyBarHandler extendKeyHandler;
    /**
     * Tracks whether a keyboard, system or virtual QWERTY, is up. isSystemKeyboardShown overwrites
     * it with a live probe.
     */
    private boolean keyboardVisible;

    /**
     * Restored from shared preferences in onCreate and written back by toggleTouchPadMode, so the
     * mode survives the next launch.
     */
    private boolean touchPadMode;
    /**
     * Cursor size factor, range 1.0 to 2.0, set from the stored setting in loadSettings.
     */
    private float cursorScale;
    private int pointerOffsetY;
    private int keyboardHeight;

    private boolean fpsEnabled;
    private ScrollView2D scrollView;
    private FrameLayout rootFrame;
    private TouchIndicatorView touchIndicator;
    private boolean circleDevice;
    /**
     * Last raw touch position in view pixels; handleMouseEvent sets both to -1 after any button
     * change.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Margin in dp worked out for circle devices; updateNotchLayout converts it to pixels before
     * applying it.
     */
    private int circleMargin = 0;
    private SessionExtendKeyBar extendKeyBar;
    private Bundle launchExtras = null;

    /**
     * Wraps pointer capture on rootFrame. It is null until onCreate creates it, so every caller
     * checks for null.
     */
    private CapturedManager capturedManager = null;
    /**
     * While true, moveCursorBy moves only the local cursor and sends no MOUSE_MOVE. The setter
     * sets it, and onPointerCaptureChanged clears it when capture is lost.
     */
    private boolean pointerCaptured = false;
    private SessionInputDeviceListener inputDeviceListener;

    /* Cursor decimal moving */
    private float remainderX = 0;
    /**
     * Fractional parts carried between moveCursorBy calls, so slow motions build up into whole
     * pixels instead of being lost to rounding.
     */
    private float remainderY = 0;
    private float scaledRemainderX = 0;
    private float scaledRemainderY = 0;

    /**
     * View size divided by remote resolution on each axis, set by updateResolution. They stay 1
     * until the first resolution arrives.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    /**
     * Current zoom; updateResolution starts it at scaleMin, the larger of scaleX and scaleY, and
     * sets scaleMax to twice that.
     */
    private float scale = 1;
    private float scaleMin = 1;
    private float scaleMax = 1;

    /**
     * scale divided by scaleX and by scaleY; passed to KeyboardMapper so pointer positions map
     * back to remote pixels.
     */
    private float scaleRatioX = 1;
    private float scaleRatioY = 1;

    /**
     * Button bitmask from convertButtonState: 1 primary, 2 secondary, 4 the 0x80 button.
     * handleMouseEvent compares each event against it.
     */
    private int buttonState;

    /**
     * While true, updateResolution does not resend the touch-pad cursor position to the remote
     * side.
     */
    private boolean cursorSyncPending;

    /* set by the captured pointer listener while a mouse button is held */
    private boolean mousePressed;

    /* set when the session is quit because the app went to the background */
    private boolean quitInBackground;

    /* virtual keyboard  */
    private boolean systemKeyboardWanted = false;
    /**
     * Manager for the on-screen QWERTY keyboard. It is set up in onCreate and destroyed and nulled
     * in onDestroy.
     */
    private IHwVirtualKeyBoardManager virtualKeyboard;

    /* floating button menu */
    private HwFab floatingButton = null;

    /* floating app list layer anchored to the floating button */
    private AppListView appListView;

    /**
     * Content view whose hover, touch and generic-motion listeners take most local input. Its
     * width is the horizontal size used for scaling.
     */
    private SrFrameLayout contentLayout;
    /**
     * Set true on every configuration change and readable or clearable by others through the
     * accessors.
     */
    private boolean configChanged;
    /* bottomLayout fragment. */
    private HwBottomFragment bottomFragment = null;

    /**
     * Registered for connectivity changes in onResume and unregistered in onPause; the two calls
     * must stay paired.
     */
    private NetWorkStateReceiver networkReceiver = new NetWorkStateReceiver();
    private int rotation;
    /**
     * True when the display was at 270 degrees during the last updateNotchLayout.
     */
    private boolean rotation270;

    /**
     * Loading overlay; onCreate hides it after 5 s whether or not the session has connected.
     */
    private FrameLayout waitLayout;

    /**
     * True between onResume and onPause. The disconnect handler uses it to choose between
     * finishing now and deferring to onResume.
     */
    private boolean resumed;

    /**
     * Flags read from HDPSettings by loadSettings; each is true only when the stored value is 1.
     */
    private boolean bgRunEnabled;
    private boolean autoLock;
    private boolean unicodeKeyboard;
    private boolean serverCursor;
    private boolean gestureOptimize;
    private boolean mobileToast;
    private FpsView fpsView;
    private boolean padPcMode;
    private boolean phonePcMode;

    /* scrollview gesture */
    private boolean touchingGesture;

    /**
     * When true, onDestroy skips vmService.terminate. handleSessionMenu sets it on the home item
     * unless accessMode is 1002.
     */
    private boolean logoffRequested = false;
    /**
     * lastRotateTime, lastChangeState and backPending are used only by onKeyboardHeightChanged, to
     * delay a keyboard report that comes right after a system bar visibility change.
     */
    private long lastRotateTime;
    private int lastChangeState;
    private boolean backPending;

    /* Restoration Tag */
    private boolean restoreNeeded = false;

    /**
     * Created in onCreate, enabled by applyOrientation when landscape is locked, and disabled in
     * onDestroy.
     */
    private ScreenOrientationListener orientationListener;
    /**
     * Passed to surfaceView.setCodecPending at the end of reloadSettings.
     */
    private boolean gestureEnabled;
    /**
     * Each dialog field holds at most one dialog; the old one is dismissed before a new one
     * replaces it.
     */
    private CustomAlertDialog logoutDialog;
    private CustomAlertDialog errorDialog;

    /**
     * Token from the launch intent, used to start token renewal in onCreate.
     */
    private String token;
    /**
     * While the control center is shown, gaining focus does not recapture the pointer.
     */
    boolean controlCenterShown = false;

    /**
     * Set after the language-info flag 1 is sent when the system keyboard is toggled. Cleared
     * after 0 is sent once the keyboard height drops to zero.
     */
    private boolean languageInfoPending;

    /**
     * The 1000 default is replaced by the cloud_login_mode extra (0 when the key is absent)
     * whenever launch extras exist. Values 1001 and 1002 change the exit dialog and the home item.
     */
    private int accessMode = 1000;

    /**
     * Passed to vmService.terminate in onDestroy. It is set when an error report or the
     * all-apps-closed report ends the session.
     */
    private boolean vmDetached;

    private int hasApp = 0;

    private boolean backToSbc = false;

    /**
     * From the launch extras. When true, startVmSession activates the selected app and reapplies
     * the stored resolution instead of connecting.
     */
    private boolean sbcStarted = false;

    /**
     * Set on connect and cleared in onDestroy right before unbinding, so unbindService runs at
     * most once.
     */
    private boolean serviceBound;

    private KeyboardMapper keyboardMapper;

    /**
     * Created in onCreate after bindService. Binding callbacks are delivered on the main thread,
     * which is still running onCreate, so it exists before any service callback can use it.
     */
    private Handler uiHandler;

    /**
     * Runs MouseMoveTimerTask every 30 ms on the Timer's own thread; cancelled in onDestroy.
     */
    private Timer mouseMoveTimer;

    /**
     * Becomes true 13 s after a successful onCreate; showAppListIfReady does nothing before then.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Binds this window to VmService. The callback is registered and the window attached before
     * the session is started, so state reports from the connect attempt already have a receiver.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "onServiceConnected: mSbcStarted=" + sbcStarted);
            // Any other component name is ignored.
            if (!name.getClassName().equals("com.huawei.ahdp.session.VmService")) {
                return;
            }
            serviceBound = true;
            vmService = ((VmService.LocalBinder) binder).getService();
            if (vmService == null) {
                return;
            }
            vmService.registerVmCb(vmCallback);
            vmService.attachWindow(VmWindow.this);
            vmService.setSessionUpdated(true);
            vmService.setAppSession(SessionType.isSessionTypeApp());
            // Posting runs startVmSession later on the main thread, after this callback returns.
            sessionRoot.post(() -> startVmSession(VmWindow.this));
            SbcAppPresenter.getInstance().publishRunningApps();
        }

        // Does nothing, so serviceBound stays true and onDestroy still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Receives service reports. State changes are posted to uiHandler, so the dialogs and finish()
     * they trigger run on the main thread whatever thread reports them.
     */
    private VmService.VmCallback vmCallback = new VmService.VmCallback() {
        @Override
        public void onStateChanged(int vmState, int vmArg, int vmArgVal, boolean vmFlag) {
            uiHandler.post(() -> runStateChangedOnUi(vmState, vmArg, vmArgVal, vmFlag));
        }

        // Only logs; resolution changes go through updateResolution.
        @Override
        public void onSizeChanged(int width, int height) {
            Log.i(TAG, "vmChangeResolution");
        }

        // Forwards to reqReGetAccessToken, an empty protected hook in this class.
        @Override
        public void reGetAccessToken() {
            Log.i(TAG, "reGetAccessToken begin...");
            reqReGetAccessToken();
        }
    };

    public float getScaleMax() {
        return scaleMax;
    }

    public float getScaleMin() {
        return scaleMin;
    }

    public SparseArray<Boolean> getSparseFlags() {
        return sparseFlags;
    }

    /**
     * Always returns null here.
     */
    @Override
    public String getCursorMode() {
        return null;
    }


    /**
     * Timer driving the session timer listener.
     */
    private TimerHandler timerHandler;

    public FrameLayout getSessionRoot() {
        return sessionRoot;
    }

    public ScrollView2D getScrollView() {
        return scrollView;
    }

    public SrFrameLayout getContentLayout() {
        return contentLayout;
    }

    public HdpSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public TouchIndicatorView getTouchIndicator() {
        return touchIndicator;
    }

    public TouchPadView getTouchPad() {
        return touchPad;
    }

    public VmService getVmService() {
        return vmService;
    }

    public float getScale() {
        return scale;
    }

    public float getScaleRatioX() {
        return scaleRatioX;
    }

    public float getScaleRatioY()
    {
        return scaleRatioY;
    }

    public boolean isConfigChanged() {
        return configChanged;
    }

    public int getCircleMargin() {
        return circleMargin;
    }

    public EditTextView getEditText() {
        return editText;
    }

    public KeyboardMapper getKeyboardMapper() {
        return keyboardMapper;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public float getCursorScale() {
        return cursorScale;
    }

    public float getLastTouchX() {
        return lastTouchX;
    }

    public float getLastTouchY() {
        return lastTouchY;
    }

    public int getButtonState() {
        return buttonState;
    }

    public int getPointerOffsetY() {
        return pointerOffsetY;
    }

    public boolean isMobileToast() {
        return mobileToast;
    }

    public boolean isUnicodeKeyboard() {
        return unicodeKeyboard;
    }

    public boolean isBgRunEnabled() {
        return bgRunEnabled;
    }

    public boolean isTouchPadMode() {
        return touchPadMode;
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    public boolean isCursorSyncPending() {
        return cursorSyncPending;
    }

    /**
     * Reports the resumed flag, not the 13-second ready flag that showAppListIfReady checks.
     */
    public boolean isReady() {
        return resumed;
    }

    public ExtendKeyBarHandler getExtendKeyHandler() {
        return extendKeyHandler;
    }

    public SessionExtendKeyBar getExtendKeyBar()
    {
        return extendKeyBar;
    }

    public void setExtendKeyBar(SessionExtendKeyBar extendKeyBar) {
        this.extendKeyBar = extendKeyBar;
    }

    public HwBottomFragment getBottomFragment() {
        return bottomFragment;
    }

    public HwFab getFloatingButton() {
        return floatingButton;
    }

    public FpsView getFpsView() {
        return fpsView;
    }

    public TimerHandler getTimerHandler() {
        return timerHandler;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public Bundle getLaunchExtras() {
        return launchExtras;
    }

    public int getLastChangeState() {
        return lastChangeState;
    }

    public void setLastTouchX(float lastTouchX) {
        this.lastTouchX = lastTouchX;
    }

    public void setLastTouchY(float lastTouchY) {
        this.lastTouchY = lastTouchY;
    }

    public void setKeyboardHeight(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    /**
     * Runs once the service is bound. A window started with sbc_instance_start re-activates the
     * selected app and reapplies the resolution saved in VmService.resolutionInfo. Any other
     * window asks the service's vmOperate to connect; nothing happens if that operate object is
     * null.
     */
    static void startVmSession(VmWindow window) {
        if (window.sbcStarted) {
            window.runOnUiThread(() -> {
                window.backToVmFromWi();
                VmService.VmResolutionInfo resolution = VmService.resolutionInfo;
                window.updateResolution(resolution.width, resolution.height);
            });
        } else {
            IVmOperate operate = window.vmService.vmOperate;
            if (operate != null) {
                operate.connect();
            }
        }
    }

    /**
     * Handles states by number. State 3 is only logged. State 6 with arg 3 finishes with result
     * 203, or defers that to onResume while paused. State 12 with arg -26 shows a toast and exits
     * after 600 ms. Any other arg of state 12 shows a blocking error dialog whose OK button calls
     * exitVm(false). Every other state is only logged.
     */
    private void runStateChangedOnUi(int vmState, int vmArg, int vmArgVal, boolean vmFlag) {
        Log.i(TAG, "runStateChangedOnUi vmState: " + vmState + " vmArg: " + vmArg + " vmArgVal: " + vmArgVal);
        if (vmState == 3) {
            Log.i(TAG, "VM CONNECTED");
        } else if (vmState == 6) {
            Log.i(TAG, "VM_DISCONNECTED");
            if (vmArg == 3) {
                if (resumed) {
                    setResultWithToken();
                    finish();
                } else {
                    vmDisconnected = true;
                }
            }
        } else if (vmState == 12) {
            Log.i(TAG, "VM ERROR ST");
            if (vmArg == -26) {
                Log.i(TAG, "All Apps are Closed, close session");
                // Both branches skip the UI when the activity is already finishing or destroyed,
                // because showing a toast or dialog then is pointless.
                if (!isDestroyed() && !isFinishing()) {
                    Toast.makeText(this, R.string.no_active_app_exit, Toast.LENGTH_LONG).show();
                    vmDetached = true;
                    // Clearing logoffRequested makes onDestroy call terminate with vmDetached
                    // true.
                    logoffRequested = false;
                    new Handler().postDelayed(() -> exitVm(false), 600);
                }
            } else {
                Log.i(TAG, "Show vm disconnect error, vmArg: " + vmArg);
                if (!isDestroyed() && !isFinishing()) {
                    // Dismisses any earlier error dialog so only the latest code is shown.
                    if (errorDialog != null) {
                        errorDialog.dismiss();
                        errorDialog = null;
                    }
                    vmDetached = true;
                    CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);
                    builder.setIcon(R.drawable.icon_dialog_disconnect);
                    // Example: vmArg -17 uses the plain Disconnect_title. For the message, the
                    // lookup tries string Connect.ErrorCode.17, then Disconnect.ErrorCode.17, then
                    // the literal "Disconnect Code:-17".
                    if (vmArg == -17) {
                        builder.setTitle(getString(R.string.Disconnect_title));
                    } else {
                        builder.setTitle(getResources().getString(R.string.Disconnect_msg_title) + vmArg);
                    }
                    String connectKey = "Connect.ErrorCode." + Math.abs(vmArg);
                    int identifier = getResources().getIdentifier(connectKey, "string", getPackageName());
                    if (identifier == 0) {
                        String disconnectKey = "Disconnect.ErrorCode." + Math.abs(vmArg);
                        identifier = getResources().getIdentifier(disconnectKey, "string", getPackageName());
                    }
                    String message;
                    if (identifier != 0) {
                        message = getString(identifier);
                    } else {
                        message = "Disconnect Code:" + vmArg;
                    }
                    // The VM name line is appended only for session types 1 and 2; all other types
                    // get an empty suffix.
                    String vmName = SessionType.getSessionType() != 2 && SessionType.getSessionType() != 1 ? ""
                            : System.lineSeparator() + getResources().getString(R.string.vmname)
                            + SessionType.getVmName();
                    builder.setMessage(message != null ? message + vmName : message);
                    builder.setPositiveButton(getString(R.string.hdp_commons_ok), view -> exitVm(false));
                    errorDialog = builder.create();
                    errorDialog.setCanceledOnTouchOutside(false);
                    errorDialog.show();
                    // Pointer capture is released so the dialog can be used with the mouse.
                    updateCaptureState();
                }
            }
        }
    }

    /**
     * Does anything only when the window was started for an already running app instance.
     */
    private void backToVmFromWi() {
        if (sbcStarted) {
            Log.d(TAG, "backToVmFromWi, mSbcStarted");
            SbcAppPresenter.getInstance().activateSelectedApp();
        }
    }

    /**
     * Builds a Rect at origin 0,0, so right and bottom are the width and height; reloadSettings
     * relies on this.
     */
    public Rect getRealResolution() {
        HdpNatives.DisplaySettings ds = DisplayUtil.getRealResolutionInfo(this, DisplayUtil.getScreenWith(this),
                DisplayUtil.getScreenHeight(this), 0);
        return new Rect(0, 0, ds.getWidth(), ds.getHeight());
    }

    /**
     * Maps Android button bits to the remote mask. Bit 0x1 gives 1, either of 0x2 or 0x8 (mask
     * 0xa) gives 2, and 0x80 gives 4. Example: raw 0x9 gives 1|2 = 3.
     */
    public int convertButtonState(int rawState) {
        int hand = 0;

        if ((rawState & 0x1) != 0) {
            hand = 1;
        }

        if ((rawState & 0xa) != 0) {
            hand |= 2;
        }

        return (rawState & 0x80) != 0 ? hand | 4 : hand;
    }

    /**
     * Each flag is true only for a stored 1. cursorScale is the stored value times 0.1 plus 1.
     * Example: a stored 5 gives 1.5, while a stored 12 gives 2.2, which is outside 1.0 to 2.0 and
     * is reset to 1.5.
     */
    public void loadSettings() {
        Context context = this;
        bgRunEnabled = (HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN)) == 1;
        autoLock = HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_AUTOLOCK) == 1;
        unicodeKeyboard = HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_UNICODEKB) == 1;
        cursorScale = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_CURSOR_A) * 0.1f + 1.0f;
        serverCursor = HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_CURSOR) == 1;
        gestureOptimize = HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE) == 1;
        serverGesture = (HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE)) == 1;
        mobileToast = HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_MOBILE_TOAST) == 1;
        fpsEnabled = HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_FPS_VIEW) == 1;

        if (cursorScale < 1.0 || cursorScale > 2.0) {
            cursorScale = 1.5f;
        }
    }

    /**
     * Scales the delta, then adds it to the remainders and sends only whole pixels, keeping the
     * fraction. Example: three moves of 0.4 go 0.4 (send 0), 0.8 (send 1, keep -0.2), 0.2 (send
     * 0), so one pixel moves over three calls. The touch pad clamps the cursor to rootFrame; the
     * remote position is scroll offset plus cursor screen position.
     */
    public void moveCursorBy(float x, float y, float scale) {
        // A zero delta returns before the remainders are touched.
        if (x == 0 && (y == 0)) {
            return;
        }

        int cursorX;
        int cursorY;
        int intX;
        int intY;
        int scaledX;
        int scaledY;
        float scrollX;
        float scrollY;

        x *= scale;
        y *= scale;

        remainderX += x;
        intX = Math.round(remainderX);
        remainderX -= intX;

        remainderY += y;
        intY = Math.round(remainderY);
        remainderY -= intY;

        scaledRemainderX += x / scaleX;
        scaledX = Math.round(scaledRemainderX);
        scaledRemainderX -= scaledX;

        scaledRemainderY += y / scaleY;
        scaledY = Math.round(scaledRemainderY);
        scaledRemainderY -= scaledY;
        // The touch pad keeps the cursor inside rootFrame's current size, so the remote position
        // is read back from it afterwards rather than computed here.
        touchPad.moveCursorBy(intX, intY, rootFrame.getWidth(), rootFrame.getHeight());
        cursorX = touchPad.getCursorScreenX();
        scrollX = scrollView.getScrollX() + cursorX;
        cursorY = touchPad.getCursorScreenY();
        scrollY = scrollView.getScrollY() + cursorY;
        if (!pointerCaptured) {
            keyboardMapper.sendPointerEvent(KeyboardMapper.MOUSE_MOVE, 0, scrollX, scrollY, 0);
        }
    }

    /**
     * Hides the floating button while the list is open; the dismiss listener shows it again.
     * Tapping a running App posts window event 0 for that app's window id.
     */
    protected void showAppList() {
        if (floatingButton == null) {
            return;
        }
        floatingButton.clearAnimation();
        floatingButton.setVisibility(View.GONE);

        if (appListView == null) {
            appListView = new AppListView(this);
        }
        // A list that is already open is dismissed so it reopens with the current running apps.
        if (appListView.isShowing()) {
            appListView.dismiss();
        }
        appListView.setOnRecyclerItemClickerListener(
                (v, data, position) -> {
                    if (data instanceof App)
                    {
                        final App app = (App) data;
                        HdpNatives.nPostAppWindowEvent(app.getAppinfo().getAppWindowsId(), 0);
                    } else {
                        Log.e(TAG, "data is invalid");
                    }
                });
        appListView.setOnDismissListener(() ->
                floatingButton.setVisibility(View.VISIBLE));
        List<App> running = SbcAppPresenter.getInstance().runningApps;

        appListView.setApps(running);
        View contentV = appListView.getContentView();
        // measure(0, 0) is an UNSPECIFIED measure, which gives the list's natural height before it
        // is shown.
        contentV.measure(0, 0);
        int splc = contentV.getMeasuredHeight();

        int xOff = appListView
                .computeXOffset(this, floatingButton, 10);
        // showAsDropDown places the list below the anchor, so the negative offset moves it up.
        // Example: a 100 px button and a 300 px list give -50 - 150 = -200, which puts the list's
        // centre level with the button's centre.
        appListView.showAsDropDown(floatingButton, xOff,
                0 - floatingButton.getMeasuredHeight() / 2 - splc
                        / 2);
    }

    /**
     * Skips the call when the list is already showing or the 13-second ready delay has not passed.
     * After showing the list it unfolds the floating menu and releases pointer capture.
     */
    protected void showAppListIfReady() {
        if (appListView == null ? false : appListView.isShowing()) {
            return;
        }
        if (!ready.get()) {
            return;
        }
        showAppList();
        if (!floatingButton.menuOpen) {
            floatingButton.unfoldMenu();
        }
        updateCaptureState();
    }

    /**
     * Hover enter and exit are ignored. While the pointer is captured, events at or before 0,0 are
     * dropped. Other events are compared with the held buttons to decide between a move, a release
     * and a press.
     */
    public void handleMouseEvent(MotionEvent event) {
        int changedState;
        int newState;
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_EXIT:
                return;
            default:
                break;
        }

        if (capturedManager != null && capturedManager.isCaptured()) {
            if (event.getX() <= 0 && event.getY() <= 0) {
                return;
            }
        }

        newState = convertButtonState(event.getButtonState());
        // The XOR gives the buttons that changed. Example: held 1 and new 3 give changed 2; since
        // 1 & 3 is not 3 the branch sends MOUSE_DOWN 2. Held 3 and new 1 give changed 2; since 3 &
        // 1 equals 1 it sends MOUSE_UP 2 and closes the floating menu.
        changedState = buttonState ^ newState;

        float scrollX = scrollView.getScrollX();
        float x = event.getX() + scrollX;
        float scrollY = scrollView.getScrollY();
        float y = event.getY() + scrollY;

        if (buttonState == newState) {
            // A move with no button change goes out as a relative cursor move and records the raw
            // touch point; it does not update buttonState.
            if ((action == MotionEvent.ACTION_HOVER_MOVE) || (action == MotionEvent.ACTION_MOVE)) {
                scrollX = scrollView.getScrollX();
                x = event.getX() + scrollX;
                scrollY = scrollView.getScrollY();
                y = event.getY() + scrollY;
                sendMouseMove(x, y, true);
                touchingGesture = true;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return;
            }

            // An up event with unchanged buttons re-sends the release for each button still set in
            // the mask.
            if (action == MotionEvent.ACTION_UP) {
                if ((newState & 1) == 1) {
                    keyboardMapper.sendPointerEvent(KeyboardMapper.MOUSE_UP, 1, x, y, 0);
                }
                if ((newState & 2) == 2) {
                    keyboardMapper.sendPointerEvent(KeyboardMapper.MOUSE_UP, 2, x, y, 0);
                }
            }
        } else {
            if ((buttonState & newState) == newState) {
                keyboardMapper.sendPointerEvent(KeyboardMapper.MOUSE_UP, changedState, x, y, 0);
                dismissFabMenu();
            } else {
                keyboardMapper.sendPointerEvent(KeyboardMapper.MOUSE_DOWN, changedState, x, y, 0);
            }
        }
        // After any button event the last touch point is marked unknown and the new mask becomes
        // the reference.
        lastTouchX = -1;
        lastTouchY = -1;
        buttonState = newState;
    }

    /**
     * Negative coordinates are dropped. In delta mode the target is turned into an offset from the
     * touch-pad cursor and sent through moveCursorBy at scale 1, which also keeps the local cursor
     * in step. Otherwise the absolute point is sent.
     */
    public void sendMouseMove(float x, float y, boolean delta) {
        if (x < 0 || y < 0) {
            return;
        }

        if (delta) {
            x -= touchPad.getCursorScreenX();
            y -= touchPad.getCursorScreenY();
            moveCursorBy(x, y, 1);
        } else {
            keyboardMapper.sendPointerEvent(KeyboardMapper.MOUSE_MOVE, 0, x, y, 0);
        }
    }

    /**
     * When needLogout is true, the dialog cannot be dismissed by tapping outside, and OK calls
     * exitVm(true). A single 60 s countdown also calls exitVm(true) when it ends, even if nobody
     * answers.
     */
    public void showPromptDialog(final String msg, final boolean needLogout) {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);
        builder.setTitle(getString(R.string.hdp_commons_prompt));

        builder.setMessage(msg);

        builder.setPositiveButton(getString(R.string.hdp_commons_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needLogout) {
                    exitVm(true);
                }
            }
        });

        CustomAlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!needLogout);
        dialog.show();

        if (needLogout) {
            new CountDownTimer(60000, 60000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    /*nothing todo*/
                }

                @Override
                public void onFinish() {
                    Log.i(TAG, "displayPromptMessage CountDownTimer::onFinish");
                    exitVm(true);
                }
            }.start();
        }
    }

    /**
     * Asks the service's vmOperate, if present, to quit. It then returns RESULT_OK with the cloud
     * parameters, the shutdown flag, the session id and the current token, and finishes. finish()
     * also stops token renewal.
     */
    public void exitVm(boolean notifyShutdown) {
        Log.i(TAG, "Begin exit vm. notifyShutdown=" + notifyShutdown);
        UpdateVmList.getInstance(this).stopVmListRefresh();
        if (vmService != null) {
            Log.i("VmSrv", "vmQuit begin...");
            IVmOperate operate = vmService.vmOperate;
            if (operate != null) {
                operate.quit();
            }
        }
        final Intent intent = new Intent();
        intent.putExtra("extra_hw_cloud_param", mHwCloudParam);
        intent.putExtra("extra_hw_shutdown_vm", notifyShutdown);
        intent.putExtra("ui_style", 1);
        intent.putExtra("vm_sid", vmSid);
        intent.putExtra("token_id", UpdateVmList.getInstance(this).getTokenId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Flips the mode on the window, scroll view, touch pad and surface, and commits it to
     * preferences so onCreate can restore it.
     */
    public void toggleTouchPadMode() {
        touchPadMode = !touchPadMode;
        scrollView.touchPadMode = touchPadMode;
        // Only one of the two icons is in the menu, and indexOf gives -1 for the other, so max
        // picks the slot that is present. Example: with home, apps, cursor, keyboard, more the
        // result is 2.
        int cursorIconN = Math.max(floatingButton.getMenuIcons().indexOf(R.drawable.circle_cursor),
                floatingButton.getMenuIcons().indexOf(R.drawable.circle_touch));
        if (touchPadMode) {
            floatingButton.changeMenuIcon(cursorIconN, R.drawable.circle_touch);
        } else {
            floatingButton.changeMenuIcon(cursorIconN, R.drawable.circle_cursor);
        }
        Log.i(TAG, "mIsTouchPadMode: " + this.touchPadMode);
        if (touchPadMode) {
            touchPad.addFlags(TouchPadView.EVENT_TOUCHPAD);
            touchPad.removeFlags(TouchPadView.EVENT_WAIT_FOR_READY);

            // Entering touch-pad mode recentres the cursor in sessionRoot and resets its bitmap.
            touchPad.setCursorPosition(sessionRoot.getWidth() / 2, sessionRoot.getHeight()
                    / 2);
            touchPad.setCursorBitmap(null, 0, 0, true);
            touchPad.invalidate();
        } else {
            touchPad.removeFlags(TouchPadView.EVENT_TOUCHPAD);
        }
        if (surfaceView != null) {
            surfaceView.setTouchPadEnabled(touchPadMode);
        }
        PreferenceUtil.getSharedPreference(this, "WIActivityShared").edit()
                .putBoolean("ID_TOUCHPAD_MODE", touchPadMode).commit();
    }

    /**
     * Toggle system keyboard.
     */
    public void toggleSystemKeyboard(boolean isShow) {
        // In PC or projection mode, but not pad PC mode, the system keyboard is always used.
        Log.i(TAG, "begin changeSystemKeyboard: " + isShow + ", shouldShowSystemKB: " + systemKeyboardWanted);

        if (!systemKeyboardWanted) {
            boolean isPcMode = PcModeUtils.isInPCMode(this) || PcModeUtils.isInWifiProjectionMode(this);
            if (isPcMode && !PcModeUtils.isInPadPCMode()) {
                systemKeyboardWanted = true;
            }
        }

        // The virtual QWERTY keyboard is toggled only when the setting is on, the system keyboard
        // is not wanted, the screen is landscape and no system keyboard is up. Any other case
        // resets the wish flag and toggles the system keyboard.
        boolean useVQKB = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD) == 1;
        if (useVQKB && !systemKeyboardWanted && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !isSystemKeyboardShown()) {
            if (virtualKeyboard.isShowQwertKeyboard()) {
                Log.i(TAG, "QwertKeyboard is showed, need hide it.");
                virtualKeyboard.hideQwertKeyboardView();
                keyboardVisible = false;
                updateCaptureMode();
            } else {
                Log.i(TAG, "QwertKeyboard is not showed, need show it.");
                virtualKeyboard.showQwertKeyboardView();
                keyboardVisible = true;
            }
        } else {
            systemKeyboardWanted = false;
            // With an external keyboard in pad or PC mode, only a hint is shown and no keyboard is
            // toggled.
            if (InputDeviceDetector.hasExternalKeyboard(this) && PcModeUtils.isPadOrPcMode(this)) {
                Toast.makeText(this, R.string.tips_external_keyboard, Toast.LENGTH_SHORT).show();
                return;
            }

            Log.i(TAG, "changeSystemKeyboard: Begin change system keyboard");

            // Sends language info 1 and marks it pending; onKeyboardHeightChanged sends 0 once the
            // keyboard height returns to zero.
            HdpNatives.nHdpSendLanguageInfo(1);
            languageInfoPending = true;

            editText.setVisibility(View.VISIBLE);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();

            // The view holding the input method is picked in this order: edit text, then scroll
            // view, then the decor view.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getWindow().getDecorView();
            if (imm.isActive(scrollView)) {
                view = scrollView;
            }
            if (imm.isActive(editText)) {
                view = editText;
            }

            // hideSoftInputFromWindow returns true only if a keyboard was hidden, so a true result
            // ends as a toggle-off. A false result means none was up, and it is shown: forced when
            // isShow is set, through showSoftInput otherwise.
            if (imm.hideSoftInputFromWindow(view.getWindowToken(), 0)) {
                keyboardVisible = false;
                if (!extendKeyBar.isPinned()) {
                    extendKeyHandler.hideExtendKeyBar();
                }
                editText.setVisibility(View.INVISIBLE);
                scrollView.requestFocus();
                scrollView.setImeShown(false);
            } else {
                if (isShow) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    imm.showSoftInput(view, 0);
                }
                keyboardVisible = true;
                scrollView.setImeShown(true);
            }

            scrollView.touchPadMode = touchPadMode;

            // In landscape the cursor is moved to a quarter of the height instead of the centre.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                touchPad.setCursorPosition(sessionRoot.getWidth() / 2, sessionRoot.getHeight() / 4);
            } else {
                touchPad.setCursorPosition(sessionRoot.getWidth() / 2, sessionRoot.getHeight() / 2);
            }
            if (surfaceView != null) {
                surfaceView.setTouchPadEnabled(touchPadMode);
            }

            Log.i(TAG, "changeSystemKeyboard mIsTouchPadMode: " + this.touchPadMode);

        }
    }

    /**
     * Detects a visible system keyboard by trying to hide it: a true result from
     * hideSoftInputFromWindow means it was up, so it is shown again at once. This also overwrites
     * keyboardVisible. Callers such as updateCaptureMode trigger this hide-and-show each time.
     */
    public boolean isSystemKeyboardShown() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getDecorView();

        if ((!imm.isActive(view)) && (imm.isActive(scrollView))) {
            view = scrollView;
        }
        if (imm.isActive(editText)) {
            view = editText;
        }

        keyboardVisible = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (keyboardVisible) {
            imm.showSoftInput(view, 0);
        }
        return keyboardVisible;

    }

    public void setSystemKeyboardWanted(boolean systemKeyboardWanted) {
        this.systemKeyboardWanted = systemKeyboardWanted;
    }

    /**
     * Applies the combined gesture flag to the scroll view, and to the surface once it exists.
     */
    public void updateScrollAndSurface() {
        boolean scrollGesture = serverGesture && gestureInteractive;

        scrollView.setServerGestureEnabled(scrollGesture);

        if (surfaceView != null) {
            surfaceView.setServerGestureEnabled(scrollGesture);
        }
    }

    /**
     * Empty hook kept for callers outside this class.
     */
    @Keep
    public void updateGestureHelp(boolean enabled) {
    }

    public void setGestureInteractive(boolean gestureInteractive) {
        this.gestureInteractive = gestureInteractive;
    }

    public boolean isGestureInteractive() {
        return gestureInteractive;
    }

    public boolean isNeedRunBackground() {
        return mIsNeedRunBackground;
    }


    /**
     * Created in onCreate and handed to the touch indicator and to the surface view built in
     * updateResolution.
     */
    private SessionViewGestureHandler gestureHandler;

    /**
     * Also called by reloadSettings, so changed FPS and delay settings reach the view that is
     * already on screen.
     */
    private void initFpsView() {
        fpsView = (FpsView) findViewById(R.id.fpsview);
        fpsView.setShowFps(fpsEnabled);
        boolean showDelay = (HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_SHOW_DELAY) == 1);
        fpsView.setShowFrameTime(showDelay);
    }

    public boolean isTouchingGesture() {
        return touchingGesture;
    }

    public void setTouchingGesture(boolean touchingGesture) {
        this.touchingGesture = touchingGesture;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not read; every result for these request codes is handled the same way.
        switch (requestCode) {
            case REQ_EXTEND_KEYBAR_SETTINGS: {
                extendKeyBar.loadKeys(SessionType.isSessionTypeApp());
                toggleSystemKeyboard(true);
                break;
            }
            case REQ_SESSION_SETTINGS: {
                Log.i(TAG, "Recv REQ_SESSION_SETTINGS");
                reloadSettings();
                break;
            }
            /* VM file redirection permission operation */
            case 3:
            {
                // The result intent is passed as is to the file-redirect plugin.
                fdRedirPlugin.grantPermission(this, data);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Reads the notch state again once the window exists, then lays out the session root.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        mIsNotchScreen = ModelUtils.isNotchScreen(this);
        mNotchHeight = ModelUtils.getNotchHeight(this);
        Log.i(TAG, "onAttachedToWindow, mIsNotchScreen: " + mIsNotchScreen + ", mNotchHeight: " + mNotchHeight);
        updateNotchLayout();
    }

    /**
     * Puts a circle-device margin on sessionRoot. The check is false for mApp.isFa() and outside
     * PC and projection modes. Notched screens get the margin only on the side given by the
     * rotation; other circle devices get it on the left and right.
     */
    public void updateNotchLayout() {
        if (mApp.isFa()) {
            circleDevice = false;
        } else {
            circleDevice = ModelUtils.isCircleDevice() && (!PcModeUtils.isInPCMode(this)) && (!PcModeUtils.isInWifiProjectionMode(this));
        }
        mIsNotchScreen = ModelUtils.isNotchScreen(this);
        if (mIsNotchScreen && circleDevice) {
            mFullScreenUtils.setShortEdgesCutoutMode();
        }

        circleMargin = 0;
        rotation = getWindowManager().getDefaultDisplay().getRotation();
        rotation270 = rotation == Surface.ROTATION_270;
        Log.i(TAG, "[isNotchScreen : isRotation270] " + mIsNotchScreen + " : " + rotation270 + ", isCircleDevice: "
                + circleDevice);

        if (circleDevice) {
            circleMargin = DisplayUtil.calCircleMargin(this);
            Log.i(TAG, "Get the Circle Margin in OnCreate Activity: " + circleMargin);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            if (mIsNotchScreen) {
                // Example: at ROTATION_90 the margin goes on the right, at ROTATION_270 on the
                // left, at 180 on the bottom and at 0 on the top.
                switch (rotation) {
                    case Surface.ROTATION_90:
                        params.setMargins(0, 0, DisplayUtil.dip2px(this, circleMargin), 0);
                        break;

                    case Surface.ROTATION_270:
                        params.setMargins(DisplayUtil.dip2px(this, circleMargin), 0, 0, 0);
                        break;

                    case Surface.ROTATION_180:
                        params.setMargins(0, 0, 0, DisplayUtil.dip2px(this, circleMargin));
                        break;

                    case Surface.ROTATION_0:
                        params.setMargins(0, DisplayUtil.dip2px(this, circleMargin), 0, 0);
                        break;

                    default:
                        break;
                }
            } else {
                params.setMargins(DisplayUtil.dip2px(this, circleMargin), 0, DisplayUtil.dip2px(this, circleMargin), 0);
            }

            sessionRoot.setLayoutParams(params);
        }
    }

    /**
     * Only logs, so the system back action does not close the session. Back from a keyboard is
     * handled in dispatchKeyEvent.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
    }

    /**
     * PC modes release the orientation lock. The control center is closed and configChanged is
     * set. On a real orientation change the keyboard is hidden and the new orientation stored, so
     * a later change can be detected again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "[solution] onConfigurationChanged");

        updatePcInputMode();

        if (padPcMode || phonePcMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        closeControlCenter();
        configChanged = true;

        if (orientation != newConfig.orientation) {
            if (keyboardVisible) {
                hideKeyboard();
            }

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                Log.v(TAG, "Configuration changed! current: ORIENTATION_LANDSCAPE");
            } else {
                orientation = Configuration.ORIENTATION_PORTRAIT;
                Log.v(TAG, "Configuration changed! current: ORIENTATION_PORTRAIT");
            }
        }
    }

    /**
     * Key up: back from a keyboard source is consumed because its key down already opened the exit
     * dialog. Key down: unknown keys return false without reaching super, and back opens the exit
     * dialog. Other keys except MENU go to KeyboardMapper and are consumed when it reports them
     * handled; anything left goes to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int source = event.getSource();
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN) {
            if (action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && (source & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
                    return true;
                }
                // getMetaState passes the lock-key states with each key.
                if (keyCode != KeyEvent.KEYCODE_MENU && keyboardMapper.sendKeyEvent(keyCode, KeyboardMapper.KEY_UP, getMetaState(event))) {
                    return true;
                }
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && (source & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
                showExitDialog();
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_MENU && keyboardMapper.sendKeyEvent(keyCode, KeyboardMapper.KEY_DOWN, getMetaState(event))) {
                return true;
            }
            // Scan code 240 only leads to a device lookup by id and a name comparison.
            if (event.getScanCode() == 240) {
                int deviceId = event.getDeviceId();
                InputDevice inputDevice = inputManager.getInputDevice(deviceId);
                if (inputDevice != null && "B.O.W".equals(inputDevice.getName())) {
                    inputDevice.getSources();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate start");

        // finish() does not end onCreate, so the setup below still runs for a null intent.
        if (getIntent() == null) {
            finish();
        } else {
            launchExtras = getIntent().getExtras();
            mHwCloudParam = getIntent().getParcelableExtra("extra_hw_cloud_param");
            token = getIntent().getStringExtra("token_id");
            mServerUrl = getIntent().getStringExtra("server_url");
            lowVersionStyle = getIntent().getBooleanExtra("android_low_version_style", false);
            if (launchExtras != null) {
                sbcStarted = launchExtras.getBoolean("sbc_instance_start");
                backToSbc = launchExtras.getBoolean("back_to_sbc");

                // Replaces the 1000 default only when extras exist; an absent key gives 0.
                accessMode = launchExtras.getInt("cloud_login_mode", 0);

                if (mHwCloudParam != null) {
                    hasApp = mHwCloudParam.getHasApp();
                }
                Log.i(TAG, "mSbcStarted: " + sbcStarted + " mIsBackToSbc: " + backToSbc + ", mAccessMode: "
                        + accessMode + ", isAndroidLowVersionStyle:"
                        + lowVersionStyle);
            }

            // The phone PC check runs only outside pad PC mode, so at most one of the two flags is
            // true.
            padPcMode = PcModeUtils.isInPadPCMode();
            Log.v(TAG, "IsPadPcMode: " + padPcMode);
            if (!padPcMode) {
                phonePcMode = PcModeUtils.isInPCMode(this);
                Log.v(TAG, "IsPhonePcMode: " + phonePcMode);
            }
        }

        KmcEncrypter.initEncrypter(getApplicationContext().getFilesDir().getAbsolutePath());
        // Token renewal starts here and is stopped in finish and onDestroy.
        if (!lowVersionStyle) {
            UpdateVmList.getInstance(this).startTokenRenewal(mServerUrl, token);
        }
        // DEFAULT_KEYS_DISABLE stops unhandled keys from triggering the activity's default key
        // actions.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
        // Settings are loaded before any view is set up, because the lines below read autoLock,
        // serverCursor, unicodeKeyboard and fpsEnabled.
        loadSettings();

        setContentView(R.layout.activity_vm_window);
        rootFrame = (FrameLayout) findViewById(R.id.frameViewRoot);

        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        DisplayUtil.setViewDefaultFocusHighlight(rootView.getChildAt(0));

        SbcAppPresenter.getInstance().setWindow(this);

        // Init clipboard plugin.
        clipboardPlugin = new HdpClipboardPlugin();
        clipboardPlugin.init(this);
        // Init VM file redirect plugin.
        fdRedirPlugin = new HdpFdRedirPlugin();
        fdRedirPlugin.init(this);

        sessionRoot = (FrameLayout) findViewById(R.id.sessionViewRoot);
        sessionRoot.setFocusable(true);

        heightProvider = new KeyboardHeightProvider(this);

        // Posted so the provider starts only after sessionRoot is attached to a window.
        sessionRoot.post(() -> heightProvider.show());

        orientationListener = new ScreenOrientationListener(this);

        sessionRoot.getViewTreeObserver().addOnGlobalLayoutListener(new RootViewLayoutListener(this));
        sessionRoot.setKeepScreenOn(!autoLock);

        scrollView = (ScrollView2D) findViewById(R.id.sessionScrollView);
        scrollView.setTouchScrollEnabled(true);

        scrollView.requestFocus();
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollViewLayoutListener(this));
        // surfaceView does not exist yet, so this sets only the scroll view; updateResolution
        // applies the same flag to the surface later.
        updateScrollAndSurface();

        waitLayout = (FrameLayout) findViewById(R.id.layout_vm_wait_layout);
        // Hides the loading overlay after 5 s whatever the connection state.
        waitLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideWaitLayout();
            }
        }, 5000);

        if (surfaceView != null) {
            surfaceView.setTripleGestureEnabled(gestureOptimize);
        }

        /* init session view gesture handler */
        gestureHandler = new SessionViewGestureHandler(this);

        touchIndicator = new TouchIndicatorView(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.FILL);
        touchIndicator.setLayoutParams(params);
        touchIndicator.setGestureHandler(gestureHandler);

        // Added as a full-size overlay on the session root.
        sessionRoot.addView(touchIndicator);

        keyboardMapper = new KeyboardMapper();
        keyboardMapper.init();
        // updatePcInputMode returns early while keyboardMapper is null, so it is called only after
        // the mapper exists.
        keyboardMapper.setPointerMode(1);
        updatePcInputMode();

        contentLayout = (SrFrameLayout) findViewById(R.id.content);
        contentLayout.setOnHoverListener(new SessionRootViewHoverListener(this));

        contentLayout.setOnTouchListener(new SessionRootViewTouchListener(this));

        contentLayout.setOnGenericMotionListener(new SessionRootViewMotionListener(this));

        extendKeyBar = new SessionExtendKeyBar(this);
        extendKeyHandler = new ExtendKeyBarHandler(this);
        extendKeyBar.setListener(extendKeyHandler);
        extendKeyBar.loadKeys(SessionType.isSessionTypeApp());
        sessionRoot.addView(extendKeyBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mouseMoveTimer = new Timer();
        // Runs MouseMoveTimerTask every 30 ms, starting after 30 ms.
        mouseMoveTimer.schedule(new MouseMoveTimerTask(this), 30, 30);

        touchPad = new TouchPadView(this);
        ((FrameLayout) findViewById(R.id.sessionTouchPadView)).addView(touchPad);
        touchPad.setAltCursorEnabled(serverCursor);

        touchPadMode = PreferenceUtil
                .getSharedPreference(this, "WIActivityShared")
                .getBoolean("ID_TOUCHPAD_MODE", false);
        if (touchPadMode) {
            touchPad.addFlags(TouchPadView.EVENT_TOUCHPAD);
        } else {
            touchPad.removeFlags(TouchPadView.EVENT_TOUCHPAD);
        }

        editText = (EditTextView) findViewById(R.id.sessionEditText);
        editText.setVisibility(View.INVISIBLE);
        editText.setEditTextListener(new EditTextViewListener(this));
        editText.setRemoteKeyboardMode(unicodeKeyboard);

        Log.i(TAG, "Begin init new suspension sphere!");
        floatingButton = (HwFab) findViewById(R.id.fab);
        ArrayList<Integer> imgMenuIds = new ArrayList<>();
        // The order of the icons fixes the menu indexes. Session type 2 gets home and apps first,
        // giving five icons; other types get cursor or touch, keyboard and more, giving three.
        // onFabItemClick relies on this layout.
        if (SessionType.getSessionType() == 2) {
            imgMenuIds.add(R.drawable.float_home);
            imgMenuIds.add(R.drawable.float_sbc_apps);
            floatingButton.setSelectedIndex(imgMenuIds.indexOf(R.drawable.float_sbc_apps));
        }
        SessionType.getSessionType();
        if (touchPadMode) {
            imgMenuIds.add(R.drawable.circle_touch);
        } else {
            imgMenuIds.add(R.drawable.circle_cursor);
        }
        imgMenuIds.add(R.drawable.circle_keyboard);
        imgMenuIds.add(R.drawable.circle_more);
        floatingButton.setMenuIcons(imgMenuIds);
        floatingButton.setMenuListener((id) -> onFabItemClick(id));
        floatingButton.setOnHoverListener((v, event) -> {
            setFabVisible(true);
            return false;
        });
        // Records the starting orientation so onConfigurationChanged can tell when it changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        NetWorkStateReceiver.setListener(new NetWorkStateListener(this));

        initFpsView();

        // The input-device listener is registered here and unregistered in onDestroy.
        inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        inputDeviceListener = new SessionInputDeviceListener(this);
        inputManager.registerInputDeviceListener(inputDeviceListener, new Handler());

        Thread mBackgroundRunThread = new Thread(new BackGroundRunningTask(this));
        mBackgroundRunThread.start();

        // The captured-pointer listener needs API 26 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rootFrame.setOnCapturedPointerListener(new SessionCapturedPointerListener(this));
        }

        // Gaining focus recaptures the pointer unless the control center is shown; losing focus
        // releases it.
        rootFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "onFocusChange, hasFocus: " + hasFocus);
                if (hasFocus) {
                    if (!controlCenterShown) {
                        updateCaptureMode();
                    }
                } else {
                    updateCaptureState();
                }
            }
        });

        capturedManager = new CapturedManager(rootFrame);

        Log.i(TAG, "initVirtualKeyboard begin.");
        final SessionVirtualKeyListener vkeyListener = new SessionVirtualKeyListener(this);
        virtualKeyboard = HwVirtualKeyBoardManager.getInstance();
        virtualKeyboard.setVirtualKeyListener(vkeyListener);
        virtualKeyboard.init(this, contentLayout, mApp.getUserId_2());

        // The native listener is cleared first thing in onDestroy.
        HdpNativeCall.getInstance().setNativeVmListener(new NativeVmListenerImpl(this));

        /* Init and bind vmService*/
        Intent iService = new Intent(this, VmService.class);
        iService.setAction(VmService.class.getName());
        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected arrives later on the
        // main thread.
        bindService(iService, serviceConnection, Context.BIND_AUTO_CREATE);

        uiHandler = new Handler();

        /* Start a timer to check for session timeout. */
        timerHandler = new TimerHandler(new SessionTimerListener(this), 200, 1);
        timerHandler.startTimer(false);

        // When shouldExitAfterProcessKill accepts the saved state the activity finishes and ready
        // is never set. Otherwise the app list becomes available 13 s from now.
        if (shouldExitAfterProcessKill(savedInstanceState)) {
            finish();
        } else {
            Log.i(TAG, "onCreate end.");
            uiHandler.postDelayed(() -> ready.set(true), 13000);
        }
    }

    /**
     * Keeps the EVENT_MENU flag the same on the content layout and the touch pad.
     */
    final void setFabVisible(boolean visible) {
        if (visible) {
            contentLayout.addEventFlag(SrFrameLayout.EVENT_MENU);
            touchPad.addFlags(TouchPadView.EVENT_MENU);
        } else {
            contentLayout.removeEventFlag(SrFrameLayout.EVENT_MENU);
            touchPad.removeFlags(TouchPadView.EVENT_MENU);
        }
    }

    /**
     * Order matters. The native listener is removed first so no more callbacks arrive. The service
     * callback is unregistered before the session is terminated. terminate is skipped when the
     * user went home with logoffRequested, so the VM session stays alive for the caller. Unbinding
     * comes last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy begin.");

        /* remove nativevmlistener */
        HdpNativeCall.getInstance().setNativeVmListener(null);

        if (appListView != null && appListView.isShowing()) {
            appListView.dismiss();
        }

        if (vmService != null) {
            vmService.setSessionUpdated(false);
        }

        if (virtualKeyboard != null) {
            virtualKeyboard.onDestroy();
            virtualKeyboard = null;
        }

        if (serviceBound) {
            if (vmService != null) {
                vmService.unregisterVmCb(vmCallback);
            }
            // Example: the home item with accessMode 1000 sets logoffRequested, so no terminate is
            // sent; an error exit clears it and terminate gets vmDetached true.
            if (vmService != null && !logoffRequested) {
                vmService.terminate(vmDetached);
            }

            serviceBound = false;
            unbindService(serviceConnection);
        }

        heightProvider.close();
        orientationListener.disable();
        inputManager.unregisterInputDeviceListener(inputDeviceListener);
        if (mouseMoveTimer != null) {
            mouseMoveTimer.cancel();
        }

        fdRedirPlugin.UnInit();
        clipboardPlugin.UnInit();
        UpdateVmList.getInstance(this).stopTokenRenewal();
    }

    /**
     * Clears resumed so disconnect reports are deferred. Unregisters the receiver that onResume
     * registered, hides any keyboard and detaches the height observer.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.v(TAG, "onPause begin.");
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        resumed = false;
        unregisterReceiver(networkReceiver);

        hideKeyboard();

        heightProvider.setKeyboardHeightObserver(null);
    }

    /**
     * Only a loss of capture clears pointerCaptured; setPointerCaptured is what sets it.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        if (!hasCapture) {
            pointerCaptured = false;
        }

        if (capturedManager != null) {
            capturedManager.setCaptured(hasCapture);
        }
    }

    /**
     * A disconnect deferred while paused finishes here with result 203. The network receiver is
     * still registered afterwards, because onPause unregisters it unconditionally and
     * unregistering a receiver that was never registered throws.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "VmActivity onResume!");

        if (vmService != null) {
            vmService.setSessionUpdated(true);
        }

        resumed = true;

        if (vmDisconnected) {
            setResultWithToken();
            finish();
        }

        applyOrientation();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

        heightProvider.setKeyboardHeightObserver(this);
        updatePcInputMode();
    }

    /**
     * Stores the current process id in the saved state under key_save_process_id.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        int currentProcessId = Process.myPid();
        outState.putInt("key_save_process_id", currentProcessId);
        super.onSaveInstanceState(outState);
        Log.i(TAG, "save currentProcessId");
    }

    /**
     * Clears the service's session-updated flag, which onResume and onServiceConnected set again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (vmService != null) {
            vmService.setSessionUpdated(false);
        }
    }

    /**
     * Non-move touches that do not come from a mouse are sent with the masked action value passed
     * as the event type, button 1 and the raw view coordinates.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        if (action != MotionEvent.ACTION_MOVE
                && event.getSource() != InputDevice.SOURCE_MOUSE) {
            float x = event.getX();
            float y = event.getY();
            keyboardMapper.sendPointerEvent(action, 1, x, y, 0);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Gaining focus hides the system bars and recaptures the pointer, unless the control center or
     * the floating menu is open. Losing focus releases the pointer.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Log.i(TAG, "onWindowFocusChanged: hasFocus: " + hasFocus);

        if (hasFocus) {
            mFullScreenUtils.hideStatusOrNavigationBar();

            if (!controlCenterShown && (floatingButton == null || !floatingButton.menuOpen)) {
                updateCaptureMode();
            }
        } else {
            updateCaptureState();
        }
    }

    /**
     * Folds the floating menu and clears EVENT_MENU on both views.
     */
    private void closeSuspensionSphere() {
        Log.i(TAG, "Begin close suspension sphere.");
        if (floatingButton != null) {
            floatingButton.foldMenu();
        }
        setFabVisible(false);
    }

    /**
     * Slides the control center out: to the right in landscape outside PC modes, downward
     * otherwise. It then re-reads settings and orientation, stops the VM list refresh that
     * showControlMenu started, and clears the shown flag.
     */
    final void closeControlCenter() {
        if (controlCenterShown) {
            Log.i(TAG, "Begin close control center.");

            closeSuspensionSphere();
            TranslateAnimation mShowActiomFlip = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
            mShowActiomFlip.setDuration(500);
            TranslateAnimation mHiddenActiom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            mHiddenActiom.setDuration(500);
            TranslateAnimation translateAnimation = null;
            if (!PcModeUtils.isPadOrPcMode(this) && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                translateAnimation = mHiddenActiom;
            } else {
                translateAnimation = mShowActiomFlip;
            }
            RelativeLayout controlCenterLayout = (RelativeLayout) findViewById(R.id.control_center_layout);
            controlCenterLayout.startAnimation(translateAnimation);
            controlCenterLayout.setVisibility(View.GONE);
            reloadSettings();
            applyOrientation();
            UpdateVmList.getInstance(this).stopVmListRefresh();
            controlCenterShown = false;
        }
        // Runs even when the center was not shown, so the pointer is recaptured whenever the
        // floating menu is closed.
        if (floatingButton != null && !floatingButton.menuOpen) {
            updateCaptureMode();
        }
    }

    /**
     * Hides the virtual QWERTY keyboard (when that setting is on) and the system keyboard. The
     * extend key bar is moved above and hidden unless pinned. Focus returns to the scroll view.
     */
    public void hideKeyboard() {
        boolean useVQKB = (HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD) == 1);
        if (useVQKB) {
            virtualKeyboard.hideQwertKeyboardView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getDecorView();
        if (imm.isActive(scrollView)) {
            view = scrollView;
        }
        if (imm.isActive(editText)) {
            view = editText;
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        keyboardVisible = false;
        if (!extendKeyBar.isPinned()) {
            extendKeyHandler.hideExtendKeyBar();
        }

        extendKeyHandler.layoutExtendKeyBarAbove();
        editText.setVisibility(View.INVISIBLE);
        /* deliver touch pad event to the scrollview. */
        scrollView.requestFocus();
        scrollView.setImeShown(false);
    }

    public void hideWaitLayout() {
        if (waitLayout != null) {
            waitLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When a nonzero height is reported within 300 ms of a system bar visibility change on a
     * large, non-full-screen layout, the report is held back. Example: bars change at t=1000 and
     * the keyboard reports 600 at t=1200, so the 200 ms gap sets backPending. The next report then
     * puts the bar on the keyboard and clears the timing state.
     */
    @Override
    public void onKeyboardHeightChanged(int keyboardSize, int orientation) {
        if (keyboardSize == 0 && languageInfoPending) {
            HdpNatives.nHdpSendLanguageInfo(0);
            languageInfoPending = false;
        }
        boolean isFullScreen = mFullScreenUtils.isFullScreen();
        lastChangeState = keyboardSize;
        keyboardHeight = keyboardSize;

        Configuration config = getResources().getConfiguration();
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Small screens and full screen use the simple rule: bar on the keyboard while its height
        // is above 0, otherwise above and hidden unless pinned.
        if (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE || isFullScreen) {
            if (keyboardSize > 0) {
                extendKeyHandler.layoutExtendKeyBarOnKeyboard();
            } else {
                extendKeyHandler.layoutExtendKeyBarAbove();
                if (!extendKeyBar.isPinned()) {
                    extendKeyHandler.hideExtendKeyBar();
                }
            }
        } else {
            if (backPending) {
                backPending = false;
                extendKeyHandler.layoutExtendKeyBarOnKeyboard();
                lastRotateTime = 0;
                mFullScreenUtils.resetVisibilityChangeTime();
                return;
            }
            lastRotateTime = System.currentTimeMillis();
            long systemBarRotationInterval = lastRotateTime - mFullScreenUtils.getLastVisibilityChangeTime();
            if (keyboardSize != 0 && systemBarRotationInterval < 300) {
                backPending = true;
            } else {
                extendKeyHandler.layoutExtendKeyBarAbove();
                if (!extendKeyBar.isPinned()) {
                    extendKeyHandler.hideExtendKeyBar();
                }
            }
        }
        // Once no keyboard is shown, rootFrame takes focus back.
        if (keyboardSize <= 0) {
            rootFrame.requestFocus();
        }
    }

    /**
     * In PC mode, touch mode is used only when no external mouse is attached; outside PC mode the
     * mapper is left as it is.
     */
    private void updatePcInputMode() {
        if (keyboardMapper == null) {
            return;
        }
        if (PcModeUtils.isInPCMode(this)) {
            keyboardMapper.setTouchMode(!InputDeviceDetector.hasExternalMouse(this));
        }
    }

    /**
     * Clears the session id, then builds the dialog. An on-demand VM, or an app session with
     * accessMode 1001, gets disconnect, shutdown or logoff, and cancel. All others get OK and
     * cancel. The exitVm(true) choice runs on a new thread. Pointer capture is released while the
     * dialog is up.
     */
    public void showExitDialog() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }
        vmSid = null;

        boolean demandVm = false;
        CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);

        if (vmService != null) {
            HwCloudParam cp = vmService.getConnectParam();
            if (cp != null) {
                demandVm = cp.onDemandVm;
            }
        }
        Log.i(TAG, "isDemandVm=" + demandVm);
        Log.i(TAG, "isSessionTypeApp=" + SessionType.isSessionTypeApp());
        if (demandVm || (SessionType.isSessionTypeApp() && accessMode == 1001)) {
            builder.setMessage(getString(R.string.logout_confirm_logoff));
            builder.setPositiveButton(getString(R.string.hdp_commons_disconnect), view -> {
                exitVm(false);
            });
            View.OnClickListener ol = view -> new Thread(() -> exitVm(true)).start();
            if (demandVm) {
                builder.setNeutralButton(getString(R.string.hdp_commons_shutdown), ol);
            } else {
                builder.setNeutralButton(getString(R.string.hdp_commons_logoff), ol);
            }
            builder.setNegativeButton(getString(R.string.hdp_commons_cancel), view -> closeControlCenter());
        } else {
            builder.setMessage(getString(R.string.logout_confirm_msg));
            builder.setPositiveButton(getString(R.string.hdp_commons_ok), view -> {
                exitVm(false);
            });
            builder.setNeutralButton(getString(R.string.hdp_commons_cancel), view -> closeControlCenter());
        }
        logoutDialog = builder.create();
        logoutDialog.show();
        updateCaptureState();
    }

    /**
     * Keeps the session id so exitVm can return it.
     */
    @Override
    public void onServerUrlSet(String sid) {
        vmSid = sid;
    }

    /**
     * Loads settings first, then pushes each one to the views. It also recomputes the layout for
     * the real display size, which resets the scale and zoom.
     */
    public void reloadSettings() {
        Log.i(TAG, "Begin reload HDPSetting.");
        mIsNeedRunBackground = false;
        loadSettings();
        sessionRoot.setKeepScreenOn(!autoLock);
        updateScrollAndSurface();

        if (surfaceView != null) {
            surfaceView.setTripleGestureEnabled(gestureOptimize);
        }

        touchPad.setAltCursorEnabled(serverCursor);

        /*
         * set hdp keyboard payload mode from setting.
         *
         * */
        editText.setRemoteKeyboardMode(unicodeKeyboard);

        initFpsView();

        updateNotchLayout();

        Rect rect = getRealResolution();
        updateResolution(rect.right, rect.bottom);

        if (surfaceView != null) {
            surfaceView.setCodecPending(gestureEnabled);
        }
    }

    public void setButtonState(int buttonState) {
        this.buttonState = buttonState;
    }

    public void setSparseFlags(SparseArray<Boolean> sparseFlags) {
        this.sparseFlags = sparseFlags;
    }

    public void setGestureEnabled(boolean gestureEnabled) {
        this.gestureEnabled = gestureEnabled;
    }

    public void setServerGesture(boolean serverGesture) {
        this.serverGesture = serverGesture;
    }

    public boolean isServerGesture() {
        return serverGesture;
    }

    public void setCursorScale(float cursorScale) {
        this.cursorScale = cursorScale;
    }

    public void setPointerCaptured(boolean pointerCaptured) {
        this.pointerCaptured = pointerCaptured;
    }

    /**
     * Releases pointer capture through capturedManager, if one exists.
     */
    final void updateCaptureState() {
        if (capturedManager != null) {
            capturedManager.release();
        }
    }

    /**
     * Captures the pointer only when the extend bar is unpinned, no system keyboard is up and the
     * device is not in PC mode. The keyboard check runs the hide-and-show probe.
     */
    public void updateCaptureMode() {
        if (!extendKeyBar.isPinned() && !isSystemKeyboardShown() && !PcModeUtils.isInPCMode(this)) {
            if (capturedManager != null) {
                capturedManager.capture();
            }
            return;
        }
        Log.v(TAG, "Not need change to capture!");
    }

    /**
     * Returns true only when an open, non-animating menu was closed; handleMouseEvent calls it on
     * every button release.
     */
    public boolean dismissFabMenu() {
        if (floatingButton != null && floatingButton.menuOpen && !floatingButton.animating) {
            closeSuspensionSphere();
            updateCaptureMode();
            return true;
        }
        return false;
    }

    public void setConfigChanged(boolean configChanged) {
        this.configChanged = configChanged;
    }

    public void setPointerOffsetY(int pointerOffsetY) {
        this.pointerOffsetY = pointerOffsetY;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setContentLayout(SrFrameLayout contentLayout) {
        this.contentLayout = contentLayout;
    }

    public void setKeyboardVisible(boolean keyboardVisible) {
        this.keyboardVisible = keyboardVisible;
    }

    public void setVmDetached(boolean vmDetached) {
        this.vmDetached = vmDetached;
    }

    public void setCursorSyncPending(boolean cursorSyncPending) {
        this.cursorSyncPending = cursorSyncPending;
    }

    public void setMousePressed(boolean mousePressed) {
        this.mousePressed = mousePressed;
    }

    public void setQuitInBackground(boolean quitInBackground) {
        this.quitInBackground = quitInBackground;
    }

    public void setCircleDevice(boolean circleDevice) {
        this.circleDevice = circleDevice;
    }

    /**
     * The view the session layout sits in; its size is the window's content size.
     */
    public FrameLayout getContainerLayout() {
        return (FrameLayout) findViewById(android.R.id.content);
    }

    /**
     * Runs the layout timer, which fits the session to its new area.
     */
    public void refreshSessionLayout() {
        if (!timerHandler.isInTimer()) {
            timerHandler.startTimer(false);
        }
    }

    /**
     * Every exit path calls finish, so token renewal stops here, before onDestroy stops it again.
     */
    @Override
    public void finish() {
        /*stop request access token regularly */
        UpdateVmList.getInstance(this).stopTokenRenewal();
        super.finish();
    }

    /**
     * Sets the run-in-background flag that reloadSettings clears; the control center's action 1
     * calls it.
     */
    @Keep
    protected void reqAdvancedSetting() {
        Log.i(TAG, "Start advanced setting activity.");
        mIsNeedRunBackground = true;
    }

    /**
     * Empty hook that reGetAccessToken forwards to.
     */
    @Keep
    protected void reqReGetAccessToken() {
    }

    @Override
    @VisibleForTesting
    public String getTestValue(int functionId) {
        // Id 1 reports whether the window is resumed, id 2 whether FPS is shown, and id 5 a fixed
        // placeholder; any other id gets invalid_value.
        String res = "invalid_value";
        switch (functionId) {
            case 1:
                res = resumed ? "ready" : "not ready";
                break;
            case 2:
                res = fpsView.isShowFps() ? "1" : "0";
                break;
            case 5:
                res = "todo";
                break;
            default:
                break;
        }

        return res;
    }

    /**
     * Releases every extend-bar key, but only while a modifier key is down.
     */
    public void collapseExtendKeys() {
        ExtendKeyBarHandler ekh = extendKeyHandler;
        if (ekh.isModifierDown()) {
            extendKeyBar.releaseAllKeys();
        }
    }

    /**
     * Replaces any logout dialog with a non-cancelable confirm dialog: OK calls exitVm(false),
     * cancel clears the session id.
     */
    @Override
    public void onClipboardReady() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }

        CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);

        builder.setTitle(getString(R.string.confirm_switch_vm));
        builder.setMessage(getString(R.string.tips_msg_switch_vm));
        builder.setPositiveButton(getString(R.string.hdp_commons_ok), view -> {
            exitVm(false);
        });

        builder.setNegativeButton(getString(R.string.hdp_commons_cancel), view -> vmSid = null);

        logoutDialog = builder.create();
        logoutDialog.setCancelable(false);
        logoutDialog.show();
    }

    /**
     * Empty hook kept for callers outside this class.
     */
    @Keep
    public void updateServerGesture(HDPSettings.Sym symbol, int enable) {
    }

    /**
     * The first call creates the surface view; later calls tell the native side the new size and
     * resize the surface. Touch, gesture and scale listeners are set again on each call. The size
     * is also stored in VmService.resolutionInfo so startVmSession can reapply it.
     */
    public synchronized void updateResolution(int width, int height) {
        Log.v(TAG, "Resolution changed: (" + resolutionWidth + ", " + resolutionHeight + ") -> ("
                + width + ", " + height + ")");
        resolutionWidth = width;
        resolutionHeight = height;
        VmService.resolutionInfo.width = width;
        VmService.resolutionInfo.height = height;
        if (surfaceView != null) {
            HdpNatives.nHdpChangeResolution(width, height);
            surfaceView.fixSurfaceSize(resolutionWidth, resolutionHeight);
        } else {
            surfaceView = new HdpSurfaceView(this, resolutionWidth, resolutionHeight, gestureHandler);
            scrollView.addView(surfaceView);
            surfaceView.setMediaCodecEnabled(restoreNeeded);
        }

        boolean isVmApps = SessionType.isSessionTypeApp();
        if (scrollView != null) {
            scrollView.setAppMode(isVmApps);
        }

        surfaceView.setOnTouchListener(new SurfaceViewTouchListener(this));

        surfaceView.setTouchPadEnabled(touchPadMode);
        surfaceView.setServerGestureEnabled(serverGesture && gestureInteractive);
        surfaceView.setTripleGestureEnabled(gestureOptimize);
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, new PinchZoomListener(this));
        surfaceView.onScaleGesture(scaleGestureDetector);
        surfaceView.requestFocus();

        // Example: content width 2340, decor height 1080 and remote 1920x1080 give scaleX 1.21875
        // and scaleY 1.0. scale becomes 1.21875, so the surface fills the width and its height is
        // cropped, and scaleMax is 2.4375. The surface gets 1.0 and about 0.82, the ratios are 1.0
        // and 1.21875, and the pointer scale is about 0.82.
        int w = contentLayout.getWidth();
        int h = getWindow().getDecorView().getHeight();

        scaleX = (float) w / resolutionWidth;
        scaleY = (float) h / resolutionHeight;
        scaleMin = Math.max(scaleX, scaleY);
        scale = scaleMin;
        // For a positive scaleMin this is always twice scaleMin.
        scaleMax = Math.max(scaleMin, scaleMin * 2);
        surfaceView.setScale(scaleX / scale, scaleY / scale);

        surfaceView.setZoom(scale);
        touchPad.setCursorScale(scaleX / scale, scaleY / scale);
        touchPad.setDensityScale(scale);
        scaleRatioX = scale / scaleX;
        scaleRatioY = scale / scaleY;
        keyboardMapper.setScaleRatio(scaleRatioX, scaleRatioY);
        keyboardMapper.setPointerScale(1 / scale);

        scrollView.scrollBy(2, 2);

        // In touch-pad mode the cursor's scrolled position is sent again so the remote cursor
        // matches the new scale.
        if (!cursorSyncPending && touchPadMode) {
            int cursorScreenX = touchPad.getCursorScreenX();
            float cursorScreenXX = cursorScreenX + scrollView.getScrollX();
            int cursorScreenY = touchPad.getCursorScreenY();
            float cursorScreenYY = cursorScreenY + scrollView.getScrollY();
            sendMouseMove(cursorScreenXX, cursorScreenYY, true);
        }
    }

    /**
     * Index 100 only releases pointer capture. Other indexes go by session type and icon count:
     * type 2 to the session menu, three icons straight to the control menu, any other count to the
     * app menu.
     */
    public void onFabItemClick(int menuIndex) {
        if (menuIndex == 100) {
            if (!floatingButton.getMenuIcons().contains(R.drawable.float_vdi_app)) {
                SessionType.getSessionType();
            }

            updateCaptureState();
        } else {
            if (SessionType.getSessionType() == 2) {
                handleSessionMenu(menuIndex);
            } else if (floatingButton.getMenuIcons().size() == 3) {
                showControlMenu(menuIndex);
            } else {
                handleAppMenu(menuIndex);
            }
        }
    }

    /**
     * Index 0 opens the remote app center; higher indexes move down one into the control menu.
     */
    private void handleAppMenu(final int menuId) {
        if (menuId == 0) {
            Log.i(TAG, "show remote app center");
            LibHDP.showRemoteAppCenter(mServerUrl);
            closeSuspensionSphere();
        } else {
            showControlMenu(menuId - 1);
        }
    }

    /**
     * Index 0 leaves the session. With accessMode 1002 it fully exits; otherwise it returns result
     * 201 with the token and sets logoffRequested, so onDestroy does not terminate the VM. Index 1
     * opens the app list. Example: the keyboard icon at index 3 becomes showControlMenu(1).
     */
    private void handleSessionMenu(int menuId) {
        if (menuId == 0) {
            if (accessMode == 1002) {
                logoffRequested = false;
                exitVm(false);
            } else {
                logoffRequested = true;
                VmService.sessionFlag = true;
                final Intent intent = new Intent();
                intent.putExtra("token_id", UpdateVmList.getInstance(this).getTokenId());
                setResult(201, intent);
                finish();
            }
        } else if (menuId == 1) {
            showAppList();
        } else {
            showControlMenu(menuId - 2);
        }
    }

    /**
     * 0 toggles touch-pad mode and recaptures, 1 toggles the keyboard, and 2 opens the control
     * center. In the three-icon menu, 2 is the "more" icon.
     */
    private void showControlMenu(int id) {
        if (id == 0) {
            closeSuspensionSphere();
            toggleTouchPadMode();
            updateCaptureMode();
        } else if (id == 1) {
            closeSuspensionSphere();
            toggleSystemKeyboard(false);
        } else if (id == 2) {
            /* control center */
            closeSuspensionSphere();
            // The fragment is created and committed into fl_bottom_layout only once; later
            // openings only resize it.
            if (bottomFragment == null) {
                bottomFragment = new HwBottomFragment();
                bottomFragment.setPendingRefresh(lowVersionStyle);
                FragmentManager fragManager = getSupportFragmentManager();
                FragmentTransaction fragTransaction = fragManager.beginTransaction();
                fragTransaction.replace(R.id.fl_bottom_layout, bottomFragment);
                fragTransaction.commit();
            } else {
                bottomFragment.updateLayoutSize();
            }

            TranslateAnimation mShowActiomFlip = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
            mShowActiomFlip.setDuration(500);
            TranslateAnimation mHiddenActiom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            mHiddenActiom.setDuration(500);
            TranslateAnimation translateAnimation = null;
            // Slides in from the right in landscape outside PC modes, and from the bottom
            // otherwise, the reverse of closeControlCenter.
            if (!PcModeUtils.isPadOrPcMode(this) && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                translateAnimation = mHiddenActiom;
            } else {
                translateAnimation = mShowActiomFlip;
            }
            RelativeLayout controlCenterLayout = (RelativeLayout) findViewById(R.id.control_center_layout);
            controlCenterLayout.startAnimation(translateAnimation);
            controlCenterLayout.setVisibility(View.VISIBLE);
            controlCenterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeControlCenter();
                }
            });
            // Control action 0 opens the exit dialog and action 1 the advanced-settings hook.
            bottomFragment.setControlCenterListener(new DrawerHandler.ControlCenterListener() {
                @Override
                public void onAction(int id) {
                    if (id == 0) {
                        Log.d(TAG, "onHandleControlCmd reqExit");
                        showExitDialog();
                    } else if (id == 1) {
                        reqAdvancedSetting();
                    }
                }
            });
            controlCenterLayout.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    setFabVisible(true);
                    return false;
                }
            });
            // Pointer capture stays released while the center is open. The VM list refresh started
            // here is stopped by closeControlCenter or exitVm.
            updateCaptureState();
            controlCenterShown = true;
            UpdateVmList.getInstance(this).startVmListRefresh(mServerUrl);
        }
    }

    /**
     * Bits: caps lock 1, num lock 2, scroll lock 4. Example: caps lock and num lock on gives 3.
     */
    private int getMetaState(KeyEvent event) {
        int metaState = event.isCapsLockOn() ? 1 : 0;
        if (event.isScrollLockOn()) {
            metaState |= 4;
        }
        if (event.isNumLockOn()) {
            metaState |= 2;
        }
        return metaState;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void applyOrientation() {
        int landscape = HDPSettings.get(this,
                HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE);

        // A stored 1 for the BS setting forces landscape whatever the landscape setting says.
        int enableLandscape = (HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS) == 1) ? 1 : landscape;

        // Outside PC modes with landscape on, orientation is locked to reverse landscape when the
        // display is at 270 degrees and to landscape otherwise; the orientation listener is told
        // which and enabled. Any other case unlocks orientation.
        if (!padPcMode && !phonePcMode && enableLandscape != 0) {
            if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                orientationListener.setLandscape(false);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                orientationListener.setLandscape(true);
            }
            orientationListener.enable();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Sets result 203 with the current token but does not finish; both callers call finish
     * themselves.
     */
    private void setResultWithToken() {
        final Intent intent = new Intent();
        intent.putExtra("token_id", UpdateVmList.getInstance(this).getTokenId());
        setResult(203, intent);
    }

}
