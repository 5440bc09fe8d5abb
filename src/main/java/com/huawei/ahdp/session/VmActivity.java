/*
 * Builds the session screen in onCreate, registers itself with SessionState as its seven engine
 * listeners and binds VmService; once bound, it starts the VM connection. Engine callbacks arrive
 * off the main thread and are moved onto it with runOnUiThread or uiHandler before they touch
 * views. The first createMainSurface leads to updateResolution, whose scale fields then drive
 * every conversion between view, surface and desktop pixels in the gesture, cursor, watermark and
 * server-touch code. VM state changes, the logout dialog and error dialogs end in leave or exitVm,
 * which set the result and finish. onDestroy removes the listeners if it still holds them and
 * unbinds the service.
 */
package com.huawei.ahdp.session;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.hdp.print.IHwPrint;
import com.hdp.print.PrintJobDataEntry;
import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.cam.CamSurfaceView;
import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.control.HwBottomFragment;
import com.huawei.ahdp.control.HwFab;
import com.huawei.ahdp.control.sbc.app.AppListView;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.fdRedir.StorageInfo;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.printer.HwPrinterManager;
import com.huawei.ahdp.printer.HwPrinterUtil;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.gesture.CapturedManager;
import com.huawei.ahdp.session.gesture.PointerInfo;
import com.huawei.ahdp.session.gesture.TouchIndicatorView;
import com.huawei.ahdp.session.operate.IVmOperate;
import com.huawei.ahdp.settings.ExtendKeySettings;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.vkeyboard.KeyboardHeightObserver;
import com.huawei.ahdp.utils.vkeyboard.KeyboardHeightProvider;
import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The V1 session screen (impl/session/SessionActivity extends it): it binds VmService, shows the
 * desktop surface once the engine creates it, and turns touches, gestures, the soft keyboard, the
 * extend-key bar and mouse input into engine input through KeyboardMapper. It is the engine's UI,
 * cursor, watermark, clipboard, file, camera and printer listener for the session. Its anonymous
 * parts are the VmActivity$N classes beside it.
 */
