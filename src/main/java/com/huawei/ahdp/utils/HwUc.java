/*
 * Connects Android USB host access to a native library: the constructor sets up native state and
 * the share setting, and the private uc methods enumerate devices, open descriptors, look up names
 * and start or stop monitoring. While monitoring, a broadcast receiver turns attach, detach and
 * permission broadcasts into nEventCallback calls. Each call is keyed by the bus number and device
 * address parsed from the device path by GetUsbBusAddr. Start and stop run on handler H, with mMtx
 * and mMonitored making a repeated start or stop a no-op. isEnableUsbRedirect filters every
 * broadcast by the user setting, the policy flag and a mass-storage check.
 */
package com.huawei.ahdp.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.fdRedir.StorageInfo;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.service.LibHDP;

import java.io.IOException;
import java.util.ArrayList;

public class HwUc {
    static {
        // Runs once at class initialisation, so the native library is loaded before any native
        // method below can be called.
        System.loadLibrary("HwUc");
    }
    public final static String ACTION_USB_DEVICE_ATTACHED = "com.huawei.ahdp.usb.action.USB_DEVICE_ATTACHED";
    public final static String ACTION_USB_DEVICE_PERMISSION = "com.huawei.ahdp.usb.ACTION_USB_DEVICE_PERMISSION";

    final private static String TAG = "HwUc";
    /**
     * Only this type code makes ucRetrieveDeviceName return the product name; any other type gives
     * null.
     */
    final private static int ID_DEV_PRODUCT = 0x444F5250;

    /**
     * Guards only mMonitored, so the check and the change of that flag happen as one step.
     */
    final private Object mMtx = new Object();
    private boolean mMonitored = false;
    private AhdpCoreApplication mApp;
    private UsbManager mUm;
    private ClientUsbManager mClientUsbManger;
    private ServerUsbManager mServerUsbManager;
    /**
     * Starts false. While false, isEnableUsbRedirect rejects every device and ucStartMonitor
     * schedules no permission timer; ucStopMonitor resets it to false.
     */
    private boolean mUsbPolicy;


    private Handler H = new Handler();
    private Runnable mTimeTask;

    public HwUc(AhdpCoreApplication app, boolean policyEnabled) {
        mApp = app;
        mUm = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        mClientUsbManger  = new ClientUsbManager(mUm, this);
        mServerUsbManager = new ServerUsbManager(mUm, this);

        // Reposts itself every 1000 ms once started, so permission requests repeat until
        // ucStopMonitor removes the callback.
        mTimeTask = new Runnable(){

            @Override
            public void run() {
                mClientUsbManger.requestUsbPermissions();
                H.postDelayed(this, 1000);
            }

        };

        Log.v(TAG, " => USB: HwUc ...");
        // Called after both managers and the timer task exist, passing this instance to the native
        // side.
        nNativeInit(this, policyEnabled);

        // Sharing is initialised as on only when the stored USB plug setting is nonzero.
        LibHDP.initUsbShare(HDPSettings.get(mApp, HDPSettings.Sym.USER_SETTING_USB_PLUG) != 0);
    }

