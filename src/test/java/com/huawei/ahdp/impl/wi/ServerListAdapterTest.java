/*
 * Tests how ServerListAdapter upgrades and fills the logininfo.dat server table. Each test writes
 * an old table straight through SQLiteDatabase and sets its schema version, then closes it, so
 * that the adapter's openDatabase finds an older version and runs its upgrade steps. The tests
 * then read rows back through getAllServers and readUserLoginInfo to check the moved ciphers,
 * addresses, settings and guest entry.
 */
package com.huawei.ahdp.impl.wi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.ahdp.impl.utils.WccEncrypter;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.KmcEncrypter;

import org.briteria.crypt.Crypter;
import org.briteria.crypt.CrypterFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The server table of a client from before database version 13 holds addresses, user names and
 * passwords under the old cipher (WccEncrypter); opening it moves every entry to the current
 * cipher (KmcEncrypter).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListAdapterTest {
    @Test
    public void oldEntriesMoveToTheCurrentCipherOnUpgrade() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String home = app.getFilesDir().getAbsolutePath();
        // init leaves the key file named below in the files directory; the salt is derived from
        // its first line, and the rows are encrypted with that salt so the upgrade can read them
        // back.
        WccEncrypter.init(home);
        String businessKey = Files.readAllLines(new File(home, "HiCILzy2").toPath(), StandardCharsets.UTF_8).get(0);
        Crypter crypter = CrypterFactory.getCrypter("AES_CBC");
        String salt = crypter.e(businessKey);

        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("logininfo.dat"), null);
        old.execSQL("CREATE TABLE tbl_serverlist (_id INTEGER PRIMARY KEY,servername TEXT,serverurl TEXT,username TEXT,"
                + "userpassword TEXT,userrememberpassword INTEGER,listtitile TEXT,userrememberpattern INTEGER,pattern TEXT)");
        // The first row remembers its password, so all three of its fields are encrypted.
        old.execSQL("INSERT INTO tbl_serverlist (servername, serverurl, username, userpassword, userrememberpassword)"
                + " VALUES (?, ?, ?, ?, 1)", new Object[] {"Office", crypter.encrypt("https://wi.example", salt),
                crypter.encrypt("alice", salt), crypter.encrypt("pa55", salt)});
        // The second row has an encrypted address but empty user name and password, with
        // remembering off.
        old.execSQL("INSERT INTO tbl_serverlist (servername, serverurl, username, userpassword, userrememberpassword)"
                + " VALUES (?, ?, '', '', 0)", new Object[] {"Lab", crypter.encrypt("https://lab.example", salt)});
        // Version 12 is below 13, so opening through the adapter runs the step that moves entries
        // to the current cipher.
        old.setVersion(12);
        old.close();

        ServerListAdapter adapter = new ServerListAdapter(app);
        adapter.openDatabase();
        Cursor rows = adapter.getAllServers();
        assertTrue(rows.moveToFirst());
        // The raw column is read before readUserLoginInfo so the test sees the stored form, not
        // the decrypted value.
        String storedPassword = rows.getString(rows.getColumnIndex("userpassword"));
        UserLoginInfo office = adapter.readUserLoginInfo(rows);
        assertEquals("https://wi.example", office.serverUrl);
        assertEquals("alice", office.userName);
        assertTrue(KmcEncrypter.IsEncrypted(storedPassword));
        assertEquals("pa55", KmcEncrypter.decrypt(storedPassword));
        assertTrue(rows.moveToNext());
        UserLoginInfo lab = adapter.readUserLoginInfo(rows);
        assertEquals("https://lab.example", lab.serverUrl);
        // The empty password of the entry that does not remember it comes back as null after the
        // upgrade.
        assertNull(rows.getString(rows.getColumnIndex("userpassword")));
        // An upgraded client keeps its guest entry off.
        assertFalse(adapter.isGuestEnabled());
        rows.close();
        adapter.close();
    }

    /**
     * An entry from before version 7 with no address does not stop the upgrade: the steps after it
     * still run, and the old portal address of another entry is moved to the new one.
     */
    @Test
    public void upgradeRunsPastAnEntryWithNoAddress() {
        Context app = RuntimeEnvironment.getApplication();
        // Set to 1 before the upgrade from version 6; the last assertion expects 3 afterwards.
        HDPSettings.set(app, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, 1);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("logininfo.dat"), null);
        old.execSQL("CREATE TABLE tbl_serverlist (_id INTEGER PRIMARY KEY,servername TEXT,serverurl TEXT,username TEXT,"
                + "userpassword TEXT,userrememberpassword INTEGER,listtitile TEXT,userrememberpattern INTEGER,pattern TEXT)");
        // This entry has no serverurl, so that column is null for the upgrade steps that read it.
        old.execSQL("INSERT INTO tbl_serverlist (servername, userrememberpassword) VALUES ('Blank', 0)");
        old.execSQL("INSERT INTO tbl_serverlist (servername, serverurl, userrememberpassword)"
                + " VALUES ('Portal', 'https://old-portal.example', 0)");
        // Version 6 is below 7, so the steps for entries from before version 7 run, and so do all
        // later ones.
        old.setVersion(6);
        old.close();

        ServerListAdapter adapter = new ServerListAdapter(app);
        adapter.openDatabase();
        Cursor rows = adapter.getAllServers();
        // Position 1 is the Portal entry, which comes after the Blank one.
        assertTrue(rows.moveToPosition(1));
        assertEquals("https://portal.example", adapter.readUserLoginInfo(rows).serverUrl);
        rows.close();
        adapter.close();
        assertEquals(3, HDPSettings.get(app, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE));
    }

    /**
     * The guest server of GuestAccount.ini goes in before a saved server: the saved one keeps its
     * credentials, pattern and APN setting, and a second call adds no second guest entry.
     */
    @Test
    public void guestEntryGoesBeforeTheSavedServers() {
        ServerListAdapter adapter = new ServerListAdapter(RuntimeEnvironment.getApplication());
        adapter.openDatabase();
        // The id returned by addServer is the key that updatePattern uses to find this entry.
        int id = adapter.addServer("Office", KmcEncrypter.encrypt("https://wi.example"), KmcEncrypter.encrypt("alice"),
                KmcEncrypter.encrypt("pa55"), 1, null, 0, "apn-1");
        adapter.updatePattern(id, 1, "1235");
        adapter.refreshServerList("Guest server", "guest.example", "Guest", 1);
        // The same guest a second time; the count of 2 below shows no second guest entry was
        // added.
        adapter.refreshServerList("Guest server", "guest.example", "Guest", 1);

        Cursor rows = adapter.getAllServers();
        assertEquals(2, rows.getCount());
        // The guest entry takes position 0, so the saved server is expected at position 1.
        assertTrue(rows.moveToPosition(1));
        UserLoginInfo office = adapter.readUserLoginInfo(rows);
        assertEquals("https://wi.example", office.serverUrl);
        assertEquals("alice", office.userName);
        assertEquals("pa55", KmcEncrypter.decrypt(office.password));
        assertEquals("apn-1", office.apnSettings);
        // The pattern is read from its column because readUserLoginInfo is not used for it here.
        assertEquals("1235", rows.getString(rows.getColumnIndex("pattern")));
        rows.close();
        adapter.close();
    }
}
