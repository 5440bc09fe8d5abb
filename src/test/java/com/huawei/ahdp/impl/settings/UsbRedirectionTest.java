/*
 * Checks the full path of a USB device from attachment to the remote desktop. Two devices are
 * attached to the platform UsbManager without permission; a session starts, the keyboard's
 * permission prompt is allowed and the disk's refused. The test checks that only the keyboard
 * reaches the shared map, that the session's settings screen now has a USB row, and that the USB
 * screen lists both devices with matching switch states. It then turns the keyboard's switch off
 * and on, checks that each change reaches the desktop and is shown again, and ends the session.
 * openUsbScreen builds a fresh activity for each read, so every check sees the state just stored.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.session.SessionActivity;
import com.huawei.ahdp.impl.wi.cs.Sessions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.engine.EngineSession;
import stubs.engine.ShadowHwUc;
import stubs.engine.ShadowLibHDP;
import stubs.usb.ShadowUsbPermissionDialog;
import stubs.wi.WiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: USB redirection. In a session whose desktop allows USB, the attached devices are offered to
 * the user one by one; the USB screen lists them, and sharing one reaches the desktop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPermissionDialog.class)
public class UsbRedirectionTest {
    /**
     * The keyboard's device path, which is also its key in ShadowHwUc's shared map.
     */
    private static final String KEYBOARD = "/dev/bus/usb/001/002";

    private WiStandIn wi;

    @After
    public void tearDown() {
        TestDevice.tearDown();
        if (wi != null) {
            wi.stop();
        }
    }

    @Test
    public void allowedDeviceIsSharedAndARefusedOneStaysOff() throws Exception {
        AppServices.memCache();
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The @Config shadow replaces the UsbManager's shadow, so extracting it gives the custom
        // permission dialog with its answer and isAsking hooks.
        ShadowUsbPermissionDialog usb = Shadow.extract(manager);
        UsbDevice keyboard = device(KEYBOARD, 0x046d, 0xc31c, "USB Keyboard");
        UsbDevice disk = device("/dev/bus/usb/001/003", 0x0781, 0x5567, "Flash Drive");
        // false attaches each device without permission, so the session has to ask the user about
        // each one.
        usb.addOrUpdateUsbDevice(keyboard, false);
        usb.addOrUpdateUsbDevice(disk, false);

        wi = new WiStandIn().start();
        SessionActivity screen = Sessions.desktopFromStart(wi);
        EngineSession engine = ShadowLibHDP.last();
        ShadowHwUc.desktopAllowsUsb();
        // the session asks about one device a second
        answerWhenAsked(usb, keyboard, true);
        // The disk is refused, so it must never appear in the shared map.
        answerWhenAsked(usb, disk, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, ShadowHwUc.shared().get(KEYBOARD));
        // Exactly one entry: the allowed keyboard.
        assertEquals(1, ShadowHwUc.shared().size());

        // the session's own settings offer the devices
        ReflectionHelpers.callInstanceMethod(screen, "reqSettings");
        // Unlike the test with no session running, a live session adds the usb_devices row to its
        // settings screen.
        assertNotNull(Screens.next(screen, UserIntSettings.class).findPreference("usb_devices"));

        PreferenceCategory devices = openUsbScreen();
        // Both attached devices are listed, the refused one included.
        assertEquals(2, devices.getPreferenceCount());
        SwitchPreference keyboardSwitch = find(devices, "USB Keyboard");
        SwitchPreference diskSwitch = find(devices, "Flash Drive");
        assertTrue(keyboardSwitch.isChecked() && keyboardSwitch.isEnabled());
        // The refused disk is shown both off and disabled.
        assertFalse(diskSwitch.isChecked() || diskSwitch.isEnabled());

        // turning the keyboard off reaches the desktop and is remembered; turning it on again too
        ReflectionHelpers.callInstanceMethod(keyboardSwitch, "onClick");
        assertEquals(Boolean.FALSE, ShadowHwUc.shared().get(KEYBOARD));
        // A fresh USB screen reads the stored state, which shows the off setting was remembered.
        keyboardSwitch = find(openUsbScreen(), "USB Keyboard");
        assertFalse(keyboardSwitch.isChecked());
        ReflectionHelpers.callInstanceMethod(keyboardSwitch, "onClick");
        assertEquals(Boolean.TRUE, ShadowHwUc.shared().get(KEYBOARD));
        // Ends the session and waits for the engine to report that it stopped, so no session is
        // left running after the test.
        screen.exitVm(false);
        Sessions.waitFor(() -> engine.stopped);
    }

    private static void answerWhenAsked(ShadowUsbPermissionDialog usb, UsbDevice device, boolean allowed)
            throws Exception {
        // Polls at most five times; each pass advances the main looper by one second, matching the
        // session's one-device-per-second prompts, and sleeps 100 ms so work on other threads can
        // catch up.
        for (int tick = 0; tick < 5 && !ShadowUsbPermissionDialog.isAsking(device); tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertTrue("not asked about " + device.getProductName(), ShadowUsbPermissionDialog.isAsking(device));
        // Answers only after the prompt for this device is showing; the assertion above fails the
        // test if it never appeared.
        usb.answer(device, allowed);
    }

    private static PreferenceCategory openUsbScreen() {
        UsbDeviceActivity screen = Robolectric.buildActivity(UsbDeviceActivity.class).setup().get();
        return (PreferenceCategory) screen.findPreference("usb_device_list");
    }

    private static SwitchPreference find(PreferenceCategory devices, String title) {
        for (int i = 0; i < devices.getPreferenceCount(); i++) {
            // contentEquals is used because a preference title is a CharSequence, not necessarily
            // a String.
            if (title.contentEquals(devices.getPreference(i).getTitle())) {
                return (SwitchPreference) devices.getPreference(i);
            }
        }
        throw new AssertionError("not listed: " + title);
    }

    private static UsbDevice device(String name, int vendorId, int productId, String product) {
        // The serial is derived from the product id, for example 0xc31c gives "SN-49948", and the
        // serial reader below returns the same string.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", product, "1.0",
                new UsbConfiguration[0], "SN-" + productId, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN-" + productId;
                    }
                });
    }
}
