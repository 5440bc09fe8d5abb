package stubs.engine;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.HwUc;
import com.huawei.ahdptc.session.UsbInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the USB redirection library behind utils/HwUc (libHwUc): the class loads without the
 * library, redirection reports as off to the session, and the devices HwUc plugs in are shared with
 * the desktop (see the USB sharing block below).
 */
@Implements(HwUc.class)
public class ShadowHwUc {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean nEnabled(HwUc urm) {
        return false;
    }

    @Implementation
    protected static void nNativeInit(HwUc urm, boolean policyEnabled) {
        hwUc = urm;
    }

    // --- USB sharing (branch devices): the library keeps the HwUc it was given, starts monitoring
    // once the desktop allows USB, and shares each device it is told is plugged in; the desktop
    // then reports its device list back through LibHDP.onUsbListUpdate. ---
    private static HwUc hwUc;
    private static final Map<String, Boolean> shared = new LinkedHashMap<>();

    @Resetter
    public static void reset() {
        hwUc = null;
        shared.clear();
    }

    /** The desktop allows USB redirection: the policy arrives and the library starts monitoring. */
    public static void desktopAllowsUsb() {
        LibHDP.onUsbPolicyUpdate(true, 1);
        ReflectionHelpers.callInstanceMethod(hwUc, "ucStartMonitor");
    }

    /** Devices the desktop was told about, by path name, and whether each is shared now. */
    public static Map<String, Boolean> shared() {
        return shared;
    }

    @Implementation
    protected void nEventCallback(int bus, int addr, boolean plugged) {
        String name = String.format(Locale.ROOT, "/dev/bus/usb/%03d/%03d", bus, addr);
        shared.put(name, plugged);
        Map<String, UsbDevice> attached = ((UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE)).getDeviceList();
        List<UsbInfo> list = new ArrayList<>();
        for (Map.Entry<String, Boolean> device : shared.entrySet()) {
            UsbDevice usb = attached.get(device.getKey());
            if (usb != null) {
                UsbInfo info = new UsbInfo();
                info.mName = usb.getProductName();
                info.mVid = usb.getVendorId();
                info.mPid = usb.getProductId();
                info.mState = UsbInfo.DEV_CONNECTED;
                info.mShared = device.getValue();
                list.add(info);
            }
        }
        LibHDP.onUsbListUpdate(list.toArray(new UsbInfo[0]));
    }
}
