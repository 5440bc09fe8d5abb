/*
 * Process-wide singleton that keeps the session token in KmcEncrypter-encrypted form and drives
 * two timers against a server URL. Token renewal sends the decrypted old token every 180000 ms
 * after a 5000 ms delay, stores any new token re-encrypted, and requests the VM list once. VM list
 * refresh repeats that request every 5000 ms. Each response has VMs without a name or state
 * removed and is published through LibHDP.setVmListRsp, where the adapter and fragment read it.
 * startTokenRenewal sets the token, so it has to run before any list request.
 */
package com.huawei.ahdp.control;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateVmList {
    /**
     * Renewals run 3 minutes apart, and the first one comes 5 seconds after start.
     */
    public static final int RENEW_TOKEN_SESSION_PERIOD = 180000;
    public static final int FIRST_RENEW_TOKEN_SESSION_DELAY = 5000;

    public Context appContext;

    protected Timer tokenTimer = null;
    private static UpdateVmList instance;
    /**
     * Holds the token in encrypted form; requests decrypt it first, and getTokenId returns it as
     * stored.
     */
    private String tokenId;
    private Timer vmListTimer = null;

    UpdateVmList(Context context) {
        appContext = context.getApplicationContext();
    }

    public void startTokenRenewal(final String serverUrl, final String clientToken) {
        Log.i("UpdateVmList", "Start update token timer. serverUrl:" + serverUrl);
        this.tokenId = clientToken;
        tokenTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject updateTokenPara = new JSONObject();
                    updateTokenPara.put("oldTokenId", KmcEncrypter.decrypt(tokenId));
                    // An empty new token keeps the old one, so the next tick tries again with it.
                    WIInterface.updateToken(serverUrl, updateTokenPara.toString(), (newToken) -> {
                        if (TextUtils.isEmpty(newToken)) {
                            return;
                        }
                        Log.i("UpdateVmList", "Update token success! ");
                        tokenId = KmcEncrypter.encrypt(newToken);
                    });
                } catch (JSONException e) {
                    Log.w("UpdateVmList", "Update token exception: " + e.getMessage());
                }
            }
        };
        tokenTimer.schedule(task, FIRST_RENEW_TOKEN_SESSION_DELAY, RENEW_TOKEN_SESSION_PERIOD);

        requestVmList(serverUrl);
    }

    /**
     * Removes entries in place through the iterator, which avoids ConcurrentModificationException,
     * and returns the same list object.
     */
    private ArrayList<VmModel> removeInvalidVms(ArrayList<VmModel> vmModels) {
        Iterator<VmModel> iterator = vmModels.iterator();
        while (iterator.hasNext()) {
            VmModel vmModel = iterator.next();
            if (TextUtils.isEmpty(vmModel.getName()) || TextUtils.isEmpty(vmModel.getState())) {
                iterator.remove();
            }
        }
        return vmModels;
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is set to null and startTokenRenewal
     * creates a new one.
     */
    public synchronized void stopTokenRenewal() {
        if (tokenTimer != null) {
            tokenTimer.cancel();
            tokenTimer.purge();
            tokenTimer = null;
        }
    }

    public static UpdateVmList getInstance(Context context) {
        // The first call stores the application context; later calls replace appContext with the
        // context passed in, as given.
        if (instance == null) {
            instance = new UpdateVmList(context);
        } else {
            instance.appContext = context;
        }

        return instance;
    }

    public void startVmListRefresh(final String serverUrl) {
        Log.i("UpdateVmList", "Start refresh vm list timer.");
        vmListTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                requestVmList(serverUrl);
            }
        };
        // Runs at once and then every 5000 ms on the timer's own thread.
        vmListTimer.schedule(task, 0, 5000);
    }

    public void stopVmListRefresh() {
        Log.i("UpdateVmList", "Stop refresh vm list timer.");
        if (vmListTimer != null) {
            vmListTimer.cancel();
            vmListTimer.purge();
            vmListTimer = null;
        }
    }

    private void requestVmList(final String serverUrl) {
        String decryptTokenId = KmcEncrypter.decrypt(tokenId);
        WIInterface.getVmList(serverUrl, NetInfoUtils.getDeviceBindingIdentifier(appContext), decryptTokenId, (vmListRsp) -> {
                    Log.i("UpdateVmList", "Get vm list result code: " + (vmListRsp == null ? null : vmListRsp.getResultCode()));
                    boolean isLaunchRelay = true;
                    if (vmListRsp != null) {
                        // Only result code 0 updates the cache. A non-zero code leaves the last
                        // published response in place, while no response at all clears it.
                        if (vmListRsp.getResultCode() == 0) {
                            if (vmListRsp.getVms() != null) {
                                ArrayList<VmModel> vmModels = vmListRsp.getVms();
                                vmModels = removeInvalidVms(vmModels);
                                vmListRsp.setVms(vmModels);
                            }
                            // A response without a VM list is published as null, so readers see no
                            // cached list.
                            if (vmListRsp.getVms() != null) {
                                LibHDP.setVmListRsp(vmListRsp);
                            } else {
                                LibHDP.setVmListRsp(null);
                            }

                            if (!isLaunchRelay) {
                                requestAppList(serverUrl);
                            }
                        }
                    } else {
                        LibHDP.setVmListRsp(null);
                    }
                }
        );
    }

    private void requestAppList(final String serverUrl) {
        Log.i("UpdateVmList", "Start get app list");
        WIInterface.getAppList(serverUrl,
                (appListRsp) -> {
                    if (appListRsp == null || appListRsp.getAppInfos() == null || appListRsp.getAppInfos().size() == 0) {
                        LibHDP.setAppListRsp(null);
                    } else {
                        LibHDP.setAppListRsp(appListRsp);
                    }
                }
        );
    }

    public String getTokenId() {
        return this.tokenId;
    }
}
