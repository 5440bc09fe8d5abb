/*
 * Manages a VM session through the SessionState and LibHDP layer, whose events arrive through the
 * EventListener methods. launch checks the parameters and whether a gateway certificate check
 * applies, then posts launchVm; connect2 starts the connection. start2, connected, disconnecting,
 * disconnected and close turn the library's results into state changes through updateState under
 * the lock. For on-demand VMs, a daemon timer reports the online status to WI every five minutes
 * after a successful connect. A failed connect, a disconnect after close handling, terminateVm and
 * remoteStop report offline status and can kill the process once WI answers. The static
 * LibHDP.isCloseDone flag and closeRequested pick the argument sent with disconnect states.
 */
package com.huawei.ahdp.session.operate;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.utils.LifeCircleUtils;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.RpcHelper;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * VM startup and quit state management implementation
 */
public class VmOperateImplV1 extends AbstractVmOperate implements LibHDP.EventListener {
    /**
     * Maps a state constant to a log label and returns UNKNOWN followed by the number for any
     * other value.
     */
    public static String prvStateToName(int state) {
        String ret;
        switch (state) {
            case VM_READY:
                ret = "READY";
                break;
            case VM_STARTING:
                ret = "STARTING";
                break;
            case VM_CONNECTING:
                ret = "CONNECTING";
                break;
            case VM_CONNECTED:
                ret = "CONNECTED";
                break;
            case VM_STARTED:
                ret = "STARTED";
                break;
            case VM_DISCONNECTING:
                ret = "DISCONNECTING";
                break;
            case VM_DISCONNECTED:
                ret = "DISCONNECTED";
                break;
            case VM_CLOSING:
                ret = "CLOSING";
                break;
            case VM_CLOSED:
                ret = "CLOSED";
                break;
            case VM_ERROR_CA:
                ret = "ERROR_CA";
                break;
            case VM_ERROR_CN:
                ret = "ERROR_CN";
                break;
            case VM_ERROR_ST:
                ret = "ERROR_ST";
                break;
            default:
                ret = "UNKNOWN: " + state;
                break;
        }
        return ret;
    }

    public static void updateClientInfo(Context context, String mac) {
        // A null MAC is sent as an empty string.
        String macInfo = mac == null ? "" : mac;
        //Type Name
        String name;
        String secDeviceName = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(secDeviceName)) {
            Log.v("VmOperateImplV1", "Cannot get device name from secure settings(ANDROID_"
                    + "ID): " + secDeviceName);
        } else {
            // The device name is android- plus the ANDROID_ID value. When that id is empty, the
            // name falls back to accessclient_android.
            secDeviceName = "android-" + secDeviceName;
        }

