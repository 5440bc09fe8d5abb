/*
 * Checks that AdvancedSettings stores each switch it toggles in HDPSettings and shows the stored
 * value when opened again. The session-only rows must appear only when the intent carries the
 * session extras. CertSettingActivity must let ignoring certificate errors be turned off but not
 * back on, and SslAuthActivity's switch must be stored. Values are read before tapping, so the
 * checks expect the flip 1 - old and pass whatever the starting setting was.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.SwitchPreference;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.impl.wi.ChangePasswdActivity;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HDPSettings.Sym;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Advanced and certificate settings, as the session and the portal open them. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {
    /**
     * Preference key to the HDPSettings symbol it writes; LinkedHashMap keeps the tap order and
     * the check order the same.
     */
    private static final Map<String, Sym> SWITCHES = new LinkedHashMap<>();

    static {
        SWITCHES.put("key_unicode_keyboard", Sym.USER_SETTING_UNICODEKB);
        SWITCHES.put("key_qwert_keyboard", Sym.USER_SETTING_QWERT_KEYBOARD);
        SWITCHES.put("key_server_cursor", Sym.USER_SETTING_ENABLE_SERVER_CURSOR);
        SWITCHES.put("key_gesture_optimize", Sym.USER_SETTING_GES_OPTIMIZE);
        SWITCHES.put("browser_mode_enable", Sym.USER_SETTING_ENABLE_BS);
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppServices.memCache();
    }

    @Test
    public void inSessionSwitchesAreStoredAndShownAgain() {
        // The extras beyond serverurl are what the portal intent below lacks; with them the USB
        // device and change-password rows are present.
        Intent open = new Intent(app, AdvancedSettings.class).putExtra("serverurl", "https://127.0.0.1:1")
                .putExtra("_id", 3).putExtra("username", "alice").putExtra("vm_start", true);
        ActivityController<AdvancedSettings> first = Robolectric.buildActivity(AdvancedSettings.class, open).setup();
        AdvancedSettings screen = first.get();
        Map<Sym, Integer> before = new LinkedHashMap<>();
        for (Map.Entry<String, Sym> row : SWITCHES.entrySet()) {
            // Recorded before the tap so the check can expect the flip: 0 must become 1 and 1 must
            // become 0.
            before.put(row.getValue(), HDPSettings.get(app, row.getValue()));
            Screens.tap(screen, row.getKey());
        }
        assertNotNull(screen.findPreference("set_usb_device"));
        Screens.tap(screen, "set_change_passwd");
        Intent change = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChangePasswdActivity.class.getName(), change.getComponent().getClassName());
        // The _id given to the settings screen (3) must reach the change-password screen
        // unchanged.
        assertEquals(3, change.getIntExtra("_id", -1));
        // Stored values are checked only after the whole teardown, so the test holds whether the
        // screen stores on the tap or on leaving.
        first.pause().stop().destroy();

        for (Map.Entry<Sym, Integer> setting : before.entrySet()) {
            // Each stored value is 1 - before, e.g. a switch that read 0 before its tap must read
            // 1 now.
            assertEquals(setting.getKey().name(), 1 - setting.getValue(), HDPSettings.get(app, setting.getKey()));
        }
        AdvancedSettings again = Robolectric.buildActivity(AdvancedSettings.class, open).setup().get();
        for (Map.Entry<String, Sym> row : SWITCHES.entrySet()) {
            // A fresh screen must show the stored state: checked exactly when the value before the
            // tap was 0, that is, when it is 1 now.
            assertEquals(row.getKey(), before.get(row.getValue()) == 0,
                    ((SwitchPreference) again.findPreference(row.getKey())).isChecked());
        }

        AdvancedSettings portal = Robolectric.buildActivity(AdvancedSettings.class,
                new Intent(app, AdvancedSettings.class).putExtra("serverurl", "https://127.0.0.1:1")).setup().get();
        assertNull(portal.findPreference("set_usb_device"));
        assertNull(portal.findPreference("set_change_passwd"));
    }

    @Test
    public void ignoringCertificateErrorsCanOnlyBeTurnedOffAndSslAuthIsStored() {
        // UserConfigs.ini does not allow ignoring certificate errors; the user had it on before
        HDPSettings.set(app, Sym.USER_SETTING_IGNORE_CERTIFICATE, 1);
        // Read first so the single tap on the SSL auth switch can be checked as a flip.
        int ssl = HDPSettings.get(app, Sym.USER_SETTING_ENABLE_SSL);
        ActivityController<CertSettingActivity> first =
                Robolectric.buildActivity(CertSettingActivity.class, new Intent(app, CertSettingActivity.class)).setup();
        CertSettingActivity screen = first.get();
        SwitchPreference ignore = (SwitchPreference) screen.findPreference("key_ignore_certificate");
        assertTrue(ignore.isChecked() && ignore.isEnabled());
        Screens.tap(screen, "key_ignore_certificate");
        // After the first tap the switch is off and disabled, so the second tap cannot turn it
        // back on.
        assertFalse(ignore.isChecked() || ignore.isEnabled());
        Screens.tap(screen, "key_ignore_certificate");
        assertFalse(ignore.isChecked());

        Screens.tap(screen, "set_ssl_auth");
        ActivityController<SslAuthActivity> auth = Robolectric.buildActivity(SslAuthActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        Screens.tap(auth.get(), "ssl_auth_enable");
        auth.pause().stop().destroy();
        first.pause().stop().destroy();
        // Both values are read only after both screens have been destroyed.
        assertEquals(0, HDPSettings.get(app, Sym.USER_SETTING_IGNORE_CERTIFICATE));
        assertEquals(1 - ssl, HDPSettings.get(app, Sym.USER_SETTING_ENABLE_SSL));

        // Built without an intent; a new screen must still show the switch off and disabled,
        // because the stored value is now 0.
        CertSettingActivity again = Robolectric.buildActivity(CertSettingActivity.class).setup().get();
        ignore = (SwitchPreference) again.findPreference("key_ignore_certificate");
        assertFalse(ignore.isChecked() || ignore.isEnabled());
    }
}
