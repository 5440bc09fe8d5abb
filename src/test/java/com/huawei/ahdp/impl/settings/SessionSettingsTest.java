package com.huawei.ahdp.impl.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.session.SessionActivity;
import com.huawei.ahdp.impl.wi.ChangePasswdActivity;
import com.huawei.ahdp.impl.wi.WiFlow;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.impl.wi.cs.Sessions;
import com.huawei.ahdp.impl.utils.SeekBarPreference;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HDPSettings.Sym;
import com.huawei.ahdp.session.V2Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The in-session settings the launcher's settings button opens write what the session reads. */
@RunWith(RobolectricTestRunner.class)
public class SessionSettingsTest {
    /**
     * Maps each checkbox preference key to the setting it writes. LinkedHashMap keeps insertion
     * order, so the tap loop and both check loops walk the keys in the same sequence.
     */
    private static final Map<String, Sym> BOXES = new LinkedHashMap<>();

    static {
        BOXES.put("key_rotate_setting", Sym.USER_SETTING_ENABLE_LANDSCAPE);
        BOXES.put("bg_run_enable", Sym.USER_SETTING_ENABLE_BG_RUN);
        BOXES.put("auto_screen_lock", Sym.USER_SETTING_AUTOLOCK);
        BOXES.put("qwert_keyboard", Sym.USER_SETTING_QWERT_KEYBOARD);
        BOXES.put("unicode_keyboard", Sym.USER_SETTING_UNICODEKB);
        BOXES.put("server_cursor", Sym.USER_SETTING_ENABLE_SERVER_CURSOR);
        BOXES.put("server_gesture", Sym.USER_SETTING_ENABLE_SERVER_GESTURE);
        BOXES.put("ges_optimize_enable", Sym.USER_SETTING_GES_OPTIMIZE);
    }

    /**
     * Set only by passwordChangedFromASession and null in every other test, so tearDown checks it
     * before stopping it.
     */
    private WiStandIn wi;

    @Before
    public void setUp() {
        AppServices.memCache();
        TestDevice.androidId();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        if (wi != null) {
            wi.stop();
        }
    }

    @Test
    public void everySettingIsStoredAndShownAgain() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.touch(launcher.findViewById(R.id.settings_btn));
        // The started intent is kept so both settings screens below open with exactly what the
        // launcher's button sent.
        Intent open = shadowOf(launcher).getNextStartedActivity();

