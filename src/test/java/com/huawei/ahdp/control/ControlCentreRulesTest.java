/*
 * host attaches a fragment to a bare FragmentActivity inside a container with a fixed id, commits
 * it synchronously and drains the main looper, so the fragment's views can be used as soon as it
 * returns. The first test clicks each control-centre switch twice to check the stored setting
 * flips and returns. It then picks resolutions and checks what DisplayUtil asks for on a 2340 x
 * 1080 device and on a 2560 x 1600 device. The second test drives HwFab with synthetic taps
 * through its open, folded and menu-type-0 states. The third re-creates the drawer's view, checks
 * its buttons and readouts, and checks its size in landscape and portrait.
 */
package com.huawei.ahdp.control;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNatives;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the control centre and the float menu: what each switch stores, the resolution the
 * session then asks for, the float menu's open and closed states and the drawer's buttons and size.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlCentreRulesTest {
    /**
     * Id given to the container that host places fragments into; the float-menu test looks the
     * container up by this id again.
     */
    private static final int CONTAINER = 0x7f0fff01;

    private static FragmentActivity host(Fragment fragment) {
        AppServices.memCache();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        activity.setContentView(container);
        // commitNow attaches the fragment at once, so getView is not null when host returns.
        activity.getSupportFragmentManager().beginTransaction().replace(CONTAINER, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Advances the main looper's clock by the given time, running any delayed tasks that fall due,
     * such as animation steps.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void switchesStoreTheSettingsTheSessionReads() {
        ControllerFragment fragment = new ControllerFragment();
        FragmentActivity a = host(fragment);
        View root = fragment.getView();
        Map<Integer, HDPSettings.Sym> switches = new LinkedHashMap<>();
        switches.put(R.id.item_view_internet_delay, HDPSettings.Sym.USER_SETTING_SHOW_DELAY);
        switches.put(R.id.item_view_fps, HDPSettings.Sym.USER_SETTING_FPS_VIEW);
        switches.put(R.id.item_background_run, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN);
        switches.put(R.id.item_lock_landscape, HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE);
        switches.put(R.id.item_turn_off_screen, HDPSettings.Sym.USER_SETTING_AUTOLOCK);
        switches.put(R.id.item_server_gesture, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE);
        // The LinkedHashMap keeps the insertion order, so the switches are toggled in the order
        // they are listed.
        for (Map.Entry<Integer, HDPSettings.Sym> s : switches.entrySet()) {
            ItemView item = root.findViewById(s.getKey());
            int before = HDPSettings.get(a, s.getValue());
            // A stored value of 1 means the switch shows as selected.
            assertEquals(before == 1, item.isItemSelected());
            item.performClick();
            // The setting's name is the assertion message, so a failure names the switch that
            // stored the wrong value.
            assertEquals(s.getValue().name(), before == 1 ? 0 : 1, HDPSettings.get(a, s.getValue()));
            // The second click puts the stored value back, so the setting is left as it was found.
            item.performClick();
            assertEquals(before == 1 ? 1 : 0, HDPSettings.get(a, s.getValue()));
        }

        // one resolution is chosen at a time; its second line is shown and the session asks for it
        ItemView fullHd = root.findViewById(R.id.item_view_screen_ratio2);
        ItemView hd = root.findViewById(R.id.item_view_screen_ratio3);
        ItemView fit = root.findViewById(R.id.item_view_screen_ratio1);
        TextView shown = ((ExpandableView) root.findViewById(R.id.ex_expandableView)).getRightText();
        fullHd.performClick();
        assertEquals("1920 x 1080", shown.getText().toString());
        assertEquals(HDPSettings.ScreenResolutionConfigs.FIX_VALUE_1080,
                HDPSettings.get(a, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE));
        // On a 2340 x 1080 device, the 1080 setting keeps the device's own size.
        assertResolution(a, 2340, 1080);
        hd.performClick();
        assertTrue(hd.isItemSelected());
        assertFalse(fullHd.isItemSelected() || fit.isItemSelected());
        // The 720 setting keeps the device's ratio: 2340 x 720 / 1080 = 1560, giving 1560 x 720.
        assertResolution(a, 1560, 720);
        fit.performClick();
        assertResolution(a, 2340, 1080);
        // With fit chosen last, a 2560 x 1600 device is asked for at its own size.
        HdpNatives.DisplaySettings tablet = DisplayUtil.getRealResolutionInfo(a, 2560, 1600, 0);
        assertEquals(2560, tablet.getWidth());
        assertEquals(1600, tablet.getHeight());
    }

    private static void assertResolution(FragmentActivity a, int width, int height) {
        // Always asks for a 2340 x 1080 device with 0 as the last argument, so only the stored
        // resolution setting varies between calls.
        HdpNatives.DisplaySettings ds = DisplayUtil.getRealResolutionInfo(a, 2340, 1080, 0);
        assertEquals(width, ds.getWidth());
        assertEquals(height, ds.getHeight());
    }

    /**
     * Sends ACTION_DOWN and then ACTION_UP 40 ms later at the same point, which makes a tap, then
     * idles 400 ms so the menu's delayed work and animations finish.
     */
    private static void tap(View v, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    @Test
    public void floatMenuOpensFoldsAndReportsItsEntries() {
        FragmentActivity a = host(new Fragment());
        // Built in code with no attribute set.
        HwFab fab = new HwFab(a, null);
        ((ViewGroup) a.findViewById(CONTAINER)).addView(fab, new FrameLayout.LayoutParams(60, 60));
        List<Integer> clicks = new ArrayList<>();
        fab.setMenuIcons(new ArrayList<>(Arrays.asList(R.drawable.circle_cursor, R.drawable.circle_keyboard,
                R.drawable.circle_more)));
        // The listener receives either HwFab.CODE_FLOATING_BTN_CLICK for the button itself or the
        // index of a tapped menu entry.
        fab.setMenuListener(clicks::add);
        idle(100);

        tap(fab, 30, 30);
        // A tap on the closed button reports the button code and opens the menu.
        assertEquals(Arrays.asList(HwFab.CODE_FLOATING_BTN_CLICK), clicks);
        assertTrue(fab.menuOpen);
        // unfolding an open menu changes nothing; an entry reports its index
        fab.unfoldMenu();
        idle(400);
        assertTrue(fab.menuOpen);
        // Draws the fab once into a 60 px wide bitmap at its open height before a menu entry is
        // tapped.
        fab.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(60, fab.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        int margin = 10;
        // The open height minus a 10 px margin at the top and bottom is split into three equal
        // slots. For example, a height of 200 gives slots of 60 and a tap at y = 10 + 120 + 30 =
        // 160, the middle of the third slot.
        int slot = (fab.getHeight() - 2 * margin) / 3;
        tap(fab, 30, margin + 2 * slot + slot / 2f);
        // Index 2 is the third icon set above.
        assertEquals(Arrays.asList(HwFab.CODE_FLOATING_BTN_CLICK, 2), clicks);

        fab.foldMenu();
        idle(400);
        assertFalse(fab.menuOpen);
        // Folding a menu that is already folded leaves it closed.
        fab.foldMenu();
        idle(400);
        assertFalse(fab.menuOpen);
        fab.unfoldMenu();
        idle(400);
        assertTrue(fab.menuOpen);
        fab.foldMenu();
        idle(400);

        // menu type 0 keeps the menu closed: a tap is only reported
        fab.setMenuType(0);
        tap(fab, 30, 30);
        assertFalse(fab.menuOpen);
        // Three reports in all: the first button tap, entry 2 and this last button tap.
        assertEquals(3, clicks.size());
    }

    @Test
    public void drawerButtonsReadoutsAndSize() {
        HwBottomFragment drawer = new HwBottomFragment();
        FragmentActivity a = host(drawer);
        List<Integer> actions = new ArrayList<>();
        drawer.setControlCenterListener(actions::add);
        // re-created view: the listener set later reaches the drawer
        a.getSupportFragmentManager().beginTransaction().detach(drawer).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(drawer).commitNow();
        View root = drawer.getView();
        root.findViewById(R.id.iv_settings).performClick();
        root.findViewById(R.id.tv_disconnect).performClick();
        // The settings button reports 1 and disconnect reports 0, in the order they were clicked.
        assertEquals(Arrays.asList(1, 0), actions);

        // Robolectric's TabHost stand-in does not select the first tab by itself
        ((FragmentTabHost) root.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        idle(100);
        drawer.showFps(30);
        drawer.showInternetDelay(42);
        assertEquals("30", ((TextView) root.findViewById(R.id.item_view_fps)).getText().toString());
        // The frame rate is shown as a bare number and the delay with an "ms" suffix.
        assertEquals("42ms", ((TextView) root.findViewById(R.id.item_view_internet_delay)).getText().toString());

        // a phone's drawer is a side panel in landscape and a bottom panel in portrait
        ViewGroup.LayoutParams size = root.findViewById(R.id.drawer_root_layout).getLayoutParams();
        RuntimeEnvironment.setQualifiers("land");
        drawer.updateLayoutSize();
        // In landscape the drawer is 320 dp wide and fills the height.
        assertEquals(DisplayUtil.dip2px(a, 320), size.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, size.height);
        RuntimeEnvironment.setQualifiers("port");
        drawer.updateLayoutSize();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, size.width);
        // In portrait it fills the width and is 420 dp tall.
        assertEquals(DisplayUtil.dip2px(a, 420), size.height);
    }
}
