/*
 * Drives the server list job through Robolectric screens, starting with the launcher
 * (MainActivity) and going through ServerListActivity, EditServerListActivity and
 * LockPatternActivity, with a WI server started before each test and stopped after it. Each screen
 * is built from the start-for-result intent its opener recorded (started), and its result is
 * returned by handBack, so the screens form a chain of opener and opened. The main looper is idled
 * after each touch or save so that queued work runs before the next assertion. The server table is
 * also read and written directly through ServerListAdapter to check what the screens stored.
 */
package com.huawei.ahdp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.wi.ServerListActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWiLoginActivity;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.patternlock.LockPatternActivity;
import com.huawei.ahdp.patternlock.LockPatternView;
import com.huawei.ahdp.patternlock.Patterns;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.wi.EditServerListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server address list job: servers are added, edited, copied, deleted and chosen in the
 * server list and its editor, and stay in the table; a kept password is stored encrypted; a lock
 * pattern is set on a server and must be drawn again to change it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListJobTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Replaced before each test; its url() is an https address that the test rewrites to http for
     * the editor.
     */
    private WiStandIn wi;

    @Before
    public void startWi() throws IOException {
        wi = new WiStandIn().start();
    }

    @After
    public void stopWi() {
        TestDevice.tearDown();
        wi.stop();
    }

    @Test
    public void addEditCopyDeleteChooseAndLock() throws Exception {
        // Bound before the launcher is built, because every base activity binds this cache.
        AppServices.memCache();
        MainActivity main = (MainActivity) Launcher.controller().setup().get();
        // Position 1 of the launcher list holds the seeded guest entry.
        String guest = item(main, 1);
        String lab = "http://" + wi.url().substring("https://".length());
        release(main.findViewById(R.id.user_btn));
        ServerListActivity list = started(main, ServerListActivity.class);

        // Lab gets the address without a scheme, so the editor receives only host:port.
        add(list, "Office", "127.0.0.1:8443");
        add(list, "Lab", lab.substring("http://".length()));
        // An empty address is refused by the editor, which stays open and hands nothing back.
        list.findViewById(R.id.add_user_button).performClick();
        EditServerListActivity refused = fill(list, "Empty", "");
        save(refused);
        assertEquals(app.getString(R.string.EditServerList_UrlEmpty), ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());

        // Row positions are 0 guest, 1 Office, 2 Lab; a null url leaves Lab's address field as the
        // editor filled it. After the copy of row 2 a Lab appears at 3, and deleting row 1 leaves
        // guest, Lab, Lab.
        edit(list, 1, "Office 2", null);
        copy(list, 2);
        rowButton(list, 1, R.id.btnDelete);
        List<String> rows = rows(list);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith(guest + " "));
        assertEquals(Arrays.asList("Lab " + lab, "Lab " + lab), rows.subList(1, 3));

        // Choosing the copy: the launcher connects to its server (the WI stand-in), which asks
        // about its certificate, and then opens the login form for the chosen server.
        ListView view = (ListView) list.findViewById(R.id.serverlistView);
        // Column 0 of the cursor at position 2 is the copy's id, read before the click so it can
        // be matched with the login intent and the table.
        int chosen = ((Cursor) view.getItemAtPosition(2)).getInt(0);
        view.performItemClick(view.getChildAt(2), 2, 2);
        // The list finishes on the choice, and its result goes back to the launcher, which starts
        // the connection.
        handBack(main, list);
        AlertDialog warning = await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded to skip the connection
            // progress and catch only the certificate question.
            return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()
                    ? (AlertDialog) latest : null;
        });
        assertEquals(app.getString(R.string.loginwi_certificate_warning), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = await(() -> shadowOf(main).getNextStartedActivityForResult()).intent;
        assertEquals(LocalWiLoginActivity.class.getName(), login.getComponent().getClassName());
        // The login form gets the chosen row id and the address with https in place of http.
        assertEquals(chosen, login.getIntExtra("_id", -1));
        assertEquals("https://" + lab.substring("http://".length()), login.getStringExtra("serverurl"));
        assertTrue(wi.requestCount("/services/api/monitor/getServerInfos") > 0);

        // A new launcher reads the same servers from the table and keeps the copy chosen.
        MainActivity again = (MainActivity) Launcher.controller().setup().get();
        // Positions 1 to 3 are guest, Lab and Lab in the table's order, and the remembered choice
        // is the copy.
        assertEquals(Arrays.asList(guest, "Lab", "Lab"), Arrays.asList(item(again, 1), item(again, 2), item(again, 3)));
        assertEquals(chosen, again.currentUserId);

        // A password the login form kept (remember password on) is shown decrypted and saved
        // encrypted.
        ServerListAdapter table = new ServerListAdapter(app);
        table.openDatabase();
        // The chosen row is rewritten straight through the adapter, bypassing the editor, with its
        // address passed through KmcEncrypter.encrypt.
        table.updateServer(chosen, "Lab", KmcEncrypter.encrypt(lab), "", "", 1, "", 0, null);
        table.close();

        release(again.findViewById(R.id.user_btn));
        list = started(again, ServerListActivity.class);
        rowButton(list, 2, R.id.btnEdit);
        EditServerListActivity editor = fill(list, null, null);
        ((EditText) editor.findViewById(R.id.EditServerList_UserNameValue)).setText("alice");
        ((EditText) editor.findViewById(R.id.EditServerList_UserPasswordValue)).setText("s3cret");

        // A lock pattern is drawn twice and kept with the server.
        editor.findViewById(R.id.patternswitch).performClick();
        LockPatternActivity lock = started(editor, LockPatternActivity.class);
        // The first draw sets the pattern and the second confirms it; both use dots 0, 4, 8, 5.
        Patterns.draw(grid(lock), 0, 4, 8, 5);
        Patterns.draw(grid(lock), 0, 4, 8, 5);
        handBack(editor, lock);
        assertEquals(app.getString(R.string.EditServerList_PatternClear),
                ((TextView) editor.findViewById(R.id.patternswitch_text)).getText().toString());
        save(editor);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        handBack(list, editor);

        // Read from the table, not from the screen, so the assertion checks what was stored.
        String stored = column(chosen, "userpassword");
        assertNotEquals("s3cret", stored);
        assertEquals("s3cret", KmcEncrypter.decrypt(stored));
        assertEquals("1", column(chosen, "userrememberpattern"));

        rowButton(list, 2, R.id.btnEdit);
        editor = fill(list, null, null);
        // The editor shows the stored password decrypted.
        assertEquals("s3cret", ((EditText) editor.findViewById(R.id.EditServerList_UserPasswordValue)).getText().toString());
        // Changing the pattern asks for the kept one first; a wrong one is refused.
        editor.findViewById(R.id.patternlock).performClick();
        lock = started(editor, LockPatternActivity.class);
        // A pattern other than the kept one is refused with the allow-twice message.
        Patterns.draw(grid(lock), 0, 1, 2, 5);
        assertEquals(app.getString(R.string.alp_pattern_allow_twice), info(lock));
        // Drawing the kept pattern again changes the message to the one that asks for an unlock
        // pattern.
        Patterns.draw(grid(lock), 0, 4, 8, 5);
        assertEquals(app.getString(R.string.alp_msg_draw_an_unlock_pattern), info(lock));
    }

    private static String item(MainActivity main, int position) {
        return (String) ((ListView) main.findViewById(R.id.mylist)).getAdapter().getItem(position);
    }

    /** Lets the main thread and the WI threads run until the condition gives a value. */
    private static <T> T await(Callable<T> condition) throws Exception {
        // Gives up after 300 rounds of idling, polling and 100 ms sleep, so about 30 seconds plus
        // idle time. Each round idles the main looper so that work posted from other threads runs
        // before the condition is polled.
        for (int i = 0; i < 300; i++) {
            idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Opens and closes its own adapter and scans every row. It returns the named column of the
     * last row with this id, or null when no row has it.
     */
    private String column(int id, String name) {
        ServerListAdapter table = new ServerListAdapter(app);
        table.openDatabase();
        Cursor rows = table.getAllServers();
        String value = null;
        while (rows.moveToNext()) {
            if (rows.getInt(rows.getColumnIndex("_id")) == id) {
                value = rows.getString(rows.getColumnIndex(name));
            }
        }
        rows.close();
        table.close();
        return value;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void release(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idles after the touch so the click's effects, such as a started activity, are recorded
        // before the caller checks them.
        idle();
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the next recorded start from this activity's queue, so each start can be consumed
        // only once and starts must be read in order.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void handBack(Activity from, Activity finished) {
        // Idling first lets the finish requested by a click or save take effect before it is
        // asserted.
        idle();
        assertTrue(finished.isFinishing());
        // The result code and data come from the finished screen's shadow, and the intent it was
        // started with identifies the request.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Idles again so that the opener's result handling runs before the caller continues.
        idle();
    }

    private static EditServerListActivity fill(Activity from, String name, String url) {
        EditServerListActivity editor = started(from, EditServerListActivity.class);
        // A null name or url leaves that field as the editor filled it, for example from a row
        // being edited or copied.
        if (name != null) {
            ((EditText) editor.findViewById(R.id.EditServerList_TitleValue)).setText(name);
        }
        if (url != null) {
            ((EditText) editor.findViewById(R.id.EditServerList_UrlValue)).setText(url);
        }
        return editor;
    }

    /** The save button of the editor's action bar, then "continue" in its confirmation. */
    private static void save(EditServerListActivity editor) {
        release(editor.findViewById(R.id.user_edit_menu_save));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void add(ServerListActivity list, String name, String url) {
        list.findViewById(R.id.add_user_button).performClick();
        EditServerListActivity editor = fill(list, name, url);
        save(editor);
        handBack(list, editor);
    }

    private static void edit(ServerListActivity list, int row, String name, String url) {
        rowButton(list, row, R.id.btnEdit);
        EditServerListActivity editor = fill(list, name, url);
        save(editor);
        handBack(list, editor);
    }

    private static void copy(ServerListActivity list, int row) {
        rowButton(list, row, R.id.btnCopy);
        EditServerListActivity editor = fill(list, null, null);
        save(editor);
        handBack(list, editor);
    }

    /** Opens a row's actions with its arrow, then presses one of them. */
    private static void rowButton(ServerListActivity list, int row, int button) {
        ListView view = (ListView) list.findViewById(R.id.serverlistView);
        // The arrow's holder takes the row position as its id.
        ((View) view.getAdapter().getView(row, null, view).findViewById(R.id.list_right_arraw).getParent()).performClick();
        // The action button is looked up on a row view that the adapter builds after the arrow
        // click.
        view.getAdapter().getView(row, null, view).findViewById(button).performClick();
        idle();
    }

    private static List<String> rows(ServerListActivity list) {
        ListView view = (ListView) list.findViewById(R.id.serverlistView);
        List<String> rows = new ArrayList<>();
        // Goes over the adapter, not the visible children, so every row is counted; each entry is
        // name, space, address.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.user_list_text1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.user_list_text2)).getText());
        }
        return rows;
    }

    private static LockPatternView grid(LockPatternActivity lock) {
        return (LockPatternView) lock.findViewById(R.id.alp_lpa_lockPattern);
    }

    private static String info(LockPatternActivity lock) {
        return ((TextView) lock.findViewById(R.id.alp_lpa_text_info)).getText().toString();
    }
}