        ActivityController<UserIntSettings> first = Robolectric.buildActivity(UserIntSettings.class, open).setup();
        UserIntSettings screen = first.get();
        // no session runs, so no USB devices to offer
        assertNull(screen.findPreference("usb_devices"));
        // Records each stored value before its box is tapped, so the checks after closing know
        // what one tap should have turned it into.
        Map<Sym, Integer> before = new LinkedHashMap<>();
        for (Map.Entry<String, Sym> box : BOXES.entrySet()) {
            before.put(box.getValue(), HDPSettings.get(screen, box.getValue()));
            Screens.tap(screen, box.getKey());
        }
        Screens.tap(screen, "session_resolution");
        Screens.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), "1280 x 720");
        // Two arrow presses move the slider two steps from its stored value; the returned progress
        // is what the stored setting must equal afterwards.
        int cursor = slide(screen, 2);
        // Runs the screen through pause, stop and destroy before anything is read, so the checks
        // also cover values written only as the screen closes.
        first.pause().stop().destroy();

        for (Map.Entry<Sym, Integer> setting : before.entrySet()) {
            // The settings are 0/1 flags and each box was tapped once, so each must now read 1
            // minus its old value; for example, 0 before becomes 1.
            assertEquals(setting.getKey().name(), 1 - setting.getValue(), HDPSettings.get(screen, setting.getKey()));
        }
        assertEquals(HDPSettings.ScreenResolutionConfigs.FIX_VALUE_720, HDPSettings.get(screen, Sym.USER_SETTING_RESOLUTON_TYPE));
        assertEquals(cursor, HDPSettings.get(screen, Sym.USER_SETTING_CURSOR_A));

        UserIntSettings again = Robolectric.buildActivity(UserIntSettings.class, open).setup().get();
        for (Map.Entry<String, Sym> box : BOXES.entrySet()) {
            // A setting that was 0 before the tap is 1 now, and the box must show that as checked.
            assertEquals(box.getKey(), before.get(box.getValue()) == 0,
                    ((CheckBoxPreference) again.findPreference(box.getKey())).isChecked());
        }
        // The list row's summary shows the label of the chosen entry, not the stored number.
        assertEquals("1280 x 720", ((ListPreference) again.findPreference("session_resolution")).getSummary());
        assertEquals(cursor, ((SeekBarPreference) again.findPreference("cursor_a")).getValue());
    }

    @Test
    public void resolutionOutsideTheListIsKept() {
        Context app = RuntimeEnvironment.getApplication();
        // Stores a resolution type that the screen's list does not offer, then opens and closes
        // the screen without touching it; the stored value must come through unchanged.
        HDPSettings.set(app, Sym.USER_SETTING_RESOLUTON_TYPE, HDPSettings.ScreenResolutionConfigs.OPTIMIZE_FOR_HIGH_RESOLUTION);
        Robolectric.buildActivity(UserIntSettings.class).setup().pause().stop().destroy();
        assertEquals(HDPSettings.ScreenResolutionConfigs.OPTIMIZE_FOR_HIGH_RESOLUTION,
                HDPSettings.get(app, Sym.USER_SETTING_RESOLUTON_TYPE));
    }

    @Test
    public void cursorSliderConfirmedAsShownKeepsTheStoredValue() {
        ActivityController<UserIntSettings> screen = Robolectric.buildActivity(UserIntSettings.class).setup();
        int cursor = HDPSettings.get(screen.get(), Sym.USER_SETTING_CURSOR_A);
        // With zero steps the slider is confirmed exactly as shown, so the value it returns must
        // be the stored one.
        assertEquals(cursor, slide(screen.get(), 0));
        screen.pause().stop().destroy();
        // Closing the screen must not replace the stored value with anything else.
        assertEquals(cursor, HDPSettings.get(screen.get(), Sym.USER_SETTING_CURSOR_A));
    }

    @Test
    public void passwordChangedFromASession() throws Exception {
        // session, float menu (cursor, keyboard, control centre), the centre's settings, change password
        wi = new WiStandIn().start();
        SessionActivity session = Sessions.desktopFromStart(wi);
        // Index 2 is the third item of the float menu, the control centre named in the comment
        // above.
        V2Session.tapFloatMenu(session.findViewById(R.id.fab), 2);
        session.findViewById(R.id.iv_settings).performClick();
        AdvancedSettings settings = Screens.next(session, AdvancedSettings.class);
        Screens.tap(settings, "set_change_passwd");
        ChangePasswdActivity change = Screens.next(settings, ChangePasswdActivity.class);
        WiFlow.type(change, R.id.edit_old_passwd, "pw");
        WiFlow.type(change, R.id.edit_new_passwd, "n3w-pass");
        WiFlow.type(change, R.id.edit_confirm_new_passwd, "n3w-pass");
        change.findViewById(R.id.confirm_change).performClick();
        WiFlow.waitUntil("the change screen to close", change::isFinishing);
        assertEquals("n3w-pass", wi.password("bob"));
        // the saved server keeps the new password
        MainActivity launcher = WiFlow.launcher();
        // Choosing the saved server must reach the local portal screen, which it does only if the
        // saved entry carries the new password.
        WiFlow.choose(launcher);
        WiFlow.next(launcher, LocalWIActivity.class);
    }

    /** Opens the cursor slider, moves it by steps with the arrow key and confirms; returns its value. */
    private static int slide(UserIntSettings screen, int steps) {
        // Tapping the row opens the slider dialog, which then becomes the latest AlertDialog.
        Screens.tap(screen, "cursor_a");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The SeekBar is taken as the first child of the dialog's custom view.
        SeekBar slider = (SeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        for (int i = 0; i < steps; i++) {
            // Each right-arrow key press moves the bar by its key step, so the loop runs once per
            // requested step.
            slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // The positive button confirms the value, and idling the main looper runs whatever the
        // click posted before the progress is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return slider.getProgress();
    }
}
