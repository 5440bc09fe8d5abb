/*
 * Keeps a list of USB device records, each identified by vendor and product id, and switches
 * sharing of the attached devices they describe. updateDevices merges a newer list into it, while
 * removeDevice and clearDevices shrink it. pauseSharing and resumeSharing walk the list and
 * disable or enable every record marked shared through setUsbDeviceEnabled. That method finds the
 * matching attached device via UsbManager and hands it to the HwUc controller. The paused flag
 * only records which of those two was called last.
 */
package com.huawei.ahdp.utils;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.huawei.ahdptc.session.UsbInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ServerUsbManager
{
    private static final String TAG = "ServerUsbManager";
    private UsbManager usbManager;
    private HwUc usbController;
    /**
     * An entry's identity is its (mVid, mPid) pair; getUsbInfos returns this same list, so changes
     * a caller makes alter the manager's state.
     */
    private ArrayList<UsbInfo> usbInfos = new ArrayList<>();
    private boolean paused = false;

    public ServerUsbManager(UsbManager usbManager, HwUc usbController)
    {
        this.usbManager = usbManager;
        this.usbController = usbController;
    }

    public void clearDevices()
    {
        usbInfos.clear();
    }

    public void removeDevice(UsbDevice usbDevice)
    {
        // Only the first entry with the same vendor and product id is removed; two devices of one
        // model share that pair, so one call drops only one of them.
        Iterator<UsbInfo> iterator = usbInfos.iterator();
        while (iterator.hasNext())
        {
            UsbInfo usbInfoItem = iterator.next();

            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();
            if (vid == usbInfoItem.mVid && pid==usbInfoItem.mPid)
            {
                iterator.remove();
                Log.d(TAG, "deleteUsbDevice devName: " + usbInfoItem.mName);
                break;
            }
        }
    }

    public ArrayList<UsbInfo> getUsbInfos()
    {
        return usbInfos;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void updateDevices(ArrayList<UsbInfo> umtInfos)
    {
        // Merging depends only on list sizes. An empty list takes all new entries. A held list
        // that is longer than the new one, or equal in size, is left unchanged and only logged, so
        // shared flags are not refreshed then. Only when the new list is longer are flags copied
        // onto matching entries and unmatched ones appended. Example: held [A, B] and new [A', B,
        // C] give A the flag of A', and C is appended.
        if (usbInfos.size() == 0)
        {
            Log.d(TAG, "first init device");
            usbInfos.addAll(umtInfos);
        }
        else
        {
            if (usbInfos.size() > umtInfos.size())
            {
                Log.d(TAG, "user close one device");
                for (UsbInfo usbInfo : usbInfos)
                {
                    Log.d(TAG, "devName: " + usbInfo.mName + " share: " + usbInfo.mShared);
                }
            }
            else if (usbInfos.size() == umtInfos.size())
            {
                Log.d(TAG, "user open all device");
                for (UsbInfo usbInfo : usbInfos)
                {
                    Log.d(TAG, "devName: " + usbInfo.mName + " share: " + usbInfo.mShared);
                }
            }
            else if (usbInfos.size() < umtInfos.size())
            {
                Log.d(TAG, "user plug in new device");
                for (UsbInfo usbInfoLatest : umtInfos)
                {
                    boolean find = false;
                    for (UsbInfo usbInfo : usbInfos)
                    {
                        if (usbInfo.mVid == usbInfoLatest.mVid && usbInfo.mPid == usbInfoLatest.mPid)
                        {
                            usbInfo.mShared = usbInfoLatest.mShared;
                            find = true;
                            break;
                        }
                    }
                    if (!find)
                    {
                        Log.d(TAG, "add new device, devName: " + usbInfoLatest.mName);
                        usbInfos.add(usbInfoLatest);
                    }
                }
            }
        }
    }

    public void resumeSharing()
    {
        paused = false;
        // Only records marked shared are re-enabled; unshared records are not touched.
        for (UsbInfo usbInfo : usbInfos)
        {
            if (usbInfo.mShared)
            {
                setUsbDeviceEnabled(true, usbInfo.mVid, usbInfo.mPid);
            }
        }
    }

    public void pauseSharing()
    {
        paused = true;
        for (UsbInfo usbInfo : usbInfos)
        {
            if (usbInfo.mShared)
            {
                setUsbDeviceEnabled(false, usbInfo.mVid, usbInfo.mPid);
            }
        }
    }

    public boolean setUsbDeviceEnabled(boolean enabled, int objVid, int objPid)
    {
        // Attached devices without granted permission are skipped. The first permitted device
        // whose vendor and product ids both match goes to the controller, and its result is
        // returned. False means no permitted attached device matched.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice usbDevice : deviceList.values())
        {
            if (!usbManager.hasPermission(usbDevice))
            {
                continue;
            }
            else
            {
                int vid = usbDevice.getVendorId();
                if (objVid == vid)
                {
                    int pid = usbDevice.getProductId();
                    if (objPid == pid)
                    {
                        return usbController.enableUsbDevice(enabled, usbDevice);
                    }
                    else
                    {
                        Log.w(TAG, "Pid is no match");
                    }
                }
                else
                {
                    Log.w(TAG, "Vid is no match");
                }
            }
        }
        return false;
    }
}