    /**
     * Returns a descriptor the caller must close, or -1 if permission, opening or duplication
     * fails.
     */
    private int getFdInner(UsbDevice dev) {
        if (!mUm.hasPermission(dev)) {
            Log.w(TAG, "Permission required for: " + dev.getDeviceName());
            return -1;
        }

        UsbDeviceConnection conn = mUm.openDevice(dev);
        if (conn == null) {
            Log.e(TAG, "Can not open device: " + dev);
            return -1;
        }

        int fd = conn.getFileDescriptor();
        // Zero is treated as a failure along with negative values.
        if (fd <= 0) {
            Log.e(TAG, " Failed to get file descriptor: fd: " + fd + ", for device: " + dev);
            conn.close();
            return -1;
        }

        ParcelFileDescriptor pfd = null;
        try {
            // fromFd duplicates the descriptor and detachFd hands the copy out as a raw int, so it
            // stays open after the connection is closed in finally.
            pfd = ParcelFileDescriptor.fromFd(fd);
            return pfd.detachFd();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to dup fd: " + fd + ", for device: " + dev);
            return -1;
        } finally {
            conn.close();
        }

    }
    /**
     * For each device with permission and a path of the form /dev/bus/usb/BUS/ADDR, passes ctx,
     * bus and address to nEnumDevice. Parse errors are caught per device, so one bad entry does
     * not stop the loop; the result is always 0.
     */
    private int ucGetDeviceList(long ctx) {
        for (UsbDevice dev : mUm.getDeviceList().values()) {
            if (!mUm.hasPermission(dev)) {
                continue;
            }
            String[] arr = GetUsbBusAddr(dev);
            if (arr == null) continue;
            try {
                int bus = Integer.parseInt(arr[0], 10);
                int dev_addr = Integer.parseInt(arr[1], 10);
                Log.d(TAG, "ucGetDeviceList: " +  dev.getDeviceName());
                nEnumDevice(ctx, bus, dev_addr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    /**
     * Null or empty names, and names that match no attached device, give -1.
     */
    private int ucGetFd(String devName) {
        if (TextUtils.isEmpty(devName)) return -1;
        for (UsbDevice dev : mUm.getDeviceList().values()) {
            if (devName.equals(dev.getDeviceName())) {
                return getFdInner(dev);
            }
        }
        return -1;
    }
    private String ucRetrieveDeviceName(String devName, int type) {
        if (TextUtils.isEmpty(devName)) return null;
        // The device map is keyed by device name, so this is a direct lookup rather than a scan.
        UsbDevice dev = mUm.getDeviceList().get(devName);
        if (dev == null) return null;
        if (type == ID_DEV_PRODUCT) {
            return dev.getProductName();
        }
        return null;
    }

    private void ucStartMonitor() {
        Log.v(TAG, " => USB: ucStart Monitor ...");
        // Work is posted to H, so registration runs on the handler's thread rather than the
        // caller's.
        H.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mMtx) {
                    if (mMonitored) {
                        Log.w(TAG, "USB: Already monitored");
                        return;
                    }
                    mMonitored = true;
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                filter.addAction(ACTION_USB_DEVICE_PERMISSION);
                Log.v(TAG, " => USB: register recevier ...");

                mApp.registerReceiver(mUsbReceiver, filter);

                // The timer starts only if the policy was already enabled when this runnable runs.
                if (mUsbPolicy)
                    H.postDelayed(mTimeTask, 1000);
            }
        });
    }

    private void ucStopMonitor() {
        Log.v(TAG, " => USB: ucStop Monitor ...");
        H.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mMtx) {
                    if (!mMonitored) {
                        Log.w(TAG, "USB: Not yet monitor");
                        return;
                    }

                    mMonitored = false;
                }
                Log.v(TAG, " => USB: unregister recevier ...");
                // Teardown order: unregister the receiver, clear the policy flag, pause sharing,
                // empty both managers' device lists and cancel the timer. Because the flag is
                // cleared, a later start schedules no timer unless setUsbPolicy(true) is called
                // first.
                mApp.unregisterReceiver(mUsbReceiver);
                mUsbPolicy = false;
                mServerUsbManager.pauseSharing();
                mServerUsbManager.clearDevices();
                mClientUsbManger.clearUsbDevices();
                H.removeCallbacks(mTimeTask);
            }
        });
    }
    // A device's path name is expected under '/dev/bus/usb' in the
    // format of "/dev/bus/usb/001/001".
    public String[] GetUsbBusAddr(UsbDevice dev) {
        String devName = dev.getDeviceName();
        if (TextUtils.isEmpty(devName)) {
            Log.w(TAG, "Failed to get device name");
            return null;
        }

        if (!devName.startsWith("/dev/bus/usb/")) {
            Log.w(TAG, "Unaccepted path name: " + devName);
            return null;
        }

        // Example: "/dev/bus/usb/001/002" minus its 13-character prefix is "001/002", split into
        // {"001", "002"}, which callers parse in base 10 as bus 1, address 2. A path such as
        // "/dev/bus/usb/001" gives one part and so null.
        String[] arr = devName.substring(13).split("/");
        if (arr.length != 2) {
            Log.w(TAG, "Cannot get bus num. and dev addr: " + arr.length );
            return null;
        }
        return arr;
    }
    private native int nEnumDevice(long ctx, int bus, int dev);
    private static native boolean nEnabled(HwUc urm);
    private static native void nNativeInit(HwUc urm, boolean policyEnabled);
    private native void nEventCallback(int bus, int addr, boolean plugged);

    /**
     * Returns true once the native callback has been called with the parsed bus and address.
     * Returns false if the path cannot be parsed or parsing throws.
     */
    public boolean enableUsbDevice(boolean enable, UsbDevice dev) {
        String[] arr = GetUsbBusAddr(dev);
        if (arr == null) return false;
        try {
            int bus = Integer.parseInt(arr[0], 10);
            int dev_addr = Integer.parseInt(arr[1], 10);
            Log.d(TAG, "devName: " +  dev.getDeviceName() + " enable: " + enable);
            nEventCallback(bus, dev_addr, enable);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            // Every action is first filtered by isEnableUsbRedirect, then by a parsable device
            // path. Any exception, including parse errors, is caught at the end, so a bad
            // broadcast is only logged.
            UsbDevice d =  (UsbDevice) receivedIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            try {
                if (!isEnableUsbRedirect(d)) { // disable this kind of usb device
                    return;
                }
                String[] arr = GetUsbBusAddr(d);
                if (arr == null) {
                    return; // not mounted
                }
                int bus = Integer.parseInt(arr[0], 10);
                int dev_addr = Integer.parseInt(arr[1], 10);
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    Log.v(TAG, " => USB: attached: " + d);
                    // With permission the native side is told the device is plugged. Without it,
                    // camera devices go to the client manager and others get a permission request.
                    // The system answers that request with an ACTION_USB_DEVICE_PERMISSION
                    // broadcast back to this receiver.
                    if (mUm.hasPermission(d)) {
                        Log.v(TAG, " => USB: has permission: " + d);
                        nEventCallback(bus, dev_addr, true);
                    } else {
                        Log.v(TAG, " => USB: no permission: " + d);
                        if (ClientUsbManager.isCameraDevicePresent(d)) {
                            mClientUsbManger.requestCameraPermission();
                            return;
                        }
                        Intent intent = new Intent(ACTION_USB_DEVICE_PERMISSION);

                        // Restricting the intent to this package makes the permission result reach
                        // only this app.
                        intent.setPackage(mApp.getPackageName());

                        // Request code is the device id with FLAG_ONE_SHOT: each device's intent
                        // can be delivered only once. Mutable so the system can add the extras.
                        int flags = PendingIntent.FLAG_ONE_SHOT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            flags |= PendingIntent.FLAG_MUTABLE;
                        }
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(mApp, d.getDeviceId(), intent, flags);
                        mUm.requestPermission(d, permissionIntent);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.v(TAG, " => USB: detach: " + d);
                    // The native side hears about the removal before the device is dropped from
                    // both managers.
                    nEventCallback(bus, dev_addr, false);
                    mServerUsbManager.removeDevice(d);
                    mClientUsbManger.removeUsbDevice(d);
                } else if (ACTION_USB_DEVICE_PERMISSION.equals(action)) {
                    // The device is added to the client manager before the grant is checked, so it
                    // is added even when permission is denied.
                    mClientUsbManger.addUsbDevice(d);
                    boolean permit = receivedIntent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permit) {
                        Log.v(TAG, " => USB: permission granted: " + d);
                        nEventCallback(bus, dev_addr, true);
                    } else {
                        Log.v(TAG, " => USB: permission deny: " + d);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * All three gates must pass: the stored USB plug setting must be nonzero, the policy flag must
     * be true, and no interface may be mass storage while StorageInfo.permissionChecked is set.
     */
    public boolean isEnableUsbRedirect(UsbDevice d) {

        if (HDPSettings.get(mApp, HDPSettings.Sym.USER_SETTING_USB_PLUG) == 0){
            return false;
        }

        // usb redirect baned by policy!
        boolean enabled = getUsbPolicy();
        if (enabled == false)
            return  false;

        for (int i = 0; i < d.getInterfaceCount(); i++) {
            // Mass-storage interfaces are rejected only while StorageInfo.permissionChecked is
            // true; otherwise they pass.
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE && StorageInfo.permissionChecked) { //USB memory specific category
                return false;
            }
        }

        return true;
    }

    public ClientUsbManager getClientUsbManger(){
        return mClientUsbManger;
    }



    public ServerUsbManager getServerUsbManager(){
        return mServerUsbManager;
    }


    public boolean isEnabled() {
        return nEnabled(this);
    }

    /**
     * Returns a fresh list, so changing it does not affect the system's device map.
     */
    public ArrayList<UsbDevice> getDeviceList() {
        ArrayList<UsbDevice> list = new ArrayList<UsbDevice>();
        for (UsbDevice dev : mUm.getDeviceList().values()) {
            list.add(dev);
        }

        return  list;
    }

    public void setUsbPolicy(boolean enable){
        mUsbPolicy = enable;
    }

    public boolean getUsbPolicy(){
        return mUsbPolicy;
    }
}