        if (TextUtils.isEmpty(secDeviceName)) {
            name = "accessclient_android";
        } else {
            name = secDeviceName;
        }
        //Version
        String ver = VersionUtils.getAppVersionName(context);
        if (ver == null) {
            ver = "";
        }
        // The application context must be an AhdpCoreApplication, or this cast throws.
        String deviceType = ((AhdpCoreApplication) context.getApplicationContext()).getDeviceType();
        Log.v("VmOperateImplV1", "Client Info: VER: " + ver);
        SessionState.getInstance()
                .setClientInformation(macInfo, name, deviceType, ver,
                        LibHDP.getAppPackageName(context));
    }

    private boolean checkCertificate(HwCloudParam param) {
        // No certificate check applies when the gateway or client authentication is off (either
        // flag is 0). The state then moves straight to STARTING with no argument.
        if (param.useGw == 0 || param.clientAuth == 0) {
            Log.v("VmOperateImplV1",
                    "Do not need to verify certificate: useGw: " + param.useGw + ", clientAuth: " + param.clientAuth);
            updateState(VM_STARTING, VM_ARG_NONE, 0, false);
        } else {
            String[] gwIps = param.gwIps;
            // With both flags non-zero, an empty or null gateway IP list returns false and leaves
            // the state unchanged, so launch aborts while the state is still READY.
            if (gwIps == null || gwIps.length == 0) {
                Log.e("VmOperateImplV1", "Can not decode gwIps(" + Arrays.toString(param.gwIps) + " from url: " + param.url);
                return false;
            }

            updateState(VM_STARTING, VM_ARG_VRFY, 0, false);
        }
        return true;
    }

    private void handleCloseResult(int arg, int result) {
        // Here arg holds the new argument from close and result holds the library's close code.
        switch (result) {
            case VDI_CORE_APP_DISCONNECT:
            case VDI_ABNORMAL_DISCONNECT:
                // Compared numerically, VM_CONNECTED equals VM_ARG_QUIT (both 3). So a reconnect
                // starts when close picked VM_ARG_RCNN (2) and not when it picked VM_ARG_QUIT. For
                // example, close code -2 with the app in the foreground and the screen on gives 2,
                // and a reconnect starts.
                if (arg != VM_CONNECTED) {
                    int networkType = NetInfoUtils.checkNetType(this.service);
                    boolean success = SessionState.getInstance()
                            .startReConnect(this.service.getCoreApplication().getHwUc().isEnabled(), networkType);
                    if (!success) {
                        Log.w("VmOperateImplV1", "Failed to start reconnection.");
                    }
                }
                break;
            case VDI_SERVER_ENDSESSION_LOGOFF:
            case VDI_SERVER_ENDSESSION_REBOOT:
            case VDI_SERVER_ENDSESSION_SHUTDOWN:
                // A session that the server ended (logoff, reboot or shutdown) gets no reconnect
                // and no release here.
                break;
            default:
                // Any other close code counts as final: the close is marked done and the session
                // is released.
                LibHDP.isCloseDone = true;
                SessionState.getInstance().releaseSession();
                break;
        }
    }

    /**
     * Posts the on-demand VM status to WI; when offline, stops the status timer and optionally kills the process
     */
    protected void postVmStatus(boolean online, HwCloudParam param, boolean kill) {
        if (param != null && param.onDemandVm) {
            try {
                // Only on-demand VMs report status; for other VMs this method does nothing. The
                // listener runs when WI answers, so the timer cancel and the kill below happen
                // only after that reply.
                WIInterface.postVmStatusToWi(param.srvUrl, online, param.startTime, param.vmName, param.transactionId,
                        param.signKey, success -> {
                    VmService.VmCallback vmCallback = service.getVmCallback();
                    if (!success && vmCallback != null) {
                        Log.i("VmOperateImplV1", "Begin reget AccessToken.");
                        // On a failed post, the token is requested twice, ten seconds apart, and
                        // the sleep blocks the thread running this listener.
                        vmCallback.reGetAccessToken();
                        try {
                            Thread.sleep(10000L);
                            vmCallback.reGetAccessToken();
                        } catch (Exception e) {
                            Log.e("VmOperateImplV1", "Exception: " + e.getMessage());
                        }
                    }
                    if (!online) {
                        // Reads the field at reply time, so it cancels whichever timer is current
                        // then.
                        Timer currentTimer = this.timer;
                        if (currentTimer != null) {
                            currentTimer.cancel();
                        }
                    }
                    if (!online && kill) {
                        Log.i("VmOperateImplV1", "Killing process: " + Process.myPid());
                        Process.killProcess(Process.myPid());
                    }
                });
            } catch (JSONException e) {
                Log.e("VmOperateImplV1", e.getMessage());
            }
        }
    }

    // deal with vm broken finished callback
    @Override
    public void close(long handle, int arg) {
        Log.v("VmOperateImplV1", "SessionActivity.onCloseDone, ret: " + arg);
        this.service.getHandler().post(() -> {
            int newArg = VM_ARG_NONE;
            // Only the core-app and abnormal disconnect codes (-7 and -2) get a follow-up. A
            // reconnect is chosen for an FA app or for a foreground app with the screen on;
            // otherwise the session quits.
            if (arg == VDI_CORE_APP_DISCONNECT || arg == VDI_ABNORMAL_DISCONNECT) {
                boolean isScreenOff = service.isScreenOff();
                final boolean isFa = this.service.getCoreApplication().isFa();
                if (isFa || (LifeCircleUtils.isAppOnForeground(service) && !isScreenOff)) {
                    newArg = VM_ARG_RCNN;
                } else {
                    Log.v("VmOperateImplV1", "Ready to quit due to app run in background and "
                            + "screen state is " + (isScreenOff ? "off." : "on."));
                    newArg = VM_ARG_QUIT;
                }
            }
            synchronized (lock) {
                // cut-off connection
                updateState(VM_CLOSING, arg, newArg, false);
            }
            // launch vm while reconnect
            LibHDP.isCloseDone = false;
            handleCloseResult(newArg, arg);

            synchronized (lock) {
                // report the broken result
                updateState(VM_CLOSED, arg, VM_ARG_NONE, false);
            }
            LibHDP.isCloseDone = true;
        });
    }

    @Override
    public void connected(long handle, int arg) {
        Log.v("VmOperateImplV1", "Connect done: ret: " + arg);
        // Any non-zero result is treated as a failed connection: the VM is reported offline and
        // the state ends in ERROR_CN.
        if (arg != 0) {
            Log.v("VmOperateImplV1", "Reconnect: reconnect failed with authentication, "
                    + "go to release the session.");
            synchronized (lock) {
                postVmStatus(false, param, false);
                updateState(VM_ERROR_CN, arg, 0, false);
            }
            return;
        } else {
            synchronized (lock) {
                updateState(VM_CONNECTED, VM_ARG_NONE, 0, false);
                if (param != null && param.onDemandVm) {
                    // Keeps the first start time, so reconnects reuse it in later status posts.
                    if (param.startTime == 0L) {
                        param.setStartTime(System.currentTimeMillis());
                    }
                    // App post vm online status to WI
                    if (timer != null) {
                        timer.cancel();
                    }
                    // Any earlier timer is cancelled first, so only one status timer runs. The
                    // first post runs right away, then every 300000 ms (five minutes), on a daemon
                    // thread.
                    timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            postVmStatus(true, param, false);
                        }
                    }, 0L, 300000L);
                }
            }
        }
        updateClientInfo(service, macAddress);
        // The callback is read now, so the posted task uses this callback even if the service's
        // callback changes before it runs.
        VmService.VmCallback vmCallback = service.getVmCallback();
        synchronized (lock) {
            if (vmCallback != null) {
                service.getHandler().post(() -> {
                    synchronized (lock) {
                        vmCallback.onSizeChanged(0, 0);
                    }
                    SessionState.getInstance().beginSession();
                    Log.v("VmOperateImplV1", "Set vm instance status: " + SessionType.isSessionTypeApp());
                    service.setAppSession(SessionType.isSessionTypeApp());
                });
            }
        }

    }


    @Override
    public void pnaChanged(long handle, int status) {

    }

    @Override
    public void disconnected(long handle) {
        Log.v("VmOperateImplV1", "SessionActivity.onDisconnected");
        // isCloseDone is false only while close is handling a result. A disconnect seen then is
        // reported as a reconnect.
        if (!LibHDP.isCloseDone) {
            synchronized (lock) {
                updateState(VM_DISCONNECTED, VM_ARG_RCNN, 0, false);
            }
        } else {
            synchronized (lock) {
                // Once closing is done, an on-demand VM is reported offline. The argument tells
                // listeners whether the user asked to quit.
                postVmStatus(false, param, false);
                updateState(VM_DISCONNECTED, closeRequested ? VM_ARG_QUIT : VM_ARG_NONE, 0, false);
            }
        }
    }

    @Override
    public void disconnecting(long handle) {
        Log.v("VmOperateImplV1", "SessionActivity.onDisconnecting");
        if (!LibHDP.isCloseDone) {
            synchronized (lock) {
                updateState(VM_DISCONNECTING, VM_ARG_RCNN, 0, false);
            }
        } else {
            synchronized (lock) {
                updateState(VM_DISCONNECTING, closeRequested ? VM_ARG_QUIT : VM_ARG_NONE, 0, false);
            }
        }
    }

    @Override
    public void quit() {
        boolean inTrouble = false;
        synchronized (lock) {
            // Outside STARTED, quit only reports a disconnected state with a quit argument and
            // releases nothing. In STARTED, the first call sets closeRequested and posts the
            // release, and later calls do nothing.
            if (this.vmState != VM_STARTED) {
                updateState(VM_DISCONNECTED, VM_ARG_QUIT, 0, false);
                inTrouble = true;
            } else if (!closeRequested) {
                closeRequested = true;
            } else {
                inTrouble = true;
            }
        }

        if (inTrouble) {
            return;
        }
        this.service.getHandler().post(() -> SessionState.getInstance().releaseSession());
    }

    @Override
    public void terminateVm(boolean flag) {
        Log.v("VmOperateImplV1", "vmTerm, kill: " + flag);
        // For on-demand VMs, the offline post carries the kill flag, so the process ends only
        // after WI replies. Other VMs are killed at once when the flag is set.
        if (param != null && param.onDemandVm) {
            postVmStatus(false, param, flag);
            return;
        } else {
            if (flag) {
                Log.i("VmOperateImplV1", "Killing process: " + Process.myPid());
                Process.killProcess(Process.myPid());
            }
        }
    }

    @Override
    public void mouseEvent(int x, int y) {
        // Any mouse event makes the cursor visible; the coordinates are not used.
        SessionState.getInstance().getCursorListener().setCursorVisible(true);
    }

    @Override
    public void remoteStop() {
        // on-demand VM: report offline status to WI before quitting
        if (param != null && param.onDemandVm) {
            // On-demand VMs always kill the process, but only after the offline status reaches WI.
            postVmStatus(false, param, true);
            return;
        } else {
            Log.i("VmOperateImplV1", "Killing process: " + Process.myPid());
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void handleBackToSbc(Intent intent) {
        String token = intent.getStringExtra("sbc_logininfo_token");
        boolean isBackToSbc = intent.getBooleanExtra("back_to_sbc", false);
        Log.v("VmOperateImplV1", "isBackToSbc: " + isBackToSbc);
        Log.v("VmOperateImplV1", "mVmState: " + vmState);

        // Requires CONNECTED or a later state (values 3 and up). READY, STARTING and CONNECTING
        // return without any change.
        if (vmState < VM_CONNECTED) {
            Log.w("VmOperateImplV1", "not connect. [mVmState: " + vmState + "] postDelayed");
            return;
        }

        try {
            // Re-sends CONNECTED even if the VM was in a later state, such as STARTED.
            updateState(VM_CONNECTED, VM_ARG_NONE, 0, false);
        } catch (Exception e) {
            Log.w("VmOperateImplV1", "Failed to Activity VM: " + e.getMessage());
        }
        if (token != null) {
            Log.i("VmOperateImplV1", "startRailApp begin");
            SessionState.getInstance().startRailApp(token);
            Log.i("VmOperateImplV1", "startRailApp end");
        }
    }

    // vm start finished override
    @Override
    public void start2(long handle, int arg) {
        Log.v("VmOperateImplV1", "SessionActivity.onStartDone, ret=" + arg);

        // A non-zero start result ends in ERROR_ST, with the result code as argument.
        if (arg != 0) {
            Log.w("VmOperateImplV1", "start hdp failed,start to release session.");
            synchronized (lock) {
                updateState(VM_ERROR_ST, arg, VM_ARG_NONE, false);
            }
            return;
        }

        synchronized (lock) {
            updateState(VM_STARTED, VM_ARG_NONE, 0, false);
        }

        this.service.getHandler().post(() -> {
            Log.v("VmOperateImplV1", " => SBC: set app info");
            SessionState.getInstance().setAppinfo();
        });
    }

    @Override
    public boolean launch(HwCloudParam cParam) {
        if (cParam == null) {
            Log.e("VmOperateImplV1", "Check launch parameters failed: ");
            return false;
        }
        applySessionParam(cParam);
        // These setup steps run before the READY check, so they also run for a launch that is then
        // rejected.
        SessionState.getInstance().LoadHdpV1Library();

        LibHDP.setEnableHwDecode(cParam.isUseHwDecode());
        LibHDP.setVagCertPath(Log.getLogRootPath() + "/config");
        RpcHelper rpcHelper = new RpcHelper(this.service.getCoreApplication(), this.service.getPackageName());
        rpcHelper.initEnvironment();
        synchronized (lock) {
            // Only one launch per instance: any state other than READY rejects the call.
            if (vmState != VM_READY) {
                Log.w("VmOperateImplV1", "VM srv already started, abort. mVmState: " + vmState);
                return false;
            }

            param = cParam;
            if (cParam.sessionType == 2) {
                SessionType.setSessionTypeApp(true);
            }

            // checkCertificate sets the STARTING state itself, so a successful launch leaves the
            // VM in STARTING before the handler posts the connect.
            boolean ret = checkCertificate(param);
            if (!ret) {
                return false;
            }

            macAddress = param.getMac();
            setAccessInfo(cParam);
        }
        // launch the VM on the service handler
        this.service.getHandler().post(() -> {
            // Reads the param field when the task runs, not when it was posted.
            launchVm(param.url);
        });
        return true;
    }

    @Override
    public void connect() {
        final VmService.VmCallback vmCallback = this.service.getVmCallback();
        // Uses the service's lock, or the fallback lock that other methods use when the service
        // has none.
        final Object serviceLock = this.service.getLock();
        final Object lockCopy = serviceLock != null ? serviceLock : lock;

        synchronized (lockCopy) {
            // Only acts while CONNECTED. The local callback is told STARTING directly without
            // updateState, so vmState stays CONNECTED and remote callbacks are not told.
            if (vmState != VM_CONNECTED) {
                return;
            }
            if (vmCallback != null) {
                vmCallback.onStateChanged(VM_STARTING, VM_ARG_NONE, 0, false);
            }
        }
        updateClientInfo(this.service, macAddress);
        this.service.getHandler().post(() -> {
            synchronized (lockCopy) {
                if (vmCallback != null) {
                    vmCallback.onSizeChanged(0, 0);
                }
            }
            Log.v("VmOperateImplV1", "Begin HDP session...");
            SessionState.getInstance().beginSession();
            Log.v("VmOperateImplV1", "Set vm instance status: " + SessionType.isSessionTypeApp());
            service.setAppSession(SessionType.isSessionTypeApp());
        });
    }

    @Override
    public void connect2(String url) {
        int networkType = NetInfoUtils.checkNetType(this.service);
        // Whether HwUc is enabled and the current network type go along with the URL.
        SessionState.getInstance().startConnect(url, this.service.getCoreApplication().getHwUc().isEnabled(), networkType);
    }

    public VmOperateImplV1(VmService vmService) {
        super(vmService);
        // Registered after the base constructor has checked and stored the service, so events can
        // reach it from here on.
        SessionState.getInstance().setEventListener(this);
    }
}