public class VmActivity extends BaseAppCompatActivity implements ServiceConnection, VmService.VmCallback,
        HdpSurfaceView.SessionViewGestureListener, TouchIndicatorView.TouchIndicatorListener,
        EditTextView.EditTextListener, SessionExtendKeyBar.ExtendKeyBarListener,
        ScaleGestureDetector.OnScaleGestureListener, LibHDP.UIEventListener, LibHDP.CursorChangeListener,
        LibHDP.WaterMaskListener, LibHDP.UIsetClipboardListener, LibHDP.UIextMountPathListener,
        LibHDP.CameraListener, LibHDP.PrinterListener, KeyboardHeightObserver {
    private static final String TAG = "VmAct";

    /**
     * Request codes for onActivityResult: extend-key settings reload the bar and reopen the
     * keyboard, and session settings reload the user settings.
     */
    protected static final int REQ_EXTEND_KEYBAR_SETTINGS = 1;
    protected static final int REQ_SESSION_SETTINGS = 2;

    /* Extend-key chords: key id -> keys pressed in order and released in reverse. */
    private static final int[][] EXTEND_KEY_CHORDS = new int[37][];

    static {
        // The array has 37 slots, for key ids 0 to 36. Ids with no entry stay null and
        // onKeyToggled ignores them. Ids 0, 2, 3, 8 and 36 are handled before the table is read.
        EXTEND_KEY_CHORDS[1] = new int[]{KeyEvent.KEYCODE_META_LEFT};
        EXTEND_KEY_CHORDS[4] = new int[]{KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_C};
        EXTEND_KEY_CHORDS[5] = new int[]{KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_V};
        EXTEND_KEY_CHORDS[6] = new int[]{KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_Z};
        EXTEND_KEY_CHORDS[7] = new int[]{KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_S};
        EXTEND_KEY_CHORDS[9] = new int[]{KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_ESCAPE};
        EXTEND_KEY_CHORDS[10] = new int[]{KeyEvent.KEYCODE_ESCAPE};
        // The platform's F1 to F12 key codes are consecutive, so key 11 gives KEYCODE_F1 and key
        // 22 gives KEYCODE_F12.
        for (int key = 11; key <= 22; key++) {
            // Keys 11 to 22 are F1 to F12
            EXTEND_KEY_CHORDS[key] = new int[]{KeyEvent.KEYCODE_F1 + key - 11};
        }
        EXTEND_KEY_CHORDS[23] = new int[]{KeyEvent.KEYCODE_TAB};
        EXTEND_KEY_CHORDS[24] = new int[]{KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_TAB};
        EXTEND_KEY_CHORDS[25] = new int[]{KeyEvent.KEYCODE_MOVE_HOME};
        EXTEND_KEY_CHORDS[26] = new int[]{KeyEvent.KEYCODE_PAGE_DOWN};
        EXTEND_KEY_CHORDS[27] = new int[]{KeyEvent.KEYCODE_PAGE_UP};
        EXTEND_KEY_CHORDS[28] = new int[]{KeyEvent.KEYCODE_DPAD_UP};
        EXTEND_KEY_CHORDS[29] = new int[]{KeyEvent.KEYCODE_DPAD_DOWN};
        EXTEND_KEY_CHORDS[30] = new int[]{KeyEvent.KEYCODE_DPAD_LEFT};
        EXTEND_KEY_CHORDS[31] = new int[]{KeyEvent.KEYCODE_DPAD_RIGHT};
        EXTEND_KEY_CHORDS[32] = new int[]{KeyEvent.KEYCODE_SPACE};
        EXTEND_KEY_CHORDS[33] = new int[]{KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT};
        EXTEND_KEY_CHORDS[34] = new int[]{KeyEvent.KEYCODE_META_LEFT};
    }

    /* 1: the portal's UI style (the wait picture is drawn on the surface) */
    protected int mUiStyle = 0;
    protected Bundle mLaunchExtras = null;
    /* the session ends with this screen */
    protected boolean mTermPending = false;
    protected boolean mIsNeedRunBackground = false;

    /**
     * Static, so the clipboard listener and setClipboardText reach the same manager and text.
     */
    static ClipboardManager clipboardManager;
    /* the text the desktop put on the clipboard, not sent back to it */
    static String clipboardText;

    final ReentrantLock controllerLock = new ReentrantLock();
    FdRedirProxy fdRedirProxy;
    KeyboardMapper keyboardMapper;
    TouchPadView touchPadView;
    TouchIndicatorView touchIndicatorView;
    HwFab hwFab;

    /**
     * Read from the background-run setting in loadSettings; isSessionActive uses it.
     */
    boolean enableBgRun;
    boolean isTerminated;
    /* the captured mouse drags the float button */
    boolean draggingFloatButton;
    boolean autoScrollSuppressed;
    /**
     * Multiplier set by loadSettings; onTouchpadMove uses it minus 0.5 as the cursor speed.
     */
    float cursorScale = 1.5f;
    float lastTouchX;
    float lastTouchY;
    int buttonState;
    int gestureStartX;
    int gestureStartY;
    /* grab offset of the dragged float button */
    int mouseButtonState;
    int mouseWheelDelta;

    private VmService vmService;
    /**
     * True from onServiceConnected until onDestroy unbinds. It stays true after
     * onServiceDisconnected, so the unbind still happens.
     */
    private boolean serviceBound;
    private Handler uiHandler;
    private FrameLayout sessionRoot;
    private ScrollView2D scrollView;
    private SrFrameLayout contentLayout;
    private HdpSurfaceView surfaceView;
    private EditTextView editText;
    private SessionExtendKeyBar extendKeyBar;
    private KeyboardHeightProvider heightProvider;
    private WaterMaskView waterMaskView;
    private CapturedManager capturedManager;
    private AppListView appListView;
    private HwBottomFragment bottomFragment;
    private boolean controlCenterShown;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    /**
     * Set in onCreate and onStart, cleared in onStop.
     */
    private boolean foreground;
    private boolean vmDetached;
    private boolean reconnecting;
    private boolean touchPadMode;
    private boolean keyboardVisible;
    private boolean unicodeKeyboard;
    private boolean serverGesture;
    private boolean gestureOptimize;
    /**
     * True while a modifier on the extend-key bar is toggled on; onCharInput then sends text
     * through the mapper.
     */
    private boolean modifierDown;

    /**
     * The desktop frame size last given to updateResolution; getResolution returns it.
     */
    private int resolutionWidth;
    private int resolutionHeight;
    /**
     * The current zoom, which onScale keeps between scaleMin and scaleMax.
     */
    private float scale = 1;
    private float scaleMin = 1;
    private float scaleMax = 1;
    /**
     * View size divided by desktop size on each axis, set in updateResolution; watermark positions
     * are multiplied by these.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    /**
     * scale divided by scaleX or scaleY. These go to the mapper, and divided by scale once more
     * they convert server touches.
     */
    private float scaleRatioX = 1;
    private float scaleRatioY = 1;
    /**
     * Size set by setCameraResolution and used by the next startCamera.
     */
    private int cameraWidth;
    private int cameraHeight;
    private CamSurfaceView camSurfaceView;
    /* the print service's printers, or the print SDK where there is no such service */
    private IHwPrint hwPrint;
    /**
     * Settings of the print job that setPrintJobInfo last described.
     */
    private PrintJobDataEntry printJobEntry;

    /* gesture state: a long press holds the left button once the finger moves */
    private boolean pressPending;
    private boolean pressMoved;
    private float pressX;
    private float pressY;
    private float lastTapX;
    private float lastTapY;
    /**
     * The two-finger scroll distance seen last; onGestureRelease sets it back to zero.
     */
    private float lastScrollY;
    /**
     * Dp of two-finger scrolling that has not yet been sent as a wheel step.
     */
    private float scrollAccumulator;

    /**
     * Reads the user settings into fields. It is called at start, after the settings screen and
     * when the control center closes.
     */
    public void loadSettings() {
        enableBgRun = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN) == 1;
        unicodeKeyboard = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_UNICODEKB) == 1;
        serverGesture = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE) == 1;
        gestureOptimize = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE) == 1;
        // The surface exists only after the first frame, so early calls skip it and
        // updateResolution applies the flag later.
        if (surfaceView != null) {
            surfaceView.setTripleGestureEnabled(gestureOptimize);
        }
        // The stored setting is in tenths over 1.0; anything outside [1.0, 2.0] falls back to 1.5.
        cursorScale = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_CURSOR_A) * 0.1f + 1.0f;
        if (cursorScale < 1.0 || cursorScale > 2.0) {
            cursorScale = 1.5f;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before the layout is built; mServerUrl is used later to open the remote
        // app center.
        mLaunchExtras = getIntent().getExtras();
        mHwCloudParam = getIntent().getParcelableExtra("extra_hw_cloud_param");
        if (mLaunchExtras != null) {
            mServerUrl = mLaunchExtras.getString("serverurl");
        }
        if (mHwCloudParam != null) {
            mUiStyle = mHwCloudParam.uiStyle;
        }
        loadSettings();
        setContentView(R.layout.activity_vm_window);
        // Created here on the main thread, so runnables posted to it run there.
        uiHandler = new Handler();

        sessionRoot = (FrameLayout) findViewById(R.id.sessionViewRoot);
        contentLayout = (SrFrameLayout) findViewById(R.id.content);
        scrollView = (ScrollView2D) findViewById(R.id.sessionScrollView);
        // Panning is on by default, but the next two setters let ScrollView2D refuse to pan while
        // server gestures are on and in app sessions.
        scrollView.setTouchScrollEnabled(true);
        scrollView.setServerGestureEnabled(serverGesture);
        scrollView.setAppMode(SessionType.isSessionTypeApp());

        // The touch-pad cursor view goes into its own container from the layout.
        touchPadView = new TouchPadView(this);
        ((FrameLayout) findViewById(R.id.sessionTouchPadView)).addView(touchPadView);
        touchIndicatorView = new TouchIndicatorView(this);
        touchIndicatorView.setGestureHandler(this);
        // The tap and press indicator, then the watermark view, are added on top of the session
        // root, in that order, and both fill it.
        sessionRoot.addView(touchIndicatorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));
        waterMaskView = new WaterMaskView(this);
        sessionRoot.addView(waterMaskView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The mapper turns key, mouse and text input into engine input; init runs before any input
        // is sent.
        keyboardMapper = new KeyboardMapper();
        keyboardMapper.init();

        editText = (EditTextView) findViewById(R.id.sessionEditText);
        editText.setEditTextListener(this);
        // Sets whether typed text is sent as Unicode, in step with onCharInput.
        editText.setRemoteKeyboardMode(unicodeKeyboard);
        extendKeyBar = new SessionExtendKeyBar(this);
        extendKeyBar.setListener(this);
        // App sessions load a different set of keys.
        extendKeyBar.loadKeys(SessionType.isSessionTypeApp());
        sessionRoot.addView(extendKeyBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The bar sits on the soft keyboard, whose height the provider reports.
        heightProvider = new KeyboardHeightProvider(this);
        heightProvider.setKeyboardHeightObserver(this);
        // Posted, so the provider starts only after onCreate returns and the root view is
        // attached.
        sessionRoot.post(() -> heightProvider.show());

        hwFab = (HwFab) findViewById(R.id.fab);
        ArrayList<Integer> menuIcons = new ArrayList<>();
        // Session type 2 puts home and app-list entries first, so its menu reads home, apps,
        // cursor, keyboard, more. handleAppMenuClick relies on that order, turning index 2 into
        // control entry 0.
        if (SessionType.getSessionType() == 2) {
            menuIcons.add(R.drawable.float_home);
            menuIcons.add(R.drawable.float_sbc_apps);
        }
        menuIcons.add(R.drawable.circle_cursor);
        menuIcons.add(R.drawable.circle_keyboard);
        menuIcons.add(R.drawable.circle_more);
        hwFab.setMenuIcons(menuIcons);
        hwFab.setMenuListener(new VmActivity$67(this));
        hwFab.setOnHoverListener(new VmActivity$68(this));

        FrameLayout rootFrame = (FrameLayout) findViewById(R.id.frameViewRoot);
        capturedManager = new CapturedManager(rootFrame);
        // Captured pointer events exist only from API 26, so older devices get no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rootFrame.setOnCapturedPointerListener(new VmActivity$1VmOnCapturedPointerListener(this));
        }

        HwVirtualKeyBoardManager virtualKeyboard = HwVirtualKeyBoardManager.getInstance();
        virtualKeyboard.setVirtualKeyListener(new VmActivity$25(this));
        // The virtual keyboard draws into the content layout and is keyed by the user id.
        virtualKeyboard.init(this, contentLayout, mApp.getUserId_2());

        // Each registration here is undone in onDestroy, but only while this activity is still the
        // registered UI listener.
        SessionState state = SessionState.getInstance();
        state.setUIListener(this);
        state.setCursorListener(this);
        state.setWaterMaskListener(this);
        state.setUIsetClipboardListener(this);
        state.setUIExtMountPathListener(this);
        state.setCameraListener(this);
        state.setPrinterListener(this);
        // Watches the system clipboard for changes.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipListener = new VmActivity$8(this);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
        // A single proxy tied to the application; it serves the file-redirection callbacks below.
        fdRedirProxy = FdRedirProxy.getInstance(getApplication());
        // A storage volume mounted during the session asks for its grant (request code 3).
        fdRedirProxy.registerMediaReceiver(this);
        StorageInfo.initStorageInfo(this, new VmActivity$26(this));

        // A try-use session ends with a prompt after its login time (minutes).
        if (mHwCloudParam != null && mHwCloudParam.loginTime > 0) {
            // loginTime minutes become milliseconds, so 30 minutes is 1,800,000 ms, with a tick
            // every 60,000 ms.
            new VmActivity$5(this, mHwCloudParam.loginTime * 60000L, 60000L).start();
        }
        // The connecting layer goes after 5 s at the latest.
        uiHandler.postDelayed(new VmActivity$24(this), 5000);
        // Set before the service binds, so isSessionActive is true from the start.
        foreground = true;
        new Thread(new VmActivity$28(this)).start();

        // The action is the class name, and onServiceConnected checks the component's class name
        // before it uses the binder.
        Intent service = new Intent(this, VmService.class);
        service.setAction(VmService.class.getName());
        // BIND_AUTO_CREATE starts the service if needed; the connection comes back in
        // onServiceConnected.
        bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Connections to any other service are ignored.
        if (!name.getClassName().equals(VmService.class.getName())) {
            return;
        }
        serviceBound = true;
        vmService = ((VmService.LocalBinder) binder).getService();
        // Registers for the service's state callbacks, which onStateChanged handles.
        vmService.registerVmCb(this);
        vmService.setSessionUpdated(true);
        // Begins the desktop session when the VM connected before this screen was bound.
        IVmOperate operate = vmService.vmOperate;
        // If no VM operation exists yet, nothing is connected here.
        if (operate != null) {
            operate.connect();
        }
    }

    /**
     * Only drops the reference; serviceBound stays true, so onDestroy still unbinds.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        vmService = null;
    }

    @Override
    public void onStateChanged(int state, int code, int extra, boolean flag) {
        // The callback may come from any thread, so the UI work is posted to uiHandler, which runs
        // on the main thread.
        uiHandler.post(() -> runStateChangedOnUi(state, code, extra));
    }

    /**
     * The engine is about to start: it is told the screen's size, at which it creates the desktop.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        // Measures the real screen, turns it into width, height and density, and stores these in
        // the session state for the engine.
        HdpNatives.DisplaySettings ds = DisplayUtil.getRealResolutionInfo(this, DisplayUtil.getScreenWith(this),
                DisplayUtil.getScreenHeight(this), 0);
        SessionState.getInstance().setDisplayInfo(ds.getWidth(), ds.getHeight(), ds.getDensity());
    }

    @Override
    public void reGetAccessToken() {
    }

    /**
     * Reached on the main thread through onStateChanged.
     */
    private void runStateChangedOnUi(int state, int code, int extra) {
        Log.i(TAG, "vm state: " + state + ", code: " + code + ", extra: " + extra);
        switch (state) {
            case IVmOperate.VM_DISCONNECTED:
                if (code == IVmOperate.VM_ARG_QUIT) {
                    leave();
                }
                break;
            // CLOSING records whether the close is for a reconnect, so the CLOSED that follows
            // leaves the screen only for a real close. The two states must arrive in that order.
            case IVmOperate.VM_CLOSING:
                reconnecting = extra == IVmOperate.VM_ARG_RCNN;
                break;
            case IVmOperate.VM_CLOSED:
                if (!reconnecting) {
                    leave();
                }
                break;
            case IVmOperate.VM_ERROR_CN:
            case IVmOperate.VM_ERROR_ST:
                // Connect and state errors show a dialog; the screen stays until its OK is
                // pressed.
                showErrorDialog(code);
                break;
            default:
                break;
        }
    }

    /**
     * Back to the desktop list with the session's parameters.
     */
    private void leave() {
        // More than one end state can call leave, so a screen that is already finishing is left
        // alone.
        if (isFinishing()) {
            return;
        }
        // Unlike exitVm, this result carries no shutdown flag.
        Intent intent = new Intent();
        intent.putExtra("extra_hw_cloud_param", mHwCloudParam);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Connect messages are looked up before disconnect messages, by the absolute code, as on the V2
     * screen.
     */
    private void showErrorDialog(int code) {
        // No dialog is shown on a screen that is going away.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Marks the session as detached once an error is shown.
        vmDetached = true;
        // The absolute code picks the string, so -1234 and 1234 both look up
        // "Connect.ErrorCode.1234". getIdentifier returns 0 when there is no such string.
        int id = getResources().getIdentifier("Connect.ErrorCode." + Math.abs(code), "string", getPackageName());
        if (id == 0) {
            id = getResources().getIdentifier("Disconnect.ErrorCode." + Math.abs(code), "string", getPackageName());
        }
        CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);
        // The title keeps the code's sign.
        builder.setTitle(getResources().getString(R.string.Disconnect_msg_title) + code);
        builder.setMessage(id != 0 ? getString(id) : "Disconnect Code:" + code);
        // OK ends the session without asking for a shutdown.
        builder.setPositiveButton(getString(R.string.hdp_commons_ok), view -> exitVm(false));
        CustomAlertDialog dialog = builder.create();
        // The dialog closes only through its OK button, not by touching outside it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Asks the service to end the session and goes back with RESULT_OK; notifyShutdown asks the
     * list to shut the desktop down.
     */
    public void exitVm(boolean notifyShutdown) {
        Log.i(TAG, "Begin exit vm. notifyShutdown=" + notifyShutdown);
        // Without a service or VM operation there is nothing to quit, but the screen still closes.
        if (vmService != null && vmService.vmOperate != null) {
            vmService.vmOperate.quit();
        }
        Intent intent = new Intent();
        intent.putExtra("extra_hw_cloud_param", mHwCloudParam);
        // The list reads this flag to decide whether to shut the desktop down.
        intent.putExtra("extra_hw_shutdown_vm", notifyShutdown);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showPromptDialog(String msg, boolean needLogout) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);
        builder.setTitle(getString(R.string.hdp_commons_prompt));
        builder.setMessage(msg);
        // OK exits with a shutdown request only when needLogout is set.
        builder.setPositiveButton(getString(R.string.hdp_commons_ok), view -> {
            if (needLogout) {
                exitVm(true);
            }
        });
        builder.create().show();
    }

    /**
     * Static, so anonymous parts can call it with the activity. OK runs VmActivity$6, and Cancel
     * only dismisses the dialog.
     */
    static void showConfirmDialog(VmActivity activity, int msgId) {
        new AlertDialog.Builder(activity)
                .setMessage(msgId)
                .setPositiveButton(R.string.hdp_commons_ok, new VmActivity$6(activity))
                .setNegativeButton(R.string.hdp_commons_cancel, null)
                .show();
    }

    public void showLogoutDialog() {
        CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);
        builder.setMessage(getString(R.string.logout_confirm_msg));
        builder.setPositiveButton(getString(R.string.hdp_commons_ok), view -> {
            // Set before exitVm, so onDestroy also quits the VM operation.
            mTermPending = true;
            exitVm(false);
        });
        // Cancel also closes the control center if it is open.
        builder.setNeutralButton(getString(R.string.hdp_commons_cancel), view -> closeControlCenter());
        builder.create().show();
    }

    /**
     * The session stays while the screen is in front, or in the background when that is allowed.
     */
    static boolean isSessionActive(VmActivity activity) {
        // For example, a stopped screen with background run off counts as inactive, unless a
        // settings screen has set mIsNeedRunBackground.
        return !activity.isDestroyed()
                && (activity.foreground || activity.enableBgRun || activity.mIsNeedRunBackground);
    }

    static boolean isActivityInPcMode(VmActivity activity) {
        return PcModeUtils.isInPCMode(activity);
    }

    static boolean isPointInFloatButton(VmActivity activity, float x, float y) {
        HwFab fab = activity.hwFab;
        // The button's rectangle includes its left and top edges but not its right and bottom
        // edges: at x 100 with width 50 it covers 100 up to 150.
        return fab != null && fab.getVisibility() == View.VISIBLE && x >= fab.getX() && y >= fab.getY()
                && x < fab.getX() + fab.getWidth() && y < fab.getY() + fab.getHeight();
    }

    /**
     * Moves the button to absolute x and y in its parent.
     */
    void onFloatButtonMoved(int x, int y) {
        Log.i(TAG, "float button moved to " + x + ", " + y);
        hwFab.setX(x);
        hwFab.setY(y);
    }

    /**
     * Folds the three button bits of a MotionEvent into the session's mask: 1 left, 2 right (or
     * stylus), 4 middle.
     */
    int toButtonFlags(int rawState) {
        // Primary gives 1, secondary or stylus-primary gives 2, and tertiary gives 4, so primary
        // with tertiary gives 5.
        int flags = (rawState & MotionEvent.BUTTON_PRIMARY) != 0 ? 1 : 0;
        if ((rawState & (MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_STYLUS_PRIMARY)) != 0) {
            flags |= 2;
        }
        return (rawState & MotionEvent.BUTTON_TERTIARY) != 0 ? flags | 4 : flags;
    }

    /**
     * Moves the touch-pad cursor by a relative step times the speed and sends the new position.
     */
    void moveTouchPointer(float dx, float dy, float speed) {
        // Step times speed, rounded: 3 px at speed 1.5 moves 5 px, because 4.5 rounds up. The
        // root's size bounds the cursor.
        touchPadView.moveCursorBy(Math.round(dx * speed), Math.round(dy * speed),
                sessionRoot.getWidth(), sessionRoot.getHeight());
        // The cursor is in view pixels; adding the scroll offset turns it into surface pixels for
        // the engine.
        keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_MOVE, 0,
                touchPadView.getCursorX() + scrollView.getScrollX(),
                touchPadView.getCursorY() + scrollView.getScrollY(), 0);
    }

    /**
     * Does nothing if the layout has no wait view.
     */
    public void hideOverlayFrame() {
        FrameLayout waitLayout = (FrameLayout) findViewById(R.id.layout_vm_wait_layout);
        if (waitLayout != null) {
            waitLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Showing adds the menu flag to both views; hiding goes through each view's own visibility
     * update for that flag.
     */
    void setOverlayVisible(boolean visible) {
        if (visible) {
            contentLayout.addEventFlag(SrFrameLayout.EVENT_MENU);
            touchPadView.addFlags(TouchPadView.EVENT_MENU);
        } else {
            contentLayout.setOverlayVisibility(SrFrameLayout.EVENT_MENU);
            touchPadView.updateVisibility(TouchPadView.EVENT_MENU);
        }
    }

    void enableCapture() {
        // No pointer capture while the soft keyboard is up or in PC mode.
        if (capturedManager != null && !keyboardVisible && !PcModeUtils.isInPCMode(this)) {
            capturedManager.capture();
        }
    }

    /**
     * With apps on the session the menu leads with the app-center entry.
     */
    static void updateAppCenterIcon(VmActivity activity) {
        // A getHasApp of 1 puts the app-center icon first and shifts the other entries by one,
        // which handleRemoteAppAction undoes.
        if (activity.mHwCloudParam != null && activity.mHwCloudParam.getHasApp() == 1) {
            List<Integer> icons = new ArrayList<>(activity.hwFab.getMenuIcons());
            icons.add(0, R.drawable.float_vdi_app);
            activity.hwFab.setMenuIcons(icons);
        }
    }

    /** App sessions: 0 back to the list, 1 the running apps, then the control entries. */
    static void handleAppMenuClick(VmActivity activity, int index) {
        // Index 2 and above map to control entries 0 and above.
        if (index == 0) {
            activity.exitVm(false);
        } else if (index == 1) {
            activity.showAppList();
        } else {
            activity.showControlPanel(index - 2);
        }
    }

    /** With the app-center entry first: 0 opens the remote app center. */
    static void handleRemoteAppAction(VmActivity activity, int index) {
        // Opens the remote app center at the server URL from the launch extras, then folds the
        // menu.
        if (index == 0) {
            LibHDP.showRemoteAppCenter(activity.mServerUrl);
            activity.hwFab.foldMenu();
        } else {
            activity.showControlPanel(index - 1);
        }
    }

    /** 0 touch-pad mode on/off, 1 the soft keyboard, 2 the control center. */
    void showControlPanel(int index) {
        // Every entry folds the menu first.
        hwFab.foldMenu();
        if (index == 0) {
            touchPadMode = !touchPadMode;
            // ScrollView2D reads this field, so in touch-pad mode one finger stops panning unless
            // the keyboard is shown.
            scrollView.touchPadMode = touchPadMode;
            if (touchPadMode) {
                touchPadView.addFlags(TouchPadView.EVENT_TOUCHPAD);
                // Entering touch-pad mode puts the cursor in the middle of the root view.
                touchPadView.setCursorPosition(sessionRoot.getWidth() / 2, sessionRoot.getHeight() / 2);
            } else {
                touchPadView.removeFlags(TouchPadView.EVENT_TOUCHPAD);
            }
            if (surfaceView != null) {
                surfaceView.setTouchPadEnabled(touchPadMode);
            }
        } else if (index == 1) {
            changeSystemKeyboard(!keyboardVisible);
        } else if (index == 2) {
            // The bottom fragment is created and committed once, then reused.
            if (bottomFragment == null) {
                bottomFragment = new HwBottomFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_bottom_layout, bottomFragment);
                transaction.commit();
            }
            RelativeLayout controlCenter = (RelativeLayout) findViewById(R.id.control_center_layout);
            controlCenter.setVisibility(View.VISIBLE);
            controlCenter.setOnClickListener(new VmActivity$71(this));
            controlCenter.setOnHoverListener(new VmActivity$73(this));
            bottomFragment.setControlCenterListener(new VmActivity$72(this));
            // The captured pointer is released so the mouse can work the panel.
            if (capturedManager != null) {
                capturedManager.release();
            }
            controlCenterShown = true;
        }
    }

    void closeControlCenter() {
        if (controlCenterShown) {
            findViewById(R.id.control_center_layout).setVisibility(View.GONE);
            controlCenterShown = false;
            // Settings changed from the panel take effect when it closes.
            loadSettings();
        }
    }

    /** The apps running on the desktop; choosing one brings its window to the front. */
    void showAppList() {
        // The list view is kept and reused; its listeners and apps are set again each time it
        // shows.
        if (appListView == null) {
            appListView = new AppListView(this);
        }
        appListView.setOnRecyclerItemClickerListener(new VmActivity$69(this));
        appListView.setOnDismissListener(new VmActivity$70(this));
        appListView.setApps(VmService.runningApps);
        // The float button hides while the list is shown, and the list drops down from it.
        hwFab.setVisibility(View.GONE);
        appListView.showAsDropDown(hwFab);
    }

    /**
     * Shows or hides the soft keyboard; text typed there goes to the desktop through the hidden
     * edit text. The extend-key bar shows with the keyboard.
     */
    void changeSystemKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!show) {
            hideSystemKeyboard();
            return;
        }
        // The edit text is made visible, focusable and focused before showSoftInput, which acts on
        // the focused view.
        editText.setVisibility(View.VISIBLE);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        imm.showSoftInput(editText, 0);
        keyboardVisible = true;
        // A shown keyboard marks the screen as not terminated again.
        isTerminated = false;
        extendKeyBar.setVisibility(View.VISIBLE);
        // Tells ScrollView2D that the keyboard is up; hideSystemKeyboard clears this again.
        scrollView.setImeShown(true);
    }

    void hideSystemKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        keyboardVisible = false;
        editText.setVisibility(View.INVISIBLE);
        // A pinned bar stays without the keyboard; onPinChanged hides it once it is unpinned.
        if (!extendKeyBar.isPinned()) {
            extendKeyBar.setVisibility(View.GONE);
        }
        scrollView.setImeShown(false);
        // Focus leaves the edit text, so dispatchKeyEvent sends hardware keys to the desktop
        // again.
        scrollView.requestFocus();
    }

    public void setClipboardText(String text) {
        // Stored before the clip is set on the main thread, so the change listener already sees
        // it.
        clipboardText = text;
        runOnUiThread(() -> clipboardManager.setPrimaryClip(ClipData.newPlainText("", text)));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Back counts here only when it comes from a keyboard source; other back presses reach
        // onBackPressed, which shows the same dialog.
        boolean fromKeyboard = (event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;
        if (keyCode == KeyEvent.KEYCODE_BACK && fromKeyboard) {
            // The dialog opens on key down, and key up is swallowed as well.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                showLogoutDialog();
            }
            return true;
        }
        // Menu, and keys typed while the edit text has focus, take the normal path.
        if (keyCode != KeyEvent.KEYCODE_MENU && !editText.hasFocus()) {
            int action = event.getAction() == KeyEvent.ACTION_DOWN ? KeyboardMapper.KEY_DOWN : KeyboardMapper.KEY_UP;
            // Lock states as engine bits: caps and num lock on gives CAPS_LOCK_ON | NUM_LOCK_ON.
            int lockState = (event.isCapsLockOn() ? HdpNatives.CAPS_LOCK_ON : 0)
                    | (event.isNumLockOn() ? HdpNatives.NUM_LOCK_ON : 0)
                    | (event.isScrollLockOn() ? HdpNatives.SCROLL_LOCK_ON : 0);
            // A key the mapper does not take falls through to normal dispatch.
            if (keyboardMapper.sendKeyEvent(keyCode, action, lockState)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        showLogoutDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The keys may have changed, so the bar reloads and the keyboard opens again.
        if (requestCode == REQ_EXTEND_KEYBAR_SETTINGS) {
            extendKeyBar.loadKeys(SessionType.isSessionTypeApp());
            changeSystemKeyboard(true);
        } else if (requestCode == REQ_SESSION_SETTINGS) {
            loadSettings();
            editText.setRemoteKeyboardMode(unicodeKeyboard);
        } else if (requestCode == 3 && data != null) {
            fdRedirProxy.verifyPermission(this, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        foreground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // At the first resume there is no service yet; onServiceConnected sets the flag then.
        if (vmService != null) {
            vmService.setSessionUpdated(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change closes the control center and hides the keyboard.
        closeControlCenter();
        if (keyboardVisible) {
            hideSystemKeyboard();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isTerminated = true;
        SessionState state = SessionState.getInstance();
        // The seven listeners are cleared only while this activity is still the engine's UI
        // listener, so a session screen that registered later keeps its own.
        if (state.getUIListener() == this) {
            state.setUIListener(null);
            state.setCursorListener(null);
            state.setWaterMaskListener(null);
            state.setUIsetClipboardListener(null);
            state.setUIExtMountPathListener(null);
            state.setCameraListener(null);
            state.setPrinterListener(null);
        }
        fdRedirProxy.unregisterMediaReceiver(this);
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        heightProvider.close();
        // Only the service-backed printer has something to destroy.
        if (hwPrint instanceof HwPrinterManager) {
            ((HwPrinterManager) hwPrint).destroy();
        }
        HwVirtualKeyBoardManager.getInstance().onDestroy();
        // Unbinds once; with a logout pending, the VM operation is quit first.
        if (serviceBound) {
            if (vmService != null) {
                vmService.unregisterVmCb(this);
                if (mTermPending && vmService.vmOperate != null) {
                    vmService.vmOperate.quit();
                }
                vmService.setSessionUpdated(false);
            }
            serviceBound = false;
            unbindService(this);
        }
    }

    @Keep
    protected void reqAdvancedSetting() {
        mIsNeedRunBackground = true;
    }

    @Keep
    protected void reqHelpSupport() {
        mIsNeedRunBackground = true;
    }

    @Keep
    protected void reqSettings() {
        mIsNeedRunBackground = true;
    }

    /**
     * Empty hooks in this class.
     */
    @Keep
    protected void updateGestureHelp(boolean show) {
    }

    @Keep
    protected void updateServerGesture(HDPSettings.Sym sym, int value) {
    }

    /**
     * The first frame size is the desktop's: the surface is made at it and scaled to fill the
     * view; later sizes resize the surface.
     */
    private void updateResolution(int width, int height) {
        resolutionWidth = width;
        resolutionHeight = height;
        // The first frame creates the surface and its pinch detector; later frames only resize it.
        if (surfaceView == null) {
            surfaceView = new HdpSurfaceView(this, width, height, this);
            scrollView.addView(surfaceView);
            surfaceView.onScaleGesture(new ScaleGestureDetector(this, this));
        } else {
            surfaceView.fixSurfaceSize(width, height);
        }
        // The mode flags are applied again on every resolution change.
        surfaceView.setTouchPadEnabled(touchPadMode);
        surfaceView.setServerGestureEnabled(serverGesture);
        surfaceView.setTripleGestureEnabled(gestureOptimize);
        // Before layout the content has size 0, so the screen size is used instead.
        int viewWidth = contentLayout.getWidth() > 0 ? contentLayout.getWidth() : DisplayUtil.getScreenWith(this);
        int viewHeight = contentLayout.getHeight() > 0 ? contentLayout.getHeight() : DisplayUtil.getScreenHeight(this);
        // The larger axis ratio fills the view with no border; pinch zoom goes up to twice that.
        scaleX = (float) viewWidth / width;
        scaleY = (float) viewHeight / height;
        // For example, a 2000 × 1200 view and a 1000 × 800 desktop give scaleX 2.0 and scaleY 1.5,
        // so scale is 2.0 and scaleMax is 4.0.
        scaleMin = Math.max(scaleX, scaleY);
        scale = scaleMin;
        scaleMax = scaleMin * 2;
        // Factors for each axis relative to the zoom: 1.0 and 0.75 in that example.
        surfaceView.setScale(scaleX / scale, scaleY / scale);
        surfaceView.setZoom(scale);
        touchPadView.setCursorScale(scaleX / scale, scaleY / scale);
        touchPadView.setDensityScale(scale);
        // In the example, scaleRatioX is 1.0 and scaleRatioY is about 1.33.
        scaleRatioX = scale / scaleX;
        scaleRatioY = scale / scaleY;
        keyboardMapper.setScaleRatio(scaleRatioX, scaleRatioY);
        // The pointer scale is the inverse of the zoom, 0.5 at zoom 2.0; onScale updates the
        // mapper's coordinate scale in the same way.
        keyboardMapper.setPointerScale(1 / scale);
        // The watermark layer covers the view from the origin.
        waterMaskView.setBounds(viewWidth, viewHeight, 0, 0);
    }

    // ---- engine UI events (from the engine's thread)

    @Override
    public void createMainSurface(long nDevId, int width, int height, int widthPx, int heightPx, boolean isOffScreen) {
        // Called on the engine's thread; the view work runs on the main thread.
        runOnUiThread(() -> updateResolution(width, height));
    }

    @Override
    public void updateWrTracker(int heightPx, int widthPx, int widthPxCrop, int heightPxCrop, long framePerSecond,
                                long bytesPerSecond, int frameCount, int byteCount) {
    }

    @Override
    public void updateFps(int fps) {
        Log.v(TAG, "fps: " + fps);
    }

    @Override
    public void turnOnMobileMode(long nDevId) {
    }

    @Override
    public void setServerGestureCap(long nDevId, int cap) {
        // The server's gesture capability goes to updateServerGesture under the server-gesture
        // setting.
        runOnUiThread(() -> updateServerGesture(HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, cap));
    }

    @Override
    public void showKeyboard() {
        runOnUiThread(() -> changeSystemKeyboard(true));
    }

    /** An app session whose apps have all closed offers to leave. */
    @Override
    public void updateAppList() {
        // Checked on the calling thread; the prompt is built on the main thread.
        if (SessionType.isSessionTypeApp() && VmService.runningApps.isEmpty()) {
            runOnUiThread(new VmActivity$44(this));
        }
    }

    @Override
    public void releaseMainSurface(long nDevId) {
    }

    @Override
    public void closeClient() {
        runOnUiThread(() -> exitVm(false));
    }

    @Override
    public void receiveCaretInfo(long nDevId, int x, int y, int width, int height) {
    }

    @Override
    public void updateNetStatus(int state) {
        // The network state is shown on the float button.
        runOnUiThread(() -> hwFab.setNetworkIcon(state));
    }

    @Override
    public void updateServerSessionState(long nDevId, int state) {
        Log.i(TAG, "server session state: " + state);
    }

    @Override
    public void setRunningAppList(byte[] wndList, int wndCount, int maxWndWidth, int maxWndHeight, int iconSize,
                                  byte[] appIcon, byte[] wndIcon) {
    }

    @Override
    public void setFullSrnVideoFlag(boolean flag) {
    }

    @Override
    public boolean requestAudioRecordPermission() {
        // Only reports whether recording is granted; it does not ask for it.
        return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    // ---- cursor

    @Override
    public void updateCursor(Bitmap cursor, int x, int y, boolean visible) {
        // The cursor bitmap and its position go to the touch-pad view.
        runOnUiThread(() -> touchPadView.updateCursor(cursor, x, y, visible));
    }

    @Override
    public void setCursorVisible(boolean visible) {
        runOnUiThread(() -> touchPadView.setCursorVisible(visible));
    }

    // ---- watermark: positions come in desktop pixels

    @Override
    public void createWaterMask() {
        runOnUiThread(() -> waterMaskView.incrementWaterMaskCount());
    }

    @Override
    public void addTextWaterMask(long id, int x, int y, int textSize, int color, double angle, String txt) {
        // Desktop pixels times scaleX and scaleY, rounded, so x 100 at scaleX 2.0 becomes 200. The
        // long id is cast to int.
        runOnUiThread(() -> waterMaskView.addWaterMask((int) id, Math.round(x * scaleX), Math.round(y * scaleY),
                textSize, color, angle, txt));
    }

    @Override
    public void updateWaterMaskData(int id, int x, int y, int textSize, int color, double angle, String mask) {
        // An update adds the mark again by id, with the new data.
        addTextWaterMask(id, x, y, textSize, color, angle, mask);
    }

    @Override
    public void showWaterMask() {
        runOnUiThread(() -> waterMaskView.showWaterMask());
    }

    @Override
    public void hideWaterMask() {
        runOnUiThread(() -> waterMaskView.hideWaterMask());
    }

    @Override
    public void delWaterMask() {
        // Deleting only hides the watermark.
        hideWaterMask();
    }

    @Override
    public void updateWaterMask() {
        runOnUiThread(() -> waterMaskView.invalidate());
    }

    // ---- file redirection, handed to FdRedirProxy

    @Override
    public boolean scanMediaFile(String path) {
        return fdRedirProxy.scanMediaFile(path);
    }

    @Override
    public boolean getClassifyFilesInfo(boolean bIsFilterList) {
        return fdRedirProxy.startClassify();
    }

    @Override
    public void getMountPathInfo(boolean isTypechanged, boolean isClear) {
        // isClear stops redirection; otherwise the external roots are collected and sent to the
        // engine.
        if (isClear) {
            fdRedirProxy.clearRedirecting();
            return;
        }
        ArrayList<String> roots = new ArrayList<>();
        fdRedirProxy.collectExternalRoots(false, roots);
        LibHDP.setMountPathList(roots);
    }

    @Override
    public boolean onCreateFile(String path, String type) {
        return fdRedirProxy.createFile(path, type);
    }

    @Override
    public boolean onDeleteFile(String path) {
        return fdRedirProxy.deleteFile(path);
    }

    @Override
    public boolean onRenameFile(String src, String dst) {
        return fdRedirProxy.renameFile(src, dst);
    }

    @Override
    public boolean writeFileData(String path, byte[] byteBuffer, long offset, long size) {
        return fdRedirProxy.writeFile(path, byteBuffer, size);
    }

    @Override
    public int onOpenFileDescriptor(String path, String mode) {
        // The proxy opens the path and returns its descriptor number to the engine.
        return fdRedirProxy.openFileDescriptorFd(path);
    }

    // ---- camera: the desktop asks for a camera at a size; frames are encoded and sent by CamSurfaceView

    @Override
    public void setCameraResolution(int index, int width, int height) {
        cameraWidth = width;
        cameraHeight = height;
    }

    /** The cameras as "index:front" or "index:back", each followed by ';'. */
    @Override
    public void enumCameraList() {
        // A back camera 0 and a front camera 1 give "0:back;1:front;". With no cameras, the count
        // is 0 and the string is empty.
        int count = Camera.getNumberOfCameras();
        StringBuilder cameras = new StringBuilder();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            cameras.append(i).append(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? ":front;" : ":back;");
        }
        SessionState.getInstance().sendCameraList(count, cameras.toString());
    }

    @Override
    public void startCamera(int index) {
        runOnUiThread(() -> {
            // Any earlier camera view is stopped and removed first, so only one camera runs.
            if (camSurfaceView != null) {
                camSurfaceView.stopCamera();
                sessionRoot.removeView(camSurfaceView);
            }
            // The view opens the camera once its surface exists.
            camSurfaceView = new CamSurfaceView(this, index, cameraWidth, cameraHeight);
            // A 1 × 1 view: the preview surface has to exist but is not meant to be seen.
            sessionRoot.addView(camSurfaceView, new FrameLayout.LayoutParams(1, 1));
        });
    }

    @Override
    public void pauseCamera(int index) {
        // Removes the view and clears the field, so a later startCamera starts afresh.
        runOnUiThread(() -> {
            if (camSurfaceView != null) {
                camSurfaceView.stopCamera();
                sessionRoot.removeView(camSurfaceView);
                camSurfaceView = null;
            }
        });
    }

    // ---- printing: the device's print service where it has one, the print SDK otherwise

    @Override
    public void enumPrinterList() {
        runOnUiThread(() -> {
            ServiceInfo serviceInfo = HwPrinterUtil.findCloudPrintServiceInfo(this);
            // The printer backend is chosen on the first call and kept; the print service is
            // looked up on every call.
            if (hwPrint == null) {
                hwPrint = serviceInfo != null ? new HwPrinterManager(this) : new HwPrinterUtil(this);
            }
            hwPrint.startEnumPrinterList(serviceInfo);
        });
    }

    /**
     * The job's settings: the document's name (also the job's) and the printer's, then the paper
     * size, colour, duplex mode, orientation and paper width and height in the desktop's values.
     */
    @Override
    public void setPrintJobInfo(String cmntStr, String appStr, int nCount, int nPrintJob, int nPrintLight, int nLight,
                                int max_wnd, int cmmt_x, int reCntStr, int app_wid) {
        // A new entry for each job; the document and the job share the same name.
        PrintJobDataEntry entry = new PrintJobDataEntry();
        entry.fileName = cmntStr;
        entry.jobName = cmntStr;
        entry.printerName = appStr;
        entry.paperSize = nCount;
        entry.colorMode = nPrintJob;
        entry.duplexMode = nPrintLight;
        entry.orientation = nLight;
        entry.paperWidth = max_wnd;
        entry.paperHeight = cmmt_x;
        printJobEntry = entry;
    }

    /** The job's document: printed with the settings that came before it. */
    @Override
    public void setPrinterBuffer(int count, byte[] input) {
        // The entry is read now, so a job described later cannot change this one.
        PrintJobDataEntry entry = printJobEntry;
        runOnUiThread(() -> {
            // Nothing is printed if printers were never enumerated.
            if (hwPrint != null) {
                hwPrint.startPrintTask(input, count, entry);
            }
        });
    }

    // ---- soft keyboard text and the extend-key bar

    @Override
    public void onCharInput(char c) {
        // A held modifier from the bar combines with keys, so the char goes through the mapper.
        if (unicodeKeyboard && !modifierDown) {
            // In Unicode mode, with no modifier held, the char is inserted directly.
            SessionState.getInstance().insertUnicode((short) c, 2);
        } else {
            keyboardMapper.sendChar(c);
        }
        // A modifier lasts for one character: after it, the bar releases its keys.
        if (modifierDown) {
            extendKeyBar.releaseAllKeys();
        }
    }

    @Override
    public void onBackPressed2() {
        hideSystemKeyboard();
    }

    /**
     * 0 Alt, 2 Shift, 3 Ctrl and 36 Win are held while toggled on; 8 is Ctrl+Alt+Del; the other
     * keys are sent as a chord.
     */
    @Override
    public void onKeyToggled(int key, boolean down) {
        // Key 3 gives KEYCODE_CTRL_LEFT, and any key other than the four modifiers gives 0.
        int modifier = key == 0 ? KeyEvent.KEYCODE_ALT_LEFT : key == 2 ? KeyEvent.KEYCODE_SHIFT_LEFT
                : key == 3 ? KeyEvent.KEYCODE_CTRL_LEFT : key == 36 ? KeyEvent.KEYCODE_META_LEFT : 0;
        if (modifier != 0) {
            keyboardMapper.sendKeyAction(modifier, down ? KeyboardMapper.KEY_DOWN : KeyboardMapper.KEY_UP);
            // Follows the last modifier toggle, for onCharInput.
            modifierDown = down;
            return;
        }
        // Ctrl+Alt+Del goes through the session state, not as separate keys.
        if (key == 8) {
            SessionState.getInstance().processCtrlAltDel();
            return;
        }
        // Ids outside 0 to 36, and ids without a chord, do nothing.
        int[] chord = key >= 0 && key < EXTEND_KEY_CHORDS.length ? EXTEND_KEY_CHORDS[key] : null;
        if (chord == null) {
            return;
        }
        // For key 24 this sends Alt down, Tab down, then Tab up, Alt up.
        for (int keyCode : chord) {
            keyboardMapper.sendKeyAction(keyCode, KeyboardMapper.KEY_DOWN);
        }
        for (int i = chord.length - 1; i >= 0; i--) {
            keyboardMapper.sendKeyAction(chord[i], KeyboardMapper.KEY_UP);
        }
    }

    /** The bar's settings button: choose the keys it shows. */
    @Override
    public void onReleaseAll() {
        hideSystemKeyboard();
        // The session keeps running while the settings screen is in front.
        mIsNeedRunBackground = true;
        startActivityForResult(new Intent(this, ExtendKeySettings.class), REQ_EXTEND_KEYBAR_SETTINGS);
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // Puts the bar on top of the keyboard: a 2000 px root, an 800 px keyboard and a 100 px bar
        // place it at 1100; with height 0 it sits at the bottom.
        extendKeyBar.setTranslationY(sessionRoot.getHeight() - height - extendKeyBar.getHeight());
    }

    @Override
    public void onPinChanged(boolean keepVisible) {
        // Unpinning hides the bar only when the keyboard is hidden.
        if (!keepVisible && !keyboardVisible) {
            extendKeyBar.setVisibility(View.GONE);
        }
    }

    // ---- gestures on the surface (positions in surface pixels, the view's zoom included)

    private void showTapAt(float x, float y) {
        // Subtracting the scroll turns surface pixels into on-screen positions for the indicator.
        touchIndicatorView.showTap(x - scrollView.getScrollX(), y - scrollView.getScrollY());
    }

    @Override
    public void onGestureStart() {
        // Panning stays off during a gesture until onGestureRelease.
        scrollView.setScrollEnabled(false);
    }

    @Override
    public void onSurfaceReady() {
        hideOverlayFrame();
    }

    @Override
    public void onSingleTap(float x, float y) {
        updateGestureHelp(false);
        editText.reset();
        // In touch-pad mode the tap clicks at the cursor, not where the finger touched.
        if (touchPadMode) {
            x = touchPadView.getCursorX() + scrollView.getScrollX();
            y = touchPadView.getCursorY() + scrollView.getScrollY();
        } else {
            // Otherwise the pointer moves to the tap before the click.
            keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_MOVE, 0, x, y, 0);
        }
        showTapAt(x, y);
        keyboardMapper.sendLeftClick(x, y);
        // Kept for onDoubleTap2.
        lastTapX = x;
        lastTapY = y;
    }

    /** The second tap of a double tap clicks where the first one did. */
    @Override
    public void onDoubleTap2(float x, float y) {
        keyboardMapper.sendLeftClick(lastTapX, lastTapY);
    }

    @Override
    public void onDoubleFingerTap(float x, float y) {
        // A two-finger tap right-clicks at the cursor, and only in touch-pad mode.
        if (touchPadMode) {
            keyboardMapper.sendRightClick(touchPadView.getCursorX() + scrollView.getScrollX(),
                    touchPadView.getCursorY() + scrollView.getScrollY());
        }
    }

    /**
     * A long press moves the pointer there and shows the press; the button goes down only when
     * the finger then moves (a drag), and a second finger on the indicator right-clicks instead.
     */
    @Override
    public void onLongPressStart(float x, float y) {
        // The press waits here; onLongPressScroll sends the button down only once the finger
        // moves.
        pressPending = true;
        pressMoved = false;
        pressX = x;
        pressY = y;
        keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_MOVE, 0, x, y, 0);
        touchIndicatorView.showPress(x - scrollView.getScrollX(), y - scrollView.getScrollY());
    }

    /**
     * At density 2, an 8 px move is 4 dp and is ignored while the press waits; after the first
     * real move, every move is sent.
     */
    @Override
    public void onLongPressScroll(float x, float y, float distanceX, float distanceY) {
        // Moving less than 5 dp after the press is ignored
        if (pressPending && Math.abs(DisplayUtil.px2dip(this, distanceX)) < 5
                && Math.abs(DisplayUtil.px2dip(this, distanceY)) < 5) {
            return;
        }
        // On the first real move, button 1 goes down at the press point, and the moves follow it.
        if (pressPending) {
            pressPending = false;
            pressMoved = true;
            touchIndicatorView.clearPressed();
            keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_DOWN, 1, pressX, pressY, 0);
        }
        keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_MOVE, 0, x, y, 0);
    }

    @Override
    public void onGestureFinish(float x, float y) {
        // A release always ends the wait; button up is sent only if the drag sent button down.
        pressPending = false;
        touchIndicatorView.showRelease();
        if (pressMoved) {
            keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_UP, 1, x, y, 0);
            pressMoved = false;
        }
    }

    @Override
    public void onGestureRelease() {
        // Resets the scroll baseline for the next gesture.
        lastScrollY = 0;
        scrollView.setScrollEnabled(true);
    }

    @Override
    public void onDown2() {
    }

    @Override
    public void onDoubleTouchEnd() {
        // Toggles server gestures on both views and reports the new value.
        serverGesture = !serverGesture;
        scrollView.setServerGestureEnabled(serverGesture);
        if (surfaceView != null) {
            surfaceView.setServerGestureEnabled(serverGesture);
        }
        updateServerGesture(HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, serverGesture ? 1 : 0);
    }

    @Override
    public void onTouchpadMove(int dX, int dY, long duration) {
        // Any move clears the touch-pad view's wait-for-ready state.
        touchPadView.updateVisibility(TouchPadView.EVENT_WAIT_FOR_READY);
        // The speed is cursorScale minus 0.5, which is 1.0 at the default 1.5.
        moveTouchPointer(dX, dY, cursorScale - 0.5f);
    }

    /** Two fingers dragging scroll the wheel: one 120 step for every 10 dp. */
    @Override
    public void onDoubleGestureScroll(float x1, float y1, float distanceY) {
        // distanceY is treated as a running total, so only the change since the last call is
        // added, in dp. Steps of 8 px at density 2 add 4 dp each, and the third call reaches 12.
        scrollAccumulator += DisplayUtil.px2dip(this, distanceY - lastScrollY);
        // Every 10 dp sends one wheel step of 120, negative when the change is positive. The rest
        // of the sum is dropped.
        if (Math.abs(scrollAccumulator) >= 10) {
            keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_WHEEL, 1, x1, y1,
                    distanceY - lastScrollY > 0 ? -120 : 120);
            scrollAccumulator = 0;
        }
        lastScrollY = distanceY;
    }

    @Override
    public void onTripleTap() {
        changeSystemKeyboard(!keyboardVisible);
    }

    /** Three-finger swipes: up Win+M, down Win+D (the desktop), left or right Win+Tab. */
    @Override
    public void onTripleSwipe(int iDirection) {
        // Direction 2 sends the mapper's desktop shortcut, 1 uses M, and every other value uses
        // Tab.
        if (iDirection == 2) {
            keyboardMapper.sendDesktopShortcut();
            return;
        }
        int key = iDirection == 1 ? KeyEvent.KEYCODE_M : KeyEvent.KEYCODE_TAB;
        // Win is pressed first and released last, around the other key.
        keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_META_LEFT, KeyboardMapper.KEY_DOWN);
        keyboardMapper.sendKeyAction(key, KeyboardMapper.KEY_DOWN);
        keyboardMapper.sendKeyAction(key, KeyboardMapper.KEY_UP);
        keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_META_LEFT, KeyboardMapper.KEY_UP);
    }

    /** Touches passed to the desktop as they are, in desktop pixels. */
    @Override
    public void onServerGesture(List<PointerInfo> pointers, int action) {
        updateGestureHelp(false);
        // scaleRatioX / scale equals 1 / scaleX, so at scaleX 2.0 view pixels are halved into
        // desktop pixels.
        SessionState.getInstance().injectTouchToServer(pointers, scaleRatioX / scale, scaleRatioY / scale);
    }

    @Override
    public boolean shouldHandleServerGesture() {
        // Server gestures are handled here only while the keyboard is shown.
        return keyboardVisible;
    }

    @Override
    public boolean shouldCaptureOnDestroy() {
        return false;
    }

    /** A second finger on a shown long press: right click there. */
    @Override
    public void onTouchDown() {
        // Ends the waiting press and right-clicks at its point.
        pressPending = false;
        touchIndicatorView.cancelPress();
        keyboardMapper.sendRightClick(pressX, pressY);
    }

    // ---- pinch zoom between the fitting scale and twice that

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float oldScale = scale;
        // The zoom is clamped: with scaleMin 2.0, scaleMax 4.0 and zoom 3.5, a factor of 1.3 gives
        // 4.55, which is kept at 4.0.
        scale = Math.max(scaleMin, Math.min(oldScale * detector.getScaleFactor(), scaleMax));
        surfaceView.setZoom(scale);
        touchPadView.setZoom(scale);
        keyboardMapper.setCoordinateScale(1 / scale);
        // Scroll by the drift of the focus point so it stays in place.
        float offsetX = detector.getFocusX() / oldScale * scale - detector.getFocusX();
        // A focus x of 100, zooming from 1.0 to 1.5, gives an offset of 50, so the view scrolls 50
        // px right.
        float offsetY = detector.getFocusY() / oldScale * scale - detector.getFocusY();
        // ScrollView2D keeps the resulting scroll inside the content.
        scrollView.scrollBy(Math.round(offsetX), Math.round(offsetY));
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // One-finger panning is off while the pinch runs.
        scrollView.setTouchEnabled(false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scrollView.setTouchEnabled(true);
    }

    public float getScale() {
        return scale;
    }

    /**
     * The desktop size from the origin; empty before the first frame.
     */
    public Rect getResolution() {
        return new Rect(0, 0, resolutionWidth, resolutionHeight);
    }
}
