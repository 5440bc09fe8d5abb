package stubs.usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the system's USB permission dialog, which Robolectric's USB manager lacks: a
 * permission request waits for the user's answer, and the answer is sent back through the
 * requester's PendingIntent with the device and whether it was allowed, as the system does.
 */
@Implements(UsbManager.class)
public class ShadowUsbPermissionDialog extends ShadowUsbManager {
    private static final Map<String, PendingIntent> asking = new LinkedHashMap<>();

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        asking.clear();
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // This always waits for an answer, even for a device already allowed, which the system
        // answers at once.
        asking.put(device.getDeviceName(), pi);
    }

    /** Whether the dialog is asking about this device. */
    public static boolean isAsking(UsbDevice device) {
        return asking.containsKey(device.getDeviceName());
    }

    /** The user allows or refuses the device. */
    public void answer(UsbDevice device, boolean allowed) throws PendingIntent.CanceledException {
        PendingIntent pi = asking.remove(device.getDeviceName());
        if (allowed) {
            grantPermission(device);
        }
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allowed));
    }
}
