/*
 * Checks the desktop and app lists that LocalWIActivity shows after a login to a WiStandIn server,
 * which is started fresh for each test with the user "bob". Each test first registers apps or
 * desktops on the server, then logs in through WiFlow.login and reads what the screen shows. The
 * rows helper flattens the expandable list into group names ending in ":" followed by their app
 * names, and tab switches the tab host. The user must exist before login, so setUp adds it first,
 * and tearDown resets the test device before it stops the server.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.wi.cs.WIInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.wi.WiStandIn;

import static com.huawei.ahdp.impl.wi.WiFlow.login;
import static com.huawei.ahdp.impl.wi.WiFlow.shown;
import static com.huawei.ahdp.impl.wi.WiFlow.touch;
import static com.huawei.ahdp.impl.wi.WiFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The rules behind the desktop and app lists: grouping, filtering, favourites, desktop state. */
@RunWith(RobolectricTestRunner.class)
public class DesktopListRulesTest {
    /**
     * The server each test fills in; a new one is started for every test, so apps, desktops and
     * favourites never carry over.
     */
    private WiStandIn wi;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        wi.addUser("bob", "pw");
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        wi.stop();
    }

    /**
     * Asks the adapter for every group and child view directly, so rows are read whether or not a
     * group is expanded on screen, e.g. ["Default:", "Calc"].
     */
    private static List<String> rows(LocalWIActivity screen) {
        // The first shown expandable list is taken as the one on the current tab.
        ExpandableListView list = (ExpandableListView) shown(screen, R.id.expandablelist).get(0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // The ":" suffix marks group headers so they cannot be mistaken for app names in the
            // flat list.
            rows.add(((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.group_text)).getText()
                    + ":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                rows.add(((TextView) row.findViewById(R.id.appName)).getText().toString());
            }
        }
        return rows;
    }

    private static void tab(LocalWIActivity screen, int index) {
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        waitUntil("tab " + index, () -> true);
    }

    @Test
    public void appsAreGroupedAndFiltered() {
        // Calc has no category, so it falls under the default group; Mail and Chat share app group
        // ag-1 while Docs is in ag-2, so "Office" appears as two groups.
        wi.addApp("bob", "a1", "Calc", null);
        wi.addApp("bob", "a2", "Mail", "Office").appGroupId = "ag-1";
        wi.addApp("bob", "a3", "Docs", "Office").appGroupId = "ag-2";
        wi.addApp("bob", "a4", "Chat", "Office").appGroupId = "ag-1";
        wi.addDesktop("bob", "vm-1", "Office PC");
        LocalWIActivity screen = login(wi, "bob", "pw");
        tab(screen, 2);

        // apps without a category first, under the default group; a category is split by app group
        assertEquals(Arrays.asList("Default:", "Calc", "Office:", "Mail", "Chat", "Office:", "Docs"), rows(screen));

        // a category's name finds all its apps; an app's name finds the app alone
        EditText search = (EditText) shown(screen, R.id.serchEdit).get(0);
        // "offi" matches the category case-insensitively and keeps both Office groups whole; "ca"
        // matches only the app Calc, so only its group is left.
        search.setText("offi");
        assertEquals(Arrays.asList("Office:", "Mail", "Chat", "Office:", "Docs"), rows(screen));
        search.setText("ca");
        assertEquals(Arrays.asList("Default:", "Calc"), rows(screen));
    }

    @Test
    public void favouriteGoesThroughAnExpiredSession() {
        wi.addApp("bob", "a1", "Notepad", "Tools");
        LocalWIActivity screen = login(wi, "bob", "pw");
        tab(screen, 1);
        ExpandableListView list = (ExpandableListView) shown(screen, R.id.expandablelist).get(0);
        // Group 0, child 0 is Notepad's row; its last child view is touched as the favourite
        // control.
        ViewGroup row = (ViewGroup) list.getExpandableListAdapter().getChildView(0, 0, false, null, list);

        // the session has expired on the server: the client logs in again and repeats the request
        wi.expireTokens();
        touch(row.getChildAt(row.getChildCount() - 1));
        // Waits on the server's record of favourites, not on the screen.
        waitUntil("favourite", () -> wi.favourites("bob").contains("a1"));
        List<String> mine = new ArrayList<>();
        // The my-apps entries appear only after the favourite is saved; exactly one, Notepad, is
        // expected.
        waitUntil("my apps", () -> !shown(screen, R.id.myappInfo).isEmpty());
        for (View v : shown(screen, R.id.myappInfo)) {
            mine.add(((TextView) v).getText().toString());
        }
        assertEquals(Arrays.asList("Notepad"), mine);
    }

    @Test
    public void sessionRenewalWithoutAnAnswerFails() {
        // The URL is read before the server stops, so the repeated login goes to an address that
        // no longer answers.
        String url = wi.url();
        wi.stop();
        // no answer to the repeated login: the renewal fails, and the caller closes the list
        assertFalse(WIInterface.reGetToken(url, "bob", "pw".toCharArray(), RuntimeEnvironment.getApplication(), 1));
    }

    @Test
    public void desktopStateAndRestartChoices() {
        // Single keeps the defaults; Partial gets platformKind "1" and the unregistered state;
        // Pool is a vmGroup whose desktops the user may not operate.
        wi.addDesktop("bob", "vm-1", "Single");
        WiStandIn.Desktop partial = wi.addDesktop("bob", "vm-2", "Partial");
        partial.platformKind = "1";
        partial.state = WiStandIn.STATE_UNREGISTER;
        WiStandIn.Desktop pool = wi.addDesktop("bob", "vm-3", "Pool");
        pool.type = "vmGroup";
        pool.groupVmOpFlag = "false";
        LocalWIActivity screen = login(wi, "bob", "pw");
        ((ViewPager) shown(screen, R.id.viewpager).get(0)).setCurrentItem(1, false);
        waitUntil("all pages", () -> shown(screen, R.id.desktop_layout_r).size() == 3);

        for (View tile : shown(screen, R.id.desktop_layout_r)) {
            String name = ((TextView) tile.findViewById(R.id.desktop_text)).getText().toString();
            // The resource id the tile background was inflated from tells the normal look from the
            // unusable one.
            int look = shadowOf(tile.getBackground()).getCreatedFromResId();
            View restart = tile.findViewById(R.id.desktop_restart);
            if (name.equals("Pool")) {
                // a pool whose desktops the user may not operate: no restart
                assertEquals(View.INVISIBLE, restart.getVisibility());
                continue;
            }
            // not registered: the unusable look
            assertEquals(name, name.equals("Partial") ? R.drawable.computer_unusable : R.drawable.corners_bg, look);
            // Restart opens an AlertDialog; the latest one is the dialog for this tile.
            restart.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // a desktop on a partly managed platform: a plain restart only
            int force = name.equals("Partial") ? View.INVISIBLE : View.VISIBLE;
            // Single shows both force options; Partial hides both.
            assertEquals(name, force, dialog.findViewById(R.id.force_restart).getVisibility());
            assertEquals(name, force, dialog.findViewById(R.id.force_shutdown).getVisibility());
            // The dialog is closed so that dialogs do not pile up across the tiles.
            dialog.dismiss();
        }
    }
}
