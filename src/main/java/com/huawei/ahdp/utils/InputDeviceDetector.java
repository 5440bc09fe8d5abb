/*
 * Scans every non-virtual input device and reports whether any is a full alphabetic keyboard or a
 * mouse, returning true at the first match. Both checks are static and use the activity only to
 * fetch the input service, returning false if that service is unavailable. The lazily created
 * singleton holds no state.
 */
package com.huawei.ahdp.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

public class InputDeviceDetector {

    private static InputDeviceDetector instance = null;

    private InputDeviceDetector() {
    }

    /** A static method to get this class instance. */
    public static synchronized InputDeviceDetector getInstance() {
        // Because the method is static synchronized, concurrent first calls create only one
        // instance.
        if (instance == null) {
            instance = new InputDeviceDetector();
        }
        return instance;
    }

    public static boolean hasExternalKeyboard(Activity context) {

        InputManager im = null;
        im = (InputManager)context.getSystemService(Context.INPUT_SERVICE);
        if(im == null)
        {
            return false;
        }
        // The input service is used only as an availability check; device ids come from the static
        // InputDevice list.
        final int[] devicesIds = InputDevice.getDeviceIds();

        if (devicesIds == null)
        {
            return false;
        }

        for (int deviceId : devicesIds)
        {
            final InputDevice inputDevice = InputDevice.getDevice(deviceId);
            // A device can disappear between listing its id and looking it up, in which case
            // getDevice gives null and the id is skipped.
            if (inputDevice == null) continue;
            if (!inputDevice.isVirtual()) {
                int src = inputDevice.getSources();
                int kbtype = inputDevice.getKeyboardType();

                // All SOURCE_KEYBOARD bits must be set, and the alphabetic type excludes devices
                // that have only a few keys, such as button panels.
                boolean isInputKey = (src & InputDevice.SOURCE_KEYBOARD)  == InputDevice.SOURCE_KEYBOARD;
                boolean isFullKeyboard = kbtype ==  InputDevice.KEYBOARD_TYPE_ALPHABETIC;

                if (isInputKey && isFullKeyboard) {
                    Log.d("KeyboardDetector", "hasExternalKeyboard: full keyboard device name " + inputDevice.getName());
                    return true;
                }

            }
        }
        return false;
    }

    public static boolean hasExternalMouse(Activity context) {
        InputManager im = null;
        im = (InputManager)context.getSystemService(Context.INPUT_SERVICE);
        if(im == null)
        {
            return false;
        }
        final int[] devicesIds = InputDevice.getDeviceIds();

        if (devicesIds == null)
        {
            return false;
        }

        for (int deviceId : devicesIds) {
            final InputDevice inputDevice = InputDevice.getDevice(deviceId);
            if (inputDevice == null) continue;
            if (!inputDevice.isVirtual()) {
                int src = inputDevice.getSources();

                // A device counts as a mouse only if every SOURCE_MOUSE bit is present in its
                // sources.
                if ((src & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
                    Log.d("KeyboardDetector", "hasExternalMouse: full keyboard device name " + inputDevice.getName());
                    return true;
                }

            }
        }
        return false;
    }
}
