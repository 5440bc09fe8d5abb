/*
 * Covers help screens reached from the settings. The Identifier shown must be the name-based UUID
 * of the device's ANDROID_ID. The access-mode and gesture switches must write to HDPSettings. The
 * email-log action must send a zip holding the crash log CrashHandler wrote. For that test a mail
 * activity accepting ACTION_SEND of application/octet-stream is registered and a real thread is
 * made to crash. The main looper is then polled, because the mail intent appears some time after
 * the tap.
 */
package com.huawei.ahdp.impl.settings;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Switch;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HDPSettings.Sym;
import com.huawei.ahdp.settings.GestureHelp;
import com.huawei.ahdp.utils.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Help screens: access mode and gesture help from the settings, the log mail from help and support. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppServices.memCache();
        // Sets the ANDROID_ID from which the Identifier summary is derived.
        TestDevice.androidId();
    }

    @Test
    public void helpScreensOpenAndStoreTheirSwitches() {
        UserIntSettings settings = Robolectric.buildActivity(UserIntSettings.class).setup().get();
        Screens.tap(settings, "Help");
        HelperActivity help = Screens.next(settings, HelperActivity.class);
        // The same string as TestDevice.ANDROID_ID, passed through UUID.nameUUIDFromBytes over its
        // default-charset bytes.
        assertEquals(UUID.nameUUIDFromBytes("5f2b9c0a7d1e4c36".getBytes()).toString(),
                help.findPreference("Identifier").getSummary());

        // Forced to 0 so that tapping the access-mode switch must turn browser mode on and show
        // its tip.
        HDPSettings.set(app, Sym.USER_SETTING_ENABLE_BS, 0);
        Screens.tap(help, "AccessModeHelp");
        AccessModeHelpActivity accessMode = Screens.next(help, AccessModeHelpActivity.class);
        Screens.tap(accessMode, "browser_mode_enable");
        assertEquals(1, HDPSettings.get(app, Sym.USER_SETTING_ENABLE_BS));
        assertEquals(app.getString(R.string.browser_mode_tip), ShadowToast.getTextOfLatestToast());

        // Read first so the check expects the flip whatever the starting value.
        int gesture = HDPSettings.get(app, Sym.USER_SETTING_GESTURE);
        Screens.tap(help, "GestureHelp");
        GestureHelp gestures = Screens.next(help, GestureHelp.class);
        ((Switch) gestures.findViewById(R.id.gesture_startshow_switch)).performClick();
        assertEquals(1 - gesture, HDPSettings.get(app, Sym.USER_SETTING_GESTURE));
    }

    @Test
    public void logMailCarriesTheZippedCrashLog() throws Exception {
        // External storage is mounted and the write permission is granted before the log is
        // written and exported.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A mail app registered for ACTION_SEND of application/octet-stream gives the send intent
        // a target; its package is asserted below.
        ComponentName mail = new ComponentName("com.example.email", "com.example.email.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail,
                new IntentFilter(Intent.ACTION_SEND, "application/octet-stream"));

        // The handler CrashHandler hands a crash on to: on a device the platform's, which ends the
        // process (each test's application registers CrashHandler again).
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        // init registers CrashHandler, which passes crashes on to the no-op handler set just
        // above.
        CrashHandler.getInstance().init(app);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        });
        crashing.start();
        // join returns only after the thread has ended, so the uncaught exception has already gone
        // through CrashHandler and its file name is set.
        crashing.join();
        File crashLog = new File(CrashHandler.getInstance().getCrashFileName());

        AdvancedSettings advanced = Robolectric.buildActivity(AdvancedSettings.class,
                new Intent(app, AdvancedSettings.class).putExtra("serverurl", "https://127.0.0.1:1")).setup().get();
        Screens.tap(advanced, "set_helper_support");
        HelperSupportActivity support = Screens.next(advanced, HelperSupportActivity.class);
        Screens.tap(support, "EmailLog");
        // Polls for up to 20 s: idle runs posted main-looper work, the sleep lets background work
        // progress, and the loop stops once a started activity is seen.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(support).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        Intent send = shadowOf(support).getNextStartedActivity();
        assertNotNull("no mail", send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.example.email", send.getPackage());
        // EXTRA_STREAM is a Uri whose path is opened here as a local file.
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Entries sit under folders, so the crash file is matched by "/" plus its name at
                // the end.
                if (entry.getName().endsWith("/" + crashLog.getName())) {
                    String text = new String(readAll(in), StandardCharsets.UTF_8);
                    assertTrue(text, text.contains("crash for the log"));
                    // Returns on the first match; leaving the loop without one reaches fail.
                    return;
                }
            }
        }
        fail("crash log not in the zip");
    }

    private static byte[] readAll(ZipInputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns -1 at the end of the current entry, or returns 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
