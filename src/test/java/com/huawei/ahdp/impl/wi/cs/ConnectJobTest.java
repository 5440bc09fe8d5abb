package com.huawei.ahdp.impl.wi.cs;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.session.SessionActivity;
import com.huawei.ahdp.impl.wi.WiFlow;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.service.SessionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.EngineSession;
import stubs.engine.ShadowLibHDP;
import stubs.wi.WiStandIn;

import static com.huawei.ahdp.impl.wi.cs.Sessions.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: connect to a desktop or app. From the desktop list the user reaches from the launcher, the
 * logon answer's URL goes through VmServiceUtil and VmService to the V1 engine; the session screen
 * shows the desktop at the screen's size; leaving it ends the session and returns to the list; a
 * logon answer without a ticket shows the connect error and stays on the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {
    private WiStandIn wi;
    private WiStandIn.Desktop lab;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        wi.addUser("bob", "pw");
        // An empty state makes the list leave this desktop out, which moves the later ones onto
        // other pages.
        wi.addDesktop("bob", "vm-0", "Provisioning").state = "";
        wi.addDesktop("bob", "vm-1", "Office");
        // Kept so the test can later stop this desktop from issuing tickets.
        lab = wi.addDesktop("bob", "vm-2", "Lab");
        wi.addApp("bob", "a1", "Notepad", "Tools");
        // As a favourite, the app appears on the my-apps page that openApp uses.
        wi.addFavourite("bob", "a1");
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        wi.stop();
    }

    /** The engine connected and shows the desktop at the screen's size. */
    private static EngineSession atScreenSize(SessionActivity screen) {
        EngineSession engine = ShadowLibHDP.last();
        HdpNatives.DisplaySettings ds = DisplayUtil.getRealResolutionInfo(screen, DisplayUtil.getScreenWith(screen),
                DisplayUtil.getScreenHeight(screen), 0);
        // The engine must be both connected and started before sizes are compared.
        assertTrue(engine.connected && engine.started);
        assertEquals(ds.getWidth(), engine.width);
        assertEquals(ds.getHeight(), engine.height);
        // The session screen reports the same width the engine was given.
        assertEquals(engine.width, screen.getResolution().width());
        return engine;
    }

    /** Leaving the session ends it and returns to the list. */
    private static void leave(LocalWIActivity list, SessionActivity screen, EngineSession engine) {
        Sessions.leave(list, screen);
        assertTrue(engine.stopped);
        assertFalse(list.isFinishing());
    }

    @Test
    public void desktopAndAppConnectAtTheScreenSizeAndAMissingTicketFails() {
        // the server lists a desktop without a state first: the list leaves it out, and connect on
        // the second page opens the desktop shown there
        LocalWIActivity list = WiFlow.login(wi, "bob", "pw");
        ((ViewPager) WiFlow.shown(list, R.id.viewpager).get(0)).setCurrentItem(1, false);
        SessionActivity screen = Sessions.openDesktop(list, "Lab");
        EngineSession desktop = atScreenSize(screen);
        assertEquals(wi.lastTicket("vm-2"), desktop.params.get("loginTicket"));
        // The session type is set on each connect, so it is checked after each one.
        assertFalse(SessionType.isSessionTypeApp());
        leave(list, screen, desktop);

        screen = Sessions.openApp(list, "Notepad");
        EngineSession app = atScreenSize(screen);
        assertEquals(wi.lastTicket("a1"), app.params.get("loginTicket"));
        assertEquals("bob", app.params.get("userName"));
        assertTrue(SessionType.isSessionTypeApp());
        leave(list, screen, app);

        // no ticket: the engine refuses it (6016) and the list says why
        lab.issuesTicket = false;
        // The app connect left the my-apps tab showing, so the desktops tab is brought back first.
        WiFlow.tab(list, 0);
        WiFlow.tile(list, "Lab").findViewById(R.id.desktop_connect).performClick();
        // The wait is for a dialog with a message view, since other dialogs may show before the
        // error.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.contains("6016") && message.contains(list.getString(R.string.Connect_ErrorCode_6016)));
        // No session screen was started; the list stays.
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
