/*
 * Receives callbacks from the native session layer and forwards them to the VmWindow activity
 * passed to the constructor. Cursor, frame-rate, delay and tracker reports are posted to the
 * window's UI handler, so view updates run on that handler's thread. The permission callback
 * instead blocks its caller until the RECORD_AUDIO request is answered, then caches the answer in
 * two fields and returns 0 for granted or 1 otherwise. Capability reports either switch gesture
 * handling on the window or set a pen flag in LibHDP.
 */
package com.huawei.ahdp.listener.hdp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.session.tools.TrackerTool;
import com.huawei.ahdp.utils.Log;

import java.util.ArrayList;

public class NativeVmListenerImpl implements HdpNativeCall.NativeVmListener {
    private VmWindow vmWindow;
    /**
     * Set to true by any answer (granted, denied or blocked) and never reset to false afterwards,
     * so only the first call actually asks the user.
     */
    private boolean permissionResolved;
    /**
     * Only onGranted sets this, so a denial or block leaves it false and later calls keep
     * returning 1.
     */
    private boolean audioPermissionGranted;

    private TrackerTool tracker = null;

    /**
     * The activity must be a VmWindow, otherwise this cast throws ClassCastException.
     */
    public NativeVmListenerImpl(Activity activity) {
        vmWindow = (VmWindow) activity;
    }

    @Override
    public void onHdpClose2(int type, int value) {
    }

    @Override
    public void onUpdateCursor2(Object bitmap, int x, int y, boolean visible) {
        Log.i("NativeVmListenerImpl", "Update cursor: x: " + x + ", y: " + y + ", visible: " + visible);

        // The native side passes the cursor image typed as Object, so it is cast back to Bitmap
        // before the UI update.
        Bitmap bmp = (Bitmap) bitmap;
        vmWindow.getUiHandler().post(() -> vmWindow.getTouchPad().updateCursor(bmp, x, y, visible));
    }

    @Override
    public void onUpdateFps2(int val) {
        vmWindow.getUiHandler().post(() -> {
            vmWindow.getFpsView().setFps(val);
            if (vmWindow.getBottomFragment() != null) {
                vmWindow.getBottomFragment().showFps(val);
            }
        });
    }

    @Override
    public void onUpdateNetworkDelay2(int time) {
        // The delay feeds three views; the floating button and bottom fragment may be absent,
        // hence the null checks, while the FPS view is assumed to exist.
        vmWindow.getUiHandler().post(() -> {
            if (vmWindow.getFloatingButton() != null) {
                vmWindow.getFloatingButton().setNetworkIcon(time);
            }
            vmWindow.getFpsView().setFrameTime(time);
            if (vmWindow.getBottomFragment() != null) {
                vmWindow.getBottomFragment().showInternetDelay(time);
            }
        });
    }

    // Blocks the calling thread until the audio permission request is answered.
    @Override
    public int onRequestPermission2(int id) {
        // A fresh lock per call serves only as the handshake between this waiting thread and the
        // permission handler callbacks below.
        final Object lock = new Object();
        // Fast path: once an answer is cached, no new request is made.
        if (permissionResolved) {
            return audioPermissionGranted ? 0 : 1;
        }

        synchronized (lock) {
            permissionResolved = false;
            Permissions.check(vmWindow, Manifest.permission.RECORD_AUDIO, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    synchronized (lock) {
                        permissionResolved = true;
                        audioPermissionGranted = true;
                        lock.notify();
                    }
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    synchronized (lock) {
                        permissionResolved = true;
                        lock.notify();
                    }

                    Toast.makeText(vmWindow,
                            R.string.audiorecord_permission_lack_warning, Toast.LENGTH_LONG).show();
                }

                @Override
                public boolean onBlocked(Context context, ArrayList<String> blockedList) {
                    synchronized (lock) {
                        permissionResolved = true;
                        lock.notify();
                    }

                    return super.onBlocked(context, blockedList);
                }
            });

            // If the handler already answered synchronously inside check, the flag is true and
            // waiting is skipped; otherwise this waits for the notify sent under the same lock.
            if (!permissionResolved) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // 0 means granted and 1 means denied or blocked; after an interrupt the current cached
        // value is returned.
        return audioPermissionGranted ? 0 : 1;
    }

    @Override
    public void onUpdateGesturePenCap2(int capType, int cap) {
        Log.i("NativeVmListenerImpl", "onUpdateGesturePenCap, capType: " + capType + ", cap: " + cap);
        // capType 0 toggles client gesture handling and then refreshes scroll and surface; capType
        // 1 sets server pen support; for both, cap 1 means enabled and any other value disabled,
        // and other capTypes are ignored.
        switch (capType) {
            case 0: {
                vmWindow.setGestureInteractive((cap == 1));
                vmWindow.updateScrollAndSurface();
            }
            break;

            case 1: {
                LibHDP.setServerPenSupport(cap == 1);
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onWrTracker2(int os11, int osmin9, int dI, int dG, long time, long delayTime, int key, int type) {
        vmWindow.getUiHandler().post(() -> {
            // The first report only creates the tracker and its values are not applied; later
            // reports go to updateStatus.
            if (null == tracker) {
                tracker = new TrackerTool(vmWindow, vmWindow.getSessionRoot());
            } else {
                tracker.updateStatus(os11, osmin9, dI, dG, time, delayTime, key, type);
            }
        });
    }
}
