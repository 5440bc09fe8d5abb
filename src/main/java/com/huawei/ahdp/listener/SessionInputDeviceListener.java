package com.huawei.ahdp.listener;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.util.SparseArray;

import com.huawei.ahdp.session.TouchPadView;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.Log;

/**
 * Class SessionInputDeviceListener.
 *
 */
public class SessionInputDeviceListener implements InputManager.InputDeviceListener {
    private VmWindow vmWindow;

    public SessionInputDeviceListener(Activity activity) {
        vmWindow = (VmWindow) activity;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        Log.d("SessionInputDeviceListener", "onInputDeviceAdded with deviceId=" + deviceId);
    }

    /**
     * Called whenever the input device configuration of a device changes.
     * @param deviceId The id of the input device that changed.
     */
    @Override
    public void onInputDeviceChanged(int deviceId) {
        Log.d("SessionInputDeviceListener", "onInputDeviceChanged with deviceId=" + deviceId);
        // The map holds device ids recorded as mice; others are ignored.
        SparseArray<Boolean> list = vmWindow.getSparseFlags();

        // Check "inputDeviceList" list for mouse.
        if (list.get(deviceId) == null) {
            // device is not a mouse.
            return;
        }

        // Mouse.
        list.remove(deviceId);
        vmWindow.setSparseFlags(list);
        vmWindow.getTouchPad().updateFlag(TouchPadView.EVENT_MOUSE_ATTACHED);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        Log.d("SessionInputDeviceListener", "onInputDeviceRemoved with deviceId=" + deviceId);
        SparseArray<Boolean> list = vmWindow.getSparseFlags();

        // Check "inputDeviceList" list for mouse.
        if (list.get(deviceId) == null) {
            // device is not a mouse.
            return;
        }

        // Mouse.
        list.remove(deviceId);
        vmWindow.setSparseFlags(list);
        vmWindow.getTouchPad().updateFlag(TouchPadView.EVENT_MOUSE_ATTACHED);
    }
}
