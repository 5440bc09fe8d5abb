package com.huawei.ahdp.session;

import android.content.res.Configuration;
import android.view.View;

import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.ahdp.control.HwFab;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.ShadowHdpNatives;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class V2SessionTest {
    private WiStandIn wi;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        // The desktops added in each test belong to this user, so the desk tab can list them.
        wi.addUser(V2Session.USER, V2Session.PASSWORD);
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the next test starts without this session
        // or this WI.
        V2Session.close();
        wi.stop();
    }

    @Test
    public void controlCentreAppsAndDisconnect() {
        WiStandIn.Desktop office = wi.addDesktop(V2Session.USER, "vm-1", "Office");
        office.sessionType = 2;
        office.agentVersion = "1.8.10001";
        // A second desktop of the same user. The desk tab then has two rows, and the reboot hits
        // one that is not the open session.
        wi.addDesktop(V2Session.USER, "vm-2", "Lab");
        VmWindow w = V2Session.open(wi, office);
        assertNotNull(w.getSurfaceView());
        assertEquals(View.VISIBLE, w.getFloatingButton().getVisibility());
        HwFab fab = w.getFloatingButton();
        // an app session's menu: home, running apps, cursor, keyboard, control centre
        // the keyboard entry opens the soft keyboard; on it (the height the keyboard provider
        // reports) the key bar shows whole (44 dp), just under the shortened session area
        V2Session.tapFloatMenu(fab, 3);
        // Reports a keyboard 200 high in portrait. The key bar must then sit just above it.
        w.onKeyboardHeightChanged(200, Configuration.ORIENTATION_PORTRAIT);
        V2Session.idle(100);
        SessionExtendKeyBar bar = w.getExtendKeyBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // This is 44 dp in pixels, rounded: at density 1.5 it is 66 px, and at 2.75 it is 121.
        assertEquals(Math.round(44 * w.getResources().getDisplayMetrics().density), bar.getHeight());
        // The bar starts where the shortened content area ends. The 0.5 tolerance absorbs the
        // float position.
        assertEquals(w.getContentLayout().getHeight(), bar.getY(), 0.5f);
        // The bar's bottom must not pass its parent's, or part of the keys is cut off.
        assertTrue(bar.getY() + bar.getHeight() <= ((View) bar.getParent()).getHeight());
        w.hideKeyboard();

        // Menu entries count from 0 in the order listed above, so 4 is the control centre and 3
        // the keyboard.
        V2Session.tapFloatMenu(fab, 4);
        View centre = w.findViewById(R.id.control_center_layout);
        assertEquals(View.VISIBLE, centre.getVisibility());

        // a switch of the control centre changes the setting the window reads when it closes
        boolean fpsShown = w.getFpsView().isShowFps();
        // Robolectric's TabHost stand-in neither selects the first tab nor has tab buttons: the
        // tab host is switched directly
        FragmentTabHost tabs = centre.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(0);
        // The tab's views may not exist straight after switching, so the test waits for them.
        V2Session.waitFor(() -> centre.findViewById(R.id.item_view_fps) != null);
        // the frame rate and delay the engine reports are shown
        TextView fps = centre.findViewById(R.id.item_view_fps);
        TextView delay = centre.findViewById(R.id.item_view_internet_delay);
        // The delay reads as the engine's last value plus "ms": for example, 12 becomes "12ms".
        V2Session.waitFor(() -> "30".contentEquals(fps.getText())
                && (ShadowHdpNatives.lastDelay + "ms").contentEquals(delay.getText()));
        centre.findViewById(R.id.item_view_fps).performClick();
        // The setting stores 1 for shown and 0 for hidden, and one click flips it.
        assertEquals(fpsShown ? 0 : 1, HDPSettings.get(w, HDPSettings.Sym.USER_SETTING_FPS_VIEW));

        // the desk tab lists the user's desktops from the WI and restarts one
        tabs.setCurrentTab(1);
        V2Session.waitFor(() -> centre.findViewById(R.id.rv_my_desk) != null);
        RecyclerView desks = centre.findViewById(R.id.rv_my_desk);
        // Two rows: both desktops of this user, the open one included.
        V2Session.waitFor(() -> desks.getChildCount() == 2);
        View lab = V2Session.row(desks, R.id.tv_desk_name, "Lab");
        lab.findViewById(R.id.iv_reboot).performClick();
        // Rebooting asks first, and button1 of that dialog confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        V2Session.waitFor(() -> WiStandIn.STATE_UNREGISTER.equals(wi.desktopState("vm-2")));
        // Only the chosen desktop changes state. The one in session stays registered.
        assertEquals(WiStandIn.STATE_REGISTERED, wi.desktopState("vm-1"));

        // Closing the centre is when the changed setting reaches the window, as the next check
        // shows.
        centre.performClick();
        assertEquals(View.GONE, centre.getVisibility());
        assertEquals(!fpsShown, w.getFpsView().isShowFps());

        // the running apps the engine reports are listed; choosing one brings it to the front
        ShadowHdpNatives.openApp("Notepad");
        // Two running apps: the session's Office app and the Notepad just opened.
        V2Session.waitFor(() -> SbcAppPresenter.getInstance().runningApps.size() == 2);
        V2Session.tapFloatMenu(fab, 1);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView apps = popup.getContentView().findViewById(R.id.rv_running_apps);
        V2Session.waitFor(() -> apps.getChildCount() == 2);
        // names are cut to five letters
        assertNotNull(V2Session.row(apps, R.id.tv_app_name, "Notep..."));
        V2Session.row(apps, R.id.tv_app_name, "Offic...").performClick();
        V2Session.waitFor(() -> ShadowHdpNatives.activeWindow == 1);

        // disconnect from the control centre closes the window
        popup.dismiss();
        V2Session.tapFloatMenu(fab, 4);
        centre.findViewById(R.id.tv_disconnect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // The window finishes at once. The engine's stop is waited for, since it may come later.
        assertTrue(w.isFinishing());
        V2Session.waitFor(() -> ShadowHdpNatives.last().stopped);
    }
}

