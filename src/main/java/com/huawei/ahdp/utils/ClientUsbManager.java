/*
 * Keeps a list of USB devices, as vendor and product id pairs, through addUsbDevice and
 * removeUsbDevice, and asks the system for USB permission for a connected device whose pair is not
 * in that list. requestUsbPermissions compares getClientDevices, a fresh snapshot from UsbManager,
 * with the stored list and picks the first unlisted pair. It then requests permission for each
 * connected device with that pair that redirectManager allows. Video-class devices must first pass
 * the camera runtime permission, tracked in permissionState from call to call, and are requested
 * only once that check is no longer pending.
 */
package com.huawei.ahdp.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdptc.session.UsbDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * usb device Management
 */
public class ClientUsbManager {
    private static final String TAG = "ClientUsbManager";

    /**
     * Entries are compared by vendor and product id only, so two identical devices share one pair;
     * addUsbDevice does not check for duplicates.
     */
    private ArrayList<UsbDeviceInfo> usbDeviceInfos = new ArrayList<>();

    // UnknowState
    public static final int PERMISSION_UNKNOWN = 0;

    // GrantedState,
    public static final int PERMISSION_GRANTED = PERMISSION_UNKNOWN + 1;

    // DeniedState
    public static final int PERMISSION_DENIED = PERMISSION_UNKNOWN - 1;

    // Pending state
    public static final int PERMISSION_PENDING = PERMISSION_UNKNOWN + 2;

    /**
     * Moves from UNKNOWN (0) to PENDING (2) on the first camera request, then to GRANTED (1) or
     * DENIED (-1) from the callback; nothing here sets it back to UNKNOWN.
     */
    public int permissionState = PERMISSION_UNKNOWN;

    private UsbManager usbManager;

    private HwUc redirectManager;

    /**
     * 构造函数。
     *
     * @param manager UsbManager实例
     */
    public ClientUsbManager(UsbManager manager, HwUc redirectManager) {
        this.usbManager = manager;
        this.redirectManager = redirectManager;
    }

    /**
     * 检查是否有摄像头支持
     *
     * @param device 设备信息
     * @return 检查结果
     */
    public static boolean isCameraDevicePresent(UsbDevice device) {
        // A device counts as a camera if its own class or any of its interfaces is USB video
        // class, which covers composite devices that report a class only per interface.
        if (device.getDeviceClass()
                == UsbConstants.USB_CLASS_VIDEO) {
            return true;
        }

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            Log.v(TAG, " => USB: iface: " + usbInterface.getInterfaceClass());

            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }

