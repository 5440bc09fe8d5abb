/*
 * Holds the session state that both VM operation variants share and publishes each state change.
 * Subclasses call launchVm, which marks the VM as connecting and passes the decoded URL to their
 * own connect2. Later native events call updateState, which records the state triple and notifies
 * the service's local callback and each registered remote IVmCallback. State changes are meant to
 * run while holding lock. That is the service's lock when it has one, so service code and this
 * object serialize on the same monitor.
 */
package com.huawei.ahdp.session.operate;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmCallback;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.session.exception.VmServiceNullPointException;
import com.huawei.ahdp.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Timer;

/**
 * VM startup and quit state management implementation
 */
public abstract class AbstractVmOperate implements IVmOperate {

    protected HwCloudParam param = null;

    protected VmService service;

    /**
     * vmState, stateArg and stateValue hold the last triple passed to updateState, which
     * refreshState replays.
     */
    protected int vmState = 0;

    protected int stateArg = 0;

    protected int stateValue = 0;

    protected final Object lock;

    protected Timer timer = null;

    /**
     * Client MAC address reported with the client information
     */
    protected String macAddress;

    /**
     * Set by the first quit while the session is running, so a repeated quit does nothing.
     */
    protected boolean closeRequested;

    public AbstractVmOperate(VmService service) {
        if (service == null) {
            throw new VmServiceNullPointException("mService is null");
        }
        this.service = service;
        // Falls back to a private monitor when the service offers none, so lock is never null.
        if (service.getLock() == null) {
            this.lock = new Object();
        } else {
            this.lock = this.service.getLock();
        }
        Log.i("AbstractVmOperate", "AbstractVmOperate init " + service.isScreenOff());
    }

    @Override
    public void release() {
        // After this the service reference is null, and any method that reaches the service
        // (updateState included) must not be called again.
        if (timer != null) {
            timer.cancel();
        }
        this.service = null;
    }

    @Override
    public void refreshState() {
        synchronized (lock) {
            // Re-sends the stored state with init set to true instead of changing it.
            updateState(vmState, stateArg, stateValue, true);
        }
    }

    @Override
    public HwCloudParam getParam() {
        return param;
    }

    protected String decodeUrl(String url) {
        try {
            // A percent sign not followed by two hex digits becomes %25 and a plus becomes %2B, so
            // the decoder keeps both literally. For example, a%zz+b becomes a%25zz%2Bb and decodes
            // back to a%zz+b. On any exception, including a null url, the value reached so far is
            // returned.
            url = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.w("AbstractVmOperate", "Failed to decode url while starting HDP connection: " + url);
        } catch (Exception e) {
            Log.w("AbstractVmOperate", "Failed to decode url while starting HDP connection(e): " + url);
        }
        return url;
    }

    protected void applySessionParam(HwCloudParam param) {
        // Session type 2 marks an application session, and any other value marks a desktop
        // session.
        SessionType.setSessionTypeApp(param.sessionType == 2);
        SessionType.setSessionType(param.sessionType);
        SessionType.setVmName(param.vmName);
    }

    protected void launchVm(String url) {
        Log.i("AbstractVmOperate", "Begin prvLaunch VM");
        // The state is set to connecting before connect2 runs. The connect call itself runs
        // outside the lock.
        synchronized (lock) {
            updateState(VM_CONNECTING, VM_ARG_NONE, 0, false);
        }
        connect2(decodeUrl(url));
    }

    protected void setAccessInfo(HwCloudParam param) {
        String openId = param.getOpenId();
        String hwUserId = param.getUserId();
        String token = param.getAccessToken();
        // Only the open id, user id and access token are passed; the first two arguments are null.
        service.getCoreApplication().setHttpAccessInfo(null, null, openId, hwUserId, token);
    }

    protected abstract void connect2(String url);

    /**
     * Updates the VM state and notifies the local and remote callbacks
     *
     * @param vmState VM state
     * @param arg     state argument
     * @param value   state value
     * @param init    whether this is an initial state refresh
     */
    public void updateState(int vmState, int arg, int value, boolean init) {
        Log.v("AbstractVmOperate",
                "UPDATE STATE: " + VmOperateImplV1.prvStateToName(this.vmState) + " -> " + VmOperateImplV1.prvStateToName(vmState) + ", ARG: " + arg
                        + ", VAL: " + value + ", INIT: " + init);
        // The new state is stored before any callback runs, so a listener that calls refreshState
        // sees the new triple.
        this.vmState = vmState;
        stateArg = arg;
        stateValue = value;

        VmService.VmCallback vmCallback = service.getVmCallback();
        RemoteCallbackList<IVmCallback> remoteCallbacks = service.getRemoteCallbacks();
        if (vmCallback != null) {
            vmCallback.onStateChanged(vmState, arg, value, init);
        }

        // beginBroadcast and finishBroadcast must stay paired. A RemoteException from one callback
        // is logged and the loop moves on to the next one.
        int length = remoteCallbacks.beginBroadcast();
        for (int i = 0; i < length; i++) {
            try {
                remoteCallbacks.getBroadcastItem(i).vmStateChanged(this.param, this.vmState, arg, value);
            } catch (RemoteException re) {
                Log.w("AbstractVmOperate", "Failed to notify state changed: " + re.getMessage());
            }
        }
        remoteCallbacks.finishBroadcast();
    }
}
