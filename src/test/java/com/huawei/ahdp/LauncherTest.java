package com.huawei.ahdp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.settings.UserIntSettings;
import com.huawei.ahdp.impl.wi.ServerListActivity;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.utils.ClientConfig;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.wi.PasswordUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts as the manifest declares it: the launcher shows the server list (seeded with
 * the guest entry of GuestAccount.ini, which passes the tamper check) and its server list and
 * settings buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    @Test
    public void launcherShowsServerListAndItsButtons() throws Exception {
        AppServices.memCache();
        Activity launcher = Launcher.controller().setup().get();
        assertEquals(MainActivity.class, launcher.getClass());

        ListView servers = (ListView) launcher.findViewById(R.id.mylist);
        assertTrue(servers.isShown());
        assertEquals(ClientConfig.guestServerName + "-" + ClientConfig.guestUserName, servers.getAdapter().getItem(1));
        assertFalse(ClientConfig.configTampered);

        for (int id : new int[] {R.id.user_btn, R.id.user_txt, R.id.settings_btn, R.id.settings_txt}) {
            assertTrue(launcher.findViewById(id).isShown());
        }
        release(launcher.findViewById(R.id.user_btn));
        assertEquals(ServerListActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivityForResult().intent.getComponent().getClassName());
        release(launcher.findViewById(R.id.settings_btn));
        Intent open = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(UserIntSettings.class.getName(), open.getComponent().getClassName());

        // the settings screen: its title bar above the content, whose exit arrow closes the screen
        UserIntSettings settings = TestDevice.started(Robolectric.buildActivity(UserIntSettings.class, open)).setup().get();
        assertEquals(settings.getString(R.string.hdp_commons_settings),
                ((TextView) settings.findViewById(R.id.user_menu_text)).getText().toString());
        int[] content = new int[2];
        settings.findViewById(android.R.id.content).getLocationInWindow(content);
        assertEquals(settings.getActionBar().getHeight(), content[1]);
        assertTrue(content[1] > 0);
        release(settings.findViewById(R.id.user_menu_exit));
        assertTrue(settings.isFinishing());
    }

    /**
     * A type-two client upgraded from database version 2 has its change-cipher flag on and keeps
     * the keystore password in the old format; the launcher moves it to the current cipher.
     */
    @Test
    public void startMovesAnOldKeystorePasswordToTheCurrentCipher() throws Exception {
        String kimi = "0123456789abcdef";
        app.getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE).edit()
                .putString("ID_KIMI_STRING", kimi).commit();
        SharedPreferences keychain = app.getSharedPreferences("keychain", Context.MODE_PRIVATE);
        keychain.edit().putString("filepass", PasswordUtil.encryptAes("p12-pass", kimi))
                .putString("filepath", "/sdcard/client.p12").commit();
        turnChangeCipherOn();

        AppServices.memCache();
        Launcher.controller().setup();

        String moved = keychain.getString("filepass", null);
        assertNotEquals('$', moved.charAt(0));
        assertTrue(KmcEncrypter.IsEncrypted(moved));
        assertEquals("p12-pass", KmcEncrypter.decrypt(moved));
        assertEquals("/sdcard/client.p12", keychain.getString("filepath", null));
        // moved once: the next start finds the flag off
        ServerListAdapter table = new ServerListAdapter(app);
        table.openDatabase();
        assertFalse(table.isChangeCipherEnabled());
        table.close();
    }

    /**
     * The same client without the salt of the old format cannot read the old password; the
     * launcher leaves it stored as it was.
     */
    @Test
    public void startKeepsAnOldKeystorePasswordItCannotRead() throws Exception {
        SharedPreferences keychain = app.getSharedPreferences("keychain", Context.MODE_PRIVATE);
        String old = PasswordUtil.encryptAes("p12-pass", "0123456789abcdef");
        keychain.edit().putString("filepass", old).commit();
        turnChangeCipherOn();

        AppServices.memCache();
        Launcher.controller().setup();

        assertEquals(old, keychain.getString("filepass", null));
    }

    /** The server table of an upgraded client, with its change-cipher flag on. */
    private void turnChangeCipherOn() {
        ServerListAdapter table = new ServerListAdapter(app);
        table.openDatabase();
        table.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("logininfo.dat").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("CREATE TABLE tbl_changecipherlist (_id INTEGER PRIMARY KEY,changecipher INTEGER)");
        db.execSQL("INSERT INTO tbl_changecipherlist (changecipher) VALUES (1)");
        db.close();
    }

    private static void release(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