        return false;
    }

    /**
     * 添加检测的USB设备
     *
     * @param usbDevice USB设备
     */
    public void addUsbDevice(UsbDevice usbDevice) {
        UsbDeviceInfo deviceInfo = new UsbDeviceInfo();
        deviceInfo.mName = usbDevice.getProductName();
        deviceInfo.mVid = usbDevice.getVendorId();
        deviceInfo.mPid = usbDevice.getProductId();
        deviceInfo.mMultiFunc = false;

        Log.d(TAG, "addUsbDevice devName: " + deviceInfo.mName);
        usbDeviceInfos.add(deviceInfo);
    }

    /**
     * Requests the camera permission on the first call and marks the state as pending.
     *
     * @return true once the request has finished (granted or denied), false otherwise
     */
    public boolean requestCameraPermission() {

        // 操作1，获取权限
        if (permissionState == PERMISSION_UNKNOWN) {
            // Setting PENDING before Permissions.check means repeated calls while the answer is
            // outstanding return false without starting a second check.
            permissionState = PERMISSION_PENDING;
            Log.v(TAG, " => Monitor:USB: get permission");

            Permissions.check(
                    AhdpCoreApplication.getInstance(),
                    "android.permission.CAMERA",
                    null,
                    new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            Log.i(TAG, "Monitor:Manifest.permission.CAMERA onGranted");
                            permissionState = PERMISSION_GRANTED;
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            Log.i(TAG, "Monitor:Manifest.permission.CAMERA onDenied");
                            permissionState = PERMISSION_DENIED;
                        }
                    });
            // The first call always returns false. Later calls return true for both GRANTED and
            // DENIED, so a denied camera permission still lets the USB request go ahead.
            return false;
        }

        // 操作2，PERMISSION_PENDING状态重复调用无效
        // 操作3，PERMISSION_GRANTED, PERMISSION_DENIED状态返回
        return permissionState != PERMISSION_PENDING;
    }

    /**
     * The devices that went through the permission request, granted or not.
     */
    public ArrayList<UsbDeviceInfo> getUsbDevices() {
        // Returns the stored list itself, so callers see and can change the live contents.
        return usbDeviceInfos;
    }

    /**
     * 清空列表
     */
    public void clearUsbDevices() {
        usbDeviceInfos.clear();
    }

    /**
     * 去除检测的USB设备
     *
     * @param usbDevice USB设备
     */
    public void removeUsbDevice(UsbDevice usbDevice) {
        for (Iterator iter = usbDeviceInfos.iterator(); iter.hasNext(); ) {
            UsbDeviceInfo deviceInfo = (UsbDeviceInfo) iter.next();
            if (usbDevice.getVendorId() == deviceInfo.mVid
                    && usbDevice.getProductId() == deviceInfo.mPid) {
                // Only the first entry with the same vendor and product id is removed per call.
                iter.remove();
                Log.d(TAG, "deleteUsbDevice devName: " + deviceInfo.mName);
                break;
            }
        }
    }

    /**
     * 获取client USB device list
     */
    public ArrayList<UsbDeviceInfo> getClientDevices() {
        UsbDeviceInfo deviceInfo;
        ArrayList<UsbDeviceInfo> clientDevs = new ArrayList<>();
        // Each call builds new UsbDeviceInfo objects from the current device map; an empty map
        // gives an empty list.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (UsbDevice device : deviceList.values()) {
                deviceInfo = new UsbDeviceInfo();
                deviceInfo.mName = device.getProductName();
                deviceInfo.mVid = device.getVendorId();
                deviceInfo.mPid = device.getProductId();
                deviceInfo.mMultiFunc = false;

                Log.d(TAG, "ClientDev: " + deviceInfo.toString());
                clientDevs.add(deviceInfo);
            }
        }

        return clientDevs;
    }

    /**
     * 请求USB权限
     */
    public void requestUsbPermissions() {
        // Picks the first connected device whose vendor and product pair is not stored. For
        // example, with pairs A and B connected and only A stored, B is chosen. If every pair is
        // stored, the method returns without requesting anything.
        UsbDeviceInfo clientDetected = null;
        ArrayList<UsbDeviceInfo> clientDevs = getClientDevices();
        for (UsbDeviceInfo clientDev : clientDevs) {
            boolean containsAhdpDev = false;

            for (UsbDeviceInfo ahdpDev : usbDeviceInfos) {
                if (clientDev.mVid == ahdpDev.mVid && clientDev.mPid == ahdpDev.mPid) {
                    containsAhdpDev = true;
                    break;
                }
            }

            if (!containsAhdpDev) {
                clientDetected = clientDev;
                break;
            }
        }

        if (clientDetected == null) {
            return;
        }

        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {

            // 显示权限对话框
            if (usbManager.hasPermission(usbDevice)) {
                // Devices that already have permission are skipped unless they are cameras, which
                // go on to the checks below.
                if (!isCameraDevicePresent(usbDevice)) {
                    Log.w(TAG, "hasPermission");
                    continue;
                }
            }

            // Only devices matching the chosen pair go on, so two identical devices plugged in
            // both get a request in one call.
            if (clientDetected.mVid != usbDevice.getVendorId()) {
                Log.w(TAG, "Vid is no match");
                continue;
            }

            if (clientDetected.mPid != usbDevice.getProductId()) {
                Log.w(TAG, "Pid is no match");
                continue;
            }

            if (!redirectManager.isEnableUsbRedirect(usbDevice)) {
                Log.w(TAG, "disable direct");
                continue;
            }

            if (isCameraDevicePresent(usbDevice)) {
                // A camera device is skipped until requestCameraPermission returns true, so its
                // USB request waits for a later call after the runtime answer arrives.
                if (!requestCameraPermission()) {
                    continue;
                }
            }

            Log.d(TAG, "requestPermission ClientDev: " + clientDetected.toString());

            Intent permissionIntent =
                    new Intent("com.huawei.ahdp.usb.ACTION_USB_DEVICE_PERMISSION");

            // add filter start
            permissionIntent.setPackage(
                    AhdpCoreApplication.getInstance().getPackageName());
            // add filter end
            // One intent per device, mutable so the system can add the device and the answer.
            int flags = PendingIntent.FLAG_ONE_SHOT;
            // FLAG_ONE_SHOT lets each PendingIntent fire once; from API level S onward a
            // mutability flag has to be given explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Using the device id as request code gives each device its own PendingIntent, so
            // requests for different devices do not replace one another.
            PendingIntent mPermissionIntent =
                    PendingIntent.getBroadcast(
                            AhdpCoreApplication.getInstance(),
                            usbDevice.getDeviceId(),
                            permissionIntent,
                            flags);
            usbManager.requestPermission(usbDevice, mPermissionIntent);
        }
    }
}
