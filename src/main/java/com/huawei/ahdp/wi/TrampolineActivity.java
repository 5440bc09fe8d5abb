/*
 * Starts and binds a VM session service, holds its IVmService proxy, and launches or ends sessions
 * through it. onCreate starts a worker HandlerThread, runs an async hardware-decoder probe on
 * Android N and later, starts the service, and calls binderDied to run the bind-retry loop.
 * startLaunchVm waits for the binding, then reuses, terminates or relaunches a session based on
 * session type and sbc id, fills in the param, and hands it to vmLaunch, which posts the launch
 * onto the worker thread. Service state callbacks arrive through IVmCallbackStub and are replayed
 * on the UI thread. mReVmService and vmServiceBound are shared between binder, worker and UI
 * threads, partly guarded by bindLock and connectLock.
 */
package com.huawei.ahdp.wi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.Surface;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmCallback;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.wi.cs.App;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrampolineActivity extends BaseActivity implements IBinder.DeathRecipient {

    private static final String TAG = "TrampolineAui";

    public static final String EXTRA_HW_TOKEN_ID = "token_id";

    public static final String EXTRA_HW_UI_STYLE = "ui_style";

    public static final String EXTRA_LOW_VERSION_STYLE = "android_low_version_style";

    public static final int BACK_TO_WI_SET_TOKEN_EXIT = 203;

    /**
     * Default access mode; vmTerm resets mAccessMode to it, and it is sent to the service as the
     * cloud_login_mode extra.
     */
    @Keep protected final int REQ_ACTIVITY_SESSION = 1000;

    /**
     * Sent as the back_to_sbc extra on the sbc login intent; vmTerm clears it.
     */
    @Keep protected boolean mIsSBCBackToWI = false;

    @Keep protected int mAccessMode = REQ_ACTIVITY_SESSION;

    /**
     * Rewritten on every doVmLaunch with the launch time, formatted to whole seconds.
     */
    @Keep protected String mInstanceID = "";

    private List<App> runningApps = new ArrayList<>();

    /**
     * Sbc id from the previous startLaunchVm call; null before the first call, so no user-change
     * check runs then.
     */
    private String lastSbcId = null;

    /**
     * Written only by HwDecodeCheckTask.onPostExecute and shared by all instances; it stays false
     * until a probe finishes, so launches before that report no hardware decode.
     */
    @Keep protected static boolean mUseHwDecode;

    /**
     * Null until onServiceConnected and reset to null on disconnect; every use outside the
     * connection callbacks must allow for null.
     */
    @Keep public IVmService mReVmService;

    @Keep
    public class ReVmServiceConnection implements ServiceConnection {
        protected ReVmServiceConnection() {
        }

        /**
         * Returns false both when unbound and when the remote call fails, so callers treat either
         * case as no running instance.
         */
        public boolean getVmInstanceStatus() {
            if (null != mReVmService) {
                try {
                    return mReVmService.getVmInstanceStatus();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            Log.v(TrampolineActivity.TAG, "getVmInstanceStatus mReVmService is null");
            return false;
        }

        public void setVmInstanceStatus(boolean status) {
            if (null != mReVmService) {
                try {
                    mReVmService.setVmInstanceStatus(status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.v(TrampolineActivity.TAG, "setVmInstanceStatus mReVmService is null");
            }
        }

        /**
         * The instance id is stamped onto the param just before the remote vmLaunch; two launches
         * within the same second get the same id.
         */
        private void doVmLaunch(HwCloudParam param) {
            if (mReVmService == null) {
                Log.i(TrampolineActivity.TAG, "mReVmService is null");
                return;
            }
            try {
                Date date = new Date();
                SimpleDateFormat timeFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                mInstanceID = timeFormate.format(date);
                param.setInstanceID(mInstanceID);
                Log.i(TAG, "Before mReVmService.vmLaunch. mInstanceID:" + mInstanceID);
                mReVmService.vmLaunch(param);
            } catch (RemoteException e) {
                Log.e(TAG, "doVmLaunch error:" + e.getMessage());
            }
        }

        /**
         * Blocks the calling thread for up to about six seconds in waitForVmService, then runs the
         * launch on the worker thread; a null param is only detected inside the posted task. For
         * on-demand VMs the launch waits for the sign key callback, and an empty key keeps
         * whatever key the param already had; the base onRetrieveSignKey never calls back, so
         * on-demand launches depend on a subclass override.
         */
        public void vmLaunch(HwCloudParam param) {
            // 确保mReVmService已经connected,否则堵塞等待
            waitForVmService();
            Log.i(TAG, "vmlaunch begin... mIsReVmBound: " + vmServiceBound.get());
            workHandler.post(() -> {
                if (param == null) {
                    Log.w(TAG, "hwCloudParam is null.");
                    return;
                }
                if (param.onDemandVm) {
                    onRetrieveSignKey(
                            param.srvUrl,
                            param.vmName,
                            strSignKey -> {
                                if (!TextUtils.isEmpty(strSignKey)) {
                                    param.setSignKey(strSignKey);
                                }
                                doVmLaunch(param);
                            }
                    );
                } else {
                    doVmLaunch(param);
                }
            });
        }

        /**
         * Unregisters the callback before handing over, so this registration delivers no more
         * state changes; startLaunchVm re-registers it on the app-session reuse path.
         */
        public void vmReady(HwCloudParam param) {
            if (null != mReVmService) {
                try {
                    mReVmService.unregisterCallback(mReVmCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            TrampolineActivity.this.onVmReady(param);
        }

        /**
         * The flags are reset before the remote call, but mAccessMode is restored only if vmTerm
         * does not throw.
         */
        public void vmTerm() {
            if (null != mReVmService) {
                try {
                    mIsSBCBackToWI = false;
                    setVmInstanceStatus(false);
                    vmServiceBound.set(false);
                    mReVmService.vmTerm();
                    mAccessMode = REQ_ACTIVITY_SESSION;
                } catch (RemoteException e) {
                    Log.w(TAG, "Force HDPClient Quit: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "vmTerm failed! mReVmService is null.");
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "onServiceConnected begin. ");

            // Any component other than VmService is ignored, leaving the proxy and the bound flag
            // unchanged.
            if (!className.getClassName().equals("com.huawei.ahdp.session.VmService")) {
                Log.e(TAG, "onServiceConnected, class name is invalid! ");
                return;
            }
            // Holding bindLock keeps proxy setup from running at the same time as binderDied or
            // cleanUp.
            synchronized (bindLock) {
                try {
                    // Linking to death makes binderDied fire when the service process dies, which
                    // starts a rebind.
                    binder.linkToDeath(TrampolineActivity.this, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                mReVmService = IVmService.Stub.asInterface(binder);
                try {
                    mReVmService.registerCallback(mReVmCallback);
                } catch (RemoteException e) {
                    Log.e(TAG, "registerCallback fail:" + e.getMessage());
                }
            }
            // The flag is set before notifying, so a waiter that wakes up in waitForVmService sees
            // it as true.
            vmServiceBound.set(true);
            // waitingForConnect is never reset, so once any wait has happened, every later
            // connection notifies connectLock.
            if (waitingForConnect) {
                synchronized (connectLock) {
                    connectLock.notifyAll();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mReVmService = null;
            vmServiceBound.set(false);
        }
    }

    /**
     * Shared by bindService, unbindService and every session call; it is created with the activity
     * and is never replaced.
     */
    @Keep protected ReVmServiceConnection mReVmCnn = new ReVmServiceConnection();

    /**
     * Registered with the service on connect and again on app-session reuse; vmReady and cleanUp
     * unregister it.
     */
    @Keep protected IVmCallback.Stub mReVmCallback = new IVmCallbackStub(this);

    private final Object bindLock = new Object();

    private final Object connectLock = new Object();

    /**
     * True from onServiceConnected until disconnect, binder death, vmTerm or cleanUp; the rebind
     * loop and waitForVmService poll it.
     */
    protected AtomicBoolean vmServiceBound = new AtomicBoolean(false);

    private boolean waitingForConnect = false;

    /**
     * Bound to the trmp-aui thread's looper in onCreate; onDestroy quits that looper.
     */
    private Handler workHandler;

    /**
     * Does nothing when the proxy is null; a proxy left over from a dead binder is still used
     * here, and its RemoteException is only logged.
     */
    private void forceKillVmProcess() {
        if (mReVmService != null) {
            Log.w(TAG, "forceKillProcess");
            try {
                mReVmService.forceKillProcess();
            } catch (RemoteException e) {
                Log.w(TAG, "RemoteException: " + e.getMessage());
            }
        }
    }

    /**
     * Waits up to 4 s for onServiceConnected to notify. If still unbound, it asks the service to
     * kill its process and waits up to 2 s more. It returns without error even if the service
     * never binds, so callers continue with a possibly null proxy. Example: a connection 1 s into
     * the wait ends the first wait early, and the second wait is skipped.
     */
    private void waitForVmService() {
        if (!vmServiceBound.get()) {
            Log.i(TAG, "wait to connect service");
            synchronized (connectLock) {
                try {
                    waitingForConnect = true;
                    connectLock.wait(4000L); // wait max 4s
                    if (!vmServiceBound.get()) {
                        Log.w(TAG, "wait to connect service error");
                        forceKillVmProcess();
                        connectLock.wait(2000L);
                    }
                    Log.i(TAG, "wait to connect service end");
                } catch (InterruptedException e) {
                    Log.w(TAG, "InterruptedException: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Also called directly from onCreate to make the first bind, not just after the service
     * process dies.
     */
    @Override
    public void binderDied() {
        synchronized (bindLock) {
            Log.i(TAG, "binderDied, need bindservice.");
            vmServiceBound.set(false);
            new Thread(() -> {
                try {
                    int retryTimes = 0;

                    // retryTimes++ < 10 is checked with the values 0 through 9, so there are at
                    // most ten bindService calls 200 ms apart, about 2 s in total. The loop ends
                    // early once onServiceConnected sets the flag.
                    while (vmServiceBound.get() == false && retryTimes++ < 10) {
                        Log.i(TAG, "Begin bind VmService, retry: " + retryTimes);
                        Intent startIntent = new Intent(TrampolineActivity.this, VmService.class);
                        startIntent.setAction(IVmService.class.getName());
                        bindService(startIntent, mReVmCnn, Context.BIND_AUTO_CREATE);
                        Thread.sleep(200L);
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "Bind server exception: " + e.getMessage());
                }
            }).start();
        }
    }

    /**
     * Does nothing unless the bound flag is set. Unlinking first means a later death of the
     * service process no longer triggers the rebind loop for this activity.
     */
    @Keep
    public void cleanUp() {
        synchronized (bindLock) {
            if (vmServiceBound.get()) {
                // 取消死亡连接
                mReVmService.asBinder().unlinkToDeath(TrampolineActivity.this, 0);
                try {
                    mReVmService.unregisterCallback(mReVmCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                unbindService(mReVmCnn);
                vmServiceBound.set(false);
            }
        }
    }

    /**
     * When unbound it returns the previous list, or an empty one, and a RemoteException from the
     * service goes to the caller.
     */
    public List<App> refreshRunningApps() throws RemoteException {
        if (runningApps == null) {
            runningApps = new ArrayList<>();
        }
        if (vmServiceBound.get()) {
            runningApps = mReVmService.getRunningAppList();
            Log.i(TAG, "mReVmService.getRunningAppList():" + mReVmService.getRunningAppList().size());
        } else {
            Log.i(TAG, "mReVmService is not bound,could not get running app");
        }
        return runningApps;
    }

    /**
     * Probes one vendor AVC decoder. The decoder must support adaptive playback, must accept a
     * 16x16 test configuration on an ImageReader surface, and its output format must report the
     * vendor ready key as 1. Any creation or configure failure gives false.
     */
    @Keep
    public static class HwDecodeCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            MediaCodec codec = null;
            boolean hwdec = false;

            try {
                codec = MediaCodec.createByCodecName("OMX.hisi.video.decoder.avc");
            } catch (Exception e) {
                return false;
            }

            if (null == codec) {
                return false;
            }

            MediaCodecInfo codecInfo = codec.getCodecInfo();

            if (null != codecInfo) {
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");

                if (null != capabilities) {
                    // If the codec info or the AVC capabilities are null, this feature check is
                    // skipped and the probe goes on.
                    boolean af = capabilities.isFeatureSupported("adaptive-playback");

                    if (!af) {
                        Log.w(TrampolineActivity.TAG, "MediaCodec doesn't support adaptive playback");
                        codec.release();
                        return false;
                    }
                }
            }

            // 创建测试用Format
            MediaFormat testFmt = new MediaFormat();
            testFmt.setInteger(MediaFormat.KEY_WIDTH, 16);
            testFmt.setInteger(MediaFormat.KEY_HEIGHT, 16);
            testFmt.setString(MediaFormat.KEY_MIME, "video/avc");
            testFmt.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-req", 1);
            testFmt.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy", -1);

            // 创建用于测试的Surface
            ImageReader surface = ImageReader.newInstance(16, 16, ImageFormat.YUV_420_888, 2);

            if (null == surface) {
                codec.release();
                return false;
            }

            Surface testSurface = surface.getSurface();

            if (null == testSurface) {
                codec.release();
                surface.close();

                return false;
            }

            MediaFormat outputFormat;
            try {
                // 配置codec
                codec.configure(testFmt, testSurface, null, 0);

                // 获取输出格式
                outputFormat = codec.getOutputFormat();
            } catch (Exception e) {
                codec.release();
                surface.close();
                return false;
            }

            // The request key was set to 1 and the ready key to -1 on input, so hwdec becomes true
            // only if the decoder rewrites the ready key to exactly 1; a missing key leaves it
            // false.
            if (null != outputFormat && outputFormat.containsKey("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy")) {
                hwdec = (1 == outputFormat.getInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy"));
            }

            // The codec and reader are released on the success path too, so the probe holds no
            // decoder after it returns.
            codec.release();
            surface.close();

            return hwdec;
        }

        @Override
        protected void onPostExecute(Boolean checkResult) {
            // Runs on the UI thread and writes the static flag that startLaunchVm copies into each
            // later launch.
            mUseHwDecode = checkResult;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HandlerThread workThread = new HandlerThread("trmp-aui");
        workThread.start();

        // Below Android N the probe is skipped, so mUseHwDecode keeps its last value, which is
        // false unless an earlier probe set it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            new HwDecodeCheckTask().execute();
        }

        // Must be set before any vmLaunch posts to it; here it is created ahead of the first bind.
        workHandler = new Handler(workThread.getLooper());

        // The service is started before binding, so it also exists as a started service apart from
        // this binding.
        onStartVmService(new Intent(TrampolineActivity.this, VmService.class));
        // Calls the death handler here to reuse its background bind-retry loop for the initial
        // connection.
        binderDied();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds before stopping the looper; quitSafely still runs messages already due, such as
        // a posted launch.
        cleanUp();
        workHandler.getLooper().quitSafely();
    }

    @Keep
    protected void onStartVmService(Intent intent) {
        try {
            // A failed start is only logged; callers go on as if the intent had been delivered.
            startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Start vmservice failed! IllegalStateException: " + e.getMessage());
        }
    }

    @Keep
    protected void runStateChangedOnUi(HwCloudParam cloudParam, int vmState, int vmArg, int vmArgVal) {
        // State 3 passes the param to vmReady, states 10 and 11 terminate the session, and all
        // other states are ignored.
        switch (vmState) {
            case 3:
                mReVmCnn.vmReady(cloudParam);
                break;
            case 10:
            case 11:
                mReVmCnn.vmTerm();
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so the service's reference to this callback does not keep a
     * destroyed activity alive; callbacks arriving after the activity is collected are dropped.
     */
    protected static class IVmCallbackStub extends IVmCallback.Stub {

        private WeakReference<TrampolineActivity> activityRef;

        IVmCallbackStub(TrampolineActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void vmStateChanged(HwCloudParam cloudParam, int vmState, int vmArg, int vmArgVal) {
            if (null == activityRef) {
                return;
            }
            TrampolineActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }
            // Binder callbacks arrive off the main thread, so the state handling is moved to the
            // UI thread.
            activity.runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            Log.i("TrampolineAui", " vmState changed: vmState: " + vmState);
                            activity.runStateChangedOnUi(cloudParam, vmState, vmArg, vmArgVal);
                        }
                    }
            );
        }

        @Override
        public void reGetAccessToken() {
        }

    }

    /**
     * Hook that subclasses override to act on a ready VM; the base version does nothing.
     */
    @Keep
    protected void onVmReady(HwCloudParam param) {

    }

    /**
     * Returns true on every path, including when the launch itself later fails asynchronously.
     * Example: app session, previous sbc id "A" and new id "B" leads to vmTerm before going on;
     * with "A" again and an instance running, only the login intent is sent.
     */
    @Keep public boolean startLaunchVm(HwCloudParam param) {
        // 确保mReVmService已经connected
        waitForVmService();

        if (null == mReVmCnn) {
            return false;
        }

        Log.i(TAG, "mSbcStarted: " + mReVmCnn.getVmInstanceStatus() + ", sessionType: " + param.sessionType);

        // Session type 2 is treated as an app session for all the checks below.
        SessionType.setSessionTypeApp(2 == param.sessionType);
        SessionType.setSessionType(param.sessionType);

        String sbcID = param.getSbcId();
        Log.v(TAG, "mLastSbcID: " + lastSbcId + " Newsbcid: " + sbcID);

        if (SessionType.isSessionTypeApp()) {

            if (!TextUtils.isEmpty(lastSbcId) && !lastSbcId.equals(sbcID)) {

                Log.v(TAG, "User changed, release session start");
                mReVmCnn.vmTerm();
                Log.v(TAG, "User changed, release session end");

            }
        }

        // Updated for every session type, so a later app session compares against the id from a
        // non-app launch too.
        lastSbcId = sbcID;

        // A running instance is reused for app sessions and terminated for other types, and then a
        // fresh launch follows.
        if (mReVmCnn.getVmInstanceStatus()) {
            if (SessionType.isSessionTypeApp()) {
                try {
                    Intent intent = new Intent(TrampolineActivity.this, VmService.class);
                    intent.setAction("action_login_sbc");
                    intent.putExtra("sbc_logininfo_token", param.loginInfoTicket);
                    intent.putExtra("sbc_login_info_url", param.url);
                    intent.putExtra("cloud_login_mode", mAccessMode);
                    intent.putExtra("back_to_sbc", mIsSBCBackToWI);

                    Log.v(TAG, "startService for sbc");
                    onStartVmService(intent);

                    // Re-registers because vmReady unregistered the callback when the earlier
                    // session became ready.
                    mReVmService.registerCallback(mReVmCallback);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to Activity VM: " + e.getMessage());
                }

                return true;
            } else {
                Log.v(TAG, "Sbc is already started, should realse it.");
                mReVmCnn.vmTerm();
                Log.v(TAG, "releaseSession over");
            }
        }

        SessionType.setVmName(param.vmName);

        String mac = NetInfoUtils.getMacAddress();

        Log.d(TAG, "mReVmCnn.vmLaunch");
        param.setMac(mac);
        // Uses the probe result as it is at this moment; a probe still running leaves this false.
        param.setUseHwDecode(mUseHwDecode);

        param.setOpenId(mApp.getOpenId());
        param.setUserId(mApp.getUserId_2());
        param.setAccessToken(mApp.getAccessToken());

        mReVmCnn.vmLaunch(param);
        return true;
    }

    /**
     * Hook for subclasses to fetch a sign key and pass it to the callback; the base version never
     * calls the callback.
     */
    @Keep protected void onRetrieveSignKey(String srvUrl, String vmName, WIInterface.OnResultCallback<String> cb) {}
}
