package com.huawei.ahdp.impl.wi.cs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.wi.ChangeUserPwdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.wi.WiStandIn;

import static com.huawei.ahdp.impl.wi.WiFlow.desktopNames;
import static com.huawei.ahdp.impl.wi.WiFlow.login;
import static com.huawei.ahdp.impl.wi.WiFlow.myApp;
import static com.huawei.ahdp.impl.wi.WiFlow.next;
import static com.huawei.ahdp.impl.wi.WiFlow.press;
import static com.huawei.ahdp.impl.wi.WiFlow.shown;
import static com.huawei.ahdp.impl.wi.WiFlow.tab;
import static com.huawei.ahdp.impl.wi.WiFlow.tap;
import static com.huawei.ahdp.impl.wi.WiFlow.tile;
import static com.huawei.ahdp.impl.wi.WiFlow.touch;
import static com.huawei.ahdp.impl.wi.WiFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The desktop and app lists after login: desktops with their state, apps by group, favourites, restart. */
@RunWith(RobolectricTestRunner.class)
public class DesktopListJobTest {
    private WiStandIn wi;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        // 600000 ms is ten minutes, far longer than any wait in these tests, so a restarted
        // desktop is still unregistered when its tile is checked.
        wi.setRebootMillis(600000);
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        wi.stop();
    }

    /**
     * A square ARGB PNG, size pixels on each side. The icon wait below checks for this width, so
     * it can only pass once the row shows the bytes the server sent.
     */
    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The grouped all-apps list the apps page shows. */
    private static ExpandableListView appList(LocalWIActivity screen) {
        return (ExpandableListView) shown(screen, R.id.expandablelist).get(0);
    }

    /** Group name, then "app name" for each app in it, as the rows show them. */
    private static List<String> rows(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View group = adapter.getGroupView(g, true, null, list);
            rows.add(((TextView) group.findViewById(R.id.group_text)).getText().toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, list);
                // The two-space indent keeps app rows apart from group names in the expected
                // lists.
                rows.add("  " + ((TextView) child.findViewById(R.id.appName)).getText());
            }
        }
        return rows;
    }

    private static View appRow(ExpandableListView list, int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /**
     * The star on an app row, or the delete mark on an item of my apps (the adapters give it the
     * app's position as its id).
     */
    private static View mark(View row) {
        ViewGroup parts = (ViewGroup) row;
        // This relies on the mark being the row's last child. If a view is added after it in the
        // layout, this returns the wrong view.
        return parts.getChildAt(parts.getChildCount() - 1);
    }

    private static List<String> myApps(LocalWIActivity screen) {
        List<String> names = new ArrayList<>();
        for (View v : shown(screen, R.id.myappInfo)) {
            names.add(((TextView) v).getText().toString());
        }
        return names;
    }

    private static int look(View tile) {
        // The drawable resource the tile's background came from; the tests compare it with
        // R.drawable ids.
        return shadowOf(tile.getBackground()).getCreatedFromResId();
    }

    /** Taps the tile's restart icon and then the given choice in the dialog it opens. */
    private static void restartMenu(View tile, int choice) {
        tile.findViewById(R.id.desktop_restart).performClick();
        // This reads the newest dialog, so it must come right after the click and before anything
        // else opens a dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(choice).performClick();
    }

    @Test
    public void desktopsAndAppsOfTheUser() {
        wi.addUser("bob", "pw");
        wi.addDesktop("bob", "vm-1", "Office");
        wi.addDesktop("bob", "vm-2", "Lab");
        wi.addApp("bob", "a1", "Notepad", "Tools").icon = png(12);
        wi.addApp("bob", "a2", "记事本", "Tools").icon = png(12);
        wi.addApp("bob", "a3", "Mail", "Office").icon = png(12);
        LocalWIActivity screen = login(wi, "bob", "pw");

        // the bar: the user's name and the exit icon; its menu changes the password
        assertEquals("bob", ((TextView) screen.findViewById(R.id.user_menu_text)).getText().toString());
        assertTrue(screen.findViewById(R.id.user_menu_exit).isShown());
        ArrayList<View> menu = new ArrayList<>();
        // The settings icon carries its label only as a content description, so the search must
        // include that flag to find it.
        screen.getWindow().getDecorView().findViewsWithText(menu, screen.getString(R.string.hdp_commons_settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Item 0 of the popup is the password change; the next line expects that screen.
        menu.get(0).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        next(screen, ChangeUserPwdActivity.class);
        // the exit icon asks before it returns to the launcher
        touch(screen.findViewById(R.id.user_menu_exit));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.confirm_exit_localwi),
                ((TextView) ask.findViewById(R.id.message)).getText().toString());
        // Nothing starts before the user confirms; the launcher starts only after button1.
        assertNull(shadowOf(screen).getNextStartedActivity());
        ask.findViewById(R.id.button1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the desktops, running
        assertEquals(new HashSet<>(Arrays.asList("Office", "Lab")), desktopNames(screen));
        assertEquals(R.drawable.corners_bg, look(tile(screen, "Office")));

        // apps by group, with the icons the server sent
        tab(screen, 2);
        ExpandableListView apps = appList(screen);
        // Icons arrive after the list is first shown, so the test waits until row 0,0 draws the
        // 12-pixel image from png(12).
        waitUntil("icons", () -> ((BitmapDrawable) ((ImageView) appRow(apps, 0, 0).findViewById(R.id.appIcon))
                .getDrawable()).getBitmap().getWidth() == 12);
        assertEquals(Arrays.asList("Tools", "  Notepad", "  记事本", "Office", "  Mail"), rows(apps));

        // search by name and by pinyin
        EditText search = (EditText) shown(screen, R.id.serchEdit).get(0);
        // "shiben" matches only the pinyin of the second and third characters of 记事本. A match
        // inside the pinyin is enough; it need not be at the start. "MAIL" below shows the match
        // ignores case.
        search.setText("shiben");
        assertEquals(Arrays.asList("Tools", "  记事本"), rows(apps));
        search.setText("MAIL");
        assertEquals(Arrays.asList("Office", "  Mail"), rows(apps));
        // The search is cleared so row 0,0 is Notepad again for the star taps that follow.
        search.setText("");

        // a star marks a favourite: it moves into my apps, and out again
        touch(mark(appRow(apps, 0, 0)));
        waitUntil("favourite", () -> wi.favourites("bob").contains("a1") && myApps(screen).contains("Notepad"));
        touch(mark(appRow(apps, 0, 0)));
        waitUntil("unmarked", () -> wi.favourites("bob").isEmpty() && myApps(screen).isEmpty());
        tab(screen, 1);
        // With my apps empty, the page shows the add button instead.
        assertEquals(View.VISIBLE, shown(screen, R.id.add_my_app_button).get(0).getVisibility());

        // a long press in my apps shows the delete marks, which stay when the finger lifts; a tap
        // on the mark takes the app out of my apps and the server's favourites
        touch(mark(appRow(apps, 0, 0)));
        waitUntil("favourite again", () -> myApps(screen).contains("Notepad"));
        TextView name = (TextView) shown(screen, R.id.myappInfo).get(0);
        // This guards against a name row clipped below one line of text.
        assertTrue("the whole name shows", name.getHeight() >= name.getLineHeight());
        // The press is held 100 ms past the long-press timeout so it counts as a long press.
        press(myApp(screen, "Notepad"), ViewConfiguration.getLongPressTimeout() + 100);
        View deleteMark = mark(myApp(screen, "Notepad"));
        assertEquals(View.VISIBLE, deleteMark.getVisibility());
        tap(deleteMark);
        waitUntil("removed", () -> wi.favourites("bob").isEmpty() && myApps(screen).isEmpty());

        // restart the first desktop; swipe to the second and force it off
        tab(screen, 0);
        restartMenu(tile(screen, "Office"), R.id.restart);
        waitUntil("restart", () -> WiStandIn.STATE_UNREGISTER.equals(wi.desktopState("vm-1")));
        assertEquals(R.drawable.computer_unusable, look(tile(screen, "Office")));
        ((ViewPager) shown(screen, R.id.viewpager).get(0)).setCurrentItem(1, false);
        // Lab sits on the pager's second page. Passing false to setCurrentItem switches pages
        // without animation, so the tile is reachable at once.
        restartMenu(tile(screen, "Lab"), R.id.force_shutdown);
        waitUntil("force stop", () -> WiStandIn.STATE_UNREGISTER.equals(wi.desktopState("vm-2")));
        assertEquals(R.drawable.computer_unusable, look(tile(screen, "Lab")));
        // Exactly one stopVm: the force shutdown sends it, and the plain restart of Office does
        // not.
        assertEquals(1, wi.requestCount("/services/api/desktop/stopVm"));

        // opening a desktop asks the server for its login ticket (the session takes it from there)
        tile(screen, "Lab").findViewById(R.id.desktop_connect).performClick();
        waitUntil("the ticket", () -> wi.lastTicket("vm-2") != null);
    }

    /** A server that names its cloud mode lists desktops that give no platform kind. */
    @Test
    public void cloudServerListsDesktopsWithoutPlatformKind() {
        wi.setServerInfo("cloudMode", "public");
        wi.addUser("dan", "pw");
        wi.addDesktop("dan", "vm-1", "Office");
        assertEquals(new HashSet<>(Arrays.asList("Office")), desktopNames(login(wi, "dan", "pw")));
    }

    @Test
    public void userWithoutDesktops() {
        wi.addUser("carol", "pw");
        wi.addApp("carol", "a1", "Notepad", "Tools");
        LocalWIActivity screen = login(wi, "carol", "pw");
        // With no desktops the screen has two tabs, one fewer than the three used in the job test.
        assertEquals(2, ((TabHost) screen.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        assertTrue(desktopNames(screen).isEmpty());
        // Empty my-apps page: its add button is the sign the empty view is up.
        waitUntil("empty view", () -> !shown(screen, R.id.add_my_app_button).isEmpty());
    }

    /** A tap on an app the search found opens that app. */
    @Test
    public void searchedAppOpens() {
        wi.addUser("bob", "pw");
        wi.addApp("bob", "a1", "Notepad", "Tools");
        wi.addApp("bob", "a3", "Mail", "Office");
        LocalWIActivity screen = login(wi, "bob", "pw");
        tab(screen, 2);
        ExpandableListView apps = appList(screen);
        ((EditText) shown(screen, R.id.serchEdit).get(0)).setText("MAIL");
        assertEquals(Arrays.asList("Office", "  Mail"), rows(apps));
        // This clicks the first row of the filtered list (Mail, id a3). The child's packed
        // position must be turned into a flat position first.
        apps.performItemClick(null, apps.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        waitUntil("the ticket", () -> wi.lastTicket("a3") != null);
    }
}
