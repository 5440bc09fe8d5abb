/*
 * Bound service that hosts the remote session and exposes it in two ways. Binding with the
 * VmService action returns a LocalBinder that hands back the service itself, and binding with the
 * IVmService action returns an AIDL stub. Launch requests choose a protocol-specific IVmOperate
 * through selectOperate, which then handles launch, stop, back-to-SBC and state refresh. Binder
 * clients are kept in a RemoteCallbackList and the local client as a single VmCallback, both
 * changed under the shared lock. onCreate starts a handler thread and a screen-state receiver, and
 * onDestroy stops both.
 */
package com.huawei.ahdp.session;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.support.annotation.VisibleForTesting;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.session.operate.IVmOperate;
import com.huawei.ahdp.session.operate.VmOperateImplV1;
import com.huawei.ahdp.session.operate.VmOperateImplV2;
import com.huawei.ahdp.session.tools.TestInterface;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.wi.cs.App;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VmService extends Service {
    public static final String ACTION_LOGIN_SBC = "action_login_sbc";
    public static final String CLOUD_LOGIN_MODE = "cloud_login_mode";
    public static final int DEFAULT_WINDOW_ID = -1;
    public static final String LOGIN_BACK_TO_SBC = "back_to_sbc";
    public static final String LOGIN_BACK_TO_SBC_APP_ID = "back_to_sbc_app_id";
    public static final String SBC_INSTANCE_START = "sbc_instance_start";
    public static final String SBC_LOGIN_INFO_TOKEN = "sbc_logininfo_token";
    public static final String SBC_LOGIN_INFO_URL = "sbc_login_info_url";
    /**
     * Shared static list that getRunningAppList returns as-is to binder clients.
     */
    public static List<App> runningApps = new ArrayList<>();
    public static VmResolutionInfo resolutionInfo = new VmResolutionInfo();
    public static boolean sessionFlag = false;
    /**
     * Updated by the screen receiver: SCREEN_OFF sets it, while SCREEN_ON and USER_PRESENT both
     * clear it.
     */
    private boolean screenOff;
    private AhdpCoreApplication application;
    private Handler handler;
    /**
     * The current protocol implementation. It stays null until a launch with a non-null param, so
     * every user reads it into a local and checks it first.
     */
    IVmOperate vmOperate;
    private TestInterface testInterface;
    protected VmCallback mVmCb;
    /**
     * Written both by binder clients through setVmInstanceStatus and locally through
     * setAppSession.
     */
    private boolean vmInstanceStatus = false;
    /**
     * -1 means no app id was supplied in the back-to-SBC intent.
     */
    public int backToSbcAppId = -1;
    /**
     * Atomic so binder threads can read it while the service updates it from other threads.
     */
    private AtomicBoolean sessionUpdated = new AtomicBoolean(false);
    private final IBinder localBinder = new LocalBinder();
    protected final RemoteCallbackList<IVmCallback> mRmCallbacks = new RemoteCallbackList<>();
    protected List<String> mLoginInfoTokenList = new LinkedList<>();
    /**
     * Guards mRmCallbacks and mVmCb; getLock exposes it so other code can synchronize on the same
     * monitor.
     */
    private final Object lock = new Object();
    private final IVmService.Stub serviceStub = new IVmService.Stub() {
        @Override
        public void forceKillProcess() {
            Log.i("VmSrv", "Killing process: " + Process.myPid());
            // Kills the current process at once, so no service teardown such as onDestroy runs.
            Process.killProcess(Process.myPid());
        }

        @Override
        public List<App> getRunningAppList() {
            return VmService.runningApps;
        }

        @Override
        public boolean getSessionUpdateFlag() {
            return VmService.this.sessionUpdated.get();
        }

        @Override
        @VisibleForTesting
        public String getTestValue(int option) {
            Log.v("VmSrv", "getTestValue option " + option + ", mTestInterface " + String.valueOf(VmService.this.testInterface));
            // Returns "not_ready" until attachWindow has supplied a test interface.
            return VmService.this.testInterface == null ? "not_ready" : VmService.this.testInterface.getTestValue(option);
        }

        @Override
        public boolean getVmInstanceStatus() {
            return VmService.this.vmInstanceStatus;
        }

        @Override
        public void registerCallback(IVmCallback callback) {
            // Null callbacks are ignored, and registration holds the lock so it cannot interleave
            // with other code using the same monitor.
            if (callback != null) {
                synchronized (VmService.this.lock) {
                    VmService.this.mRmCallbacks.register(callback);
                }
            }
        }

        @Override
        public void setVmInstanceStatus(boolean state) {
            Log.v("VmSrv", "setVmInstanceStatus: " + state);
            VmService.this.vmInstanceStatus = state;
        }

        @Override
        public void unregisterCallback(IVmCallback callback) {
            if (callback != null) {
                synchronized (VmService.this.lock) {
                    VmService.this.mRmCallbacks.unregister(callback);
                }
            }
        }

        @Override
        public boolean vmLaunch(HwCloudParam param) {
            // Chooses or replaces the implementation first. A null param leaves vmOperate as it
            // was before launch is called.
            selectOperate(VmService.this, param);
            return VmService.this.vmOperate.launch(param);
        }

        @Override
        public void vmTerm() {
            Log.i("VmSrv", "vmTerm begin...");
            // Read once into a local so the null check and the call use the same instance.
            IVmOperate operate = VmService.this.vmOperate;
            if (operate != null) {
                operate.remoteStop();
            } else {
                Log.i("VmSrv", "Killing process: " + Process.myPid());
                Process.killProcess(Process.myPid());
            }
            // stopSelf is requested after the stop; on the kill path the process is already gone.
            VmService.this.stopSelf();
        }
    };
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // USER_PRESENT is treated like SCREEN_ON, so unlocking also clears screenOff.
            if ("android.intent.action.SCREEN_ON".equals(action)) {
                VmService.this.screenOff = false;
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                VmService.this.screenOff = true;
            } else if ("android.intent.action.USER_PRESENT".equals(action)) {
                VmService.this.screenOff = false;
            }
        }
    };

    // Picks the operate implementation that matches the protocol version of the parameters.
    static void selectOperate(VmService service, HwCloudParam param) {
        // V2 params get VmOperateImplV2 and other non-null params get VmOperateImplV1. An existing
        // instance of the right class is reused, an instance of the other class is released before
        // it is replaced, and a null param changes nothing.
        if (param != null && VersionUtils.isHdpV2(param)) {
            IVmOperate operate = service.vmOperate;
            if (operate == null) {
                service.vmOperate = new VmOperateImplV2(service);
            } else if (!(operate instanceof VmOperateImplV2)) {
                operate.release();
                service.vmOperate = null;
                service.vmOperate = new VmOperateImplV2(service);
            }
        } else if (param != null) {
            IVmOperate operate = service.vmOperate;
            if (operate == null) {
                service.vmOperate = new VmOperateImplV1(service);
            } else if (!(operate instanceof VmOperateImplV1)) {
                operate.release();
                service.vmOperate = null;
                service.vmOperate = new VmOperateImplV1(service);
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public Object getLock() {
        return lock;
    }

    public AhdpCoreApplication getCoreApplication() {
        return application;
    }

    public RemoteCallbackList<IVmCallback> getRemoteCallbacks() {
        return mRmCallbacks;
    }

    public VmCallback getVmCallback() {
        return mVmCb;
    }

    public boolean isScreenOff() {
        return screenOff;
    }

    public void setSessionUpdated(boolean updated) {
        sessionUpdated.set(updated);
    }

    public void attachWindow(TestInterface testInterface) {
        this.testInterface = testInterface;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent action chooses the binder. The VmService class name gives the local binder
        // and the IVmService class name gives the AIDL stub. Any other action returns null, which
        // refuses the bind.
        if (VmService.class.getName().equals(intent.getAction())) {
            return localBinder;
        }
        if (IVmService.class.getName().equals(intent.getAction())) {
            return serviceStub;
        }
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("VmSrv", "onCreate begin.");
        application = (AhdpCoreApplication) getApplication();
        // The handler runs on its own looper thread named vm-srv, so work posted to it stays off
        // the main thread.
        HandlerThread thread = new HandlerThread("vm-srv");
        thread.start();
        handler = new Handler(thread.getLooper());
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages that are already due finish, drops later ones, and then stops
        // the thread.
        handler.getLooper().quitSafely();
        unregisterReceiver(screenReceiver);
        IVmOperate operate = this.vmOperate;
        if (operate != null) {
            operate.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only ACTION_LOGIN_SBC is handled. The app id defaults to -1 when absent and is stored
        // even when no implementation exists yet to receive the intent.
        if (intent != null && ACTION_LOGIN_SBC.equals(intent.getAction())) {
            backToSbcAppId = intent.getIntExtra(LOGIN_BACK_TO_SBC_APP_ID, -1);
            IVmOperate operate = this.vmOperate;
            if (operate != null) {
                operate.handleBackToSbc(intent);
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    public void setAppSession(boolean vmInstanceStatus) {
        this.vmInstanceStatus = vmInstanceStatus;
    }

    public HwCloudParam getConnectParam() {
        IVmOperate operate = this.vmOperate;
        if (operate == null) {
            Log.e("VmSrv", "get connect param error");
            return null;
        }
        return operate.getParam();
    }

    public void registerVmCb(VmCallback mVmCb) {
        // The callback is stored before refreshState is called, so any state the implementation
        // reports during the refresh can reach the new callback.
        synchronized (lock) {
            this.mVmCb = mVmCb;
        }
        IVmOperate operate = this.vmOperate;
        if (operate != null) {
            operate.refreshState();
        }
    }

    public void terminate(boolean killProcess) {
        IVmOperate operate = this.vmOperate;
        if (operate != null) {
            // With an implementation, termination and any process kill are handed to it; with
            // none, the process is killed only if killProcess is true. stopSelf follows in both
            // cases.
            operate.terminateVm(killProcess);
        } else if (killProcess) {
            Log.i("VmSrv", "Killing process: " + Process.myPid());
            Process.killProcess(Process.myPid());
        }
        stopSelf();
    }

    public void unregisterVmCb(VmCallback callback) {
        synchronized (lock) {
            // The stored callback is cleared only if it is the one passed, so a stale unregister
            // cannot drop a newer registration.
            if (mVmCb == callback) {
                mVmCb = null;
            }
        }
    }

    /**
     * Returned for in-process binds; getService gives the caller direct access to the service
     * object.
     */
    public class LocalBinder extends Binder {
        public VmService getService() {
            return VmService.this;
        }
    }

    /**
     * Single local listener, set by registerVmCb and cleared by unregisterVmCb.
     */
    public interface VmCallback {
        void onStateChanged(int state, int code, int extra, boolean flag);

        void onSizeChanged(int width, int height);

        void reGetAccessToken();
    }

    /**
     * Static holder for resolution values; its fields are package-private and have no accessors
     * here.
     */
    public static class VmResolutionInfo {
        int width;
        int height;
        int dpi;
        int orientation;
        boolean fullScreen;
    }
}
