package com.huawei.ahdp.impl.wi.cs;

import android.app.Activity;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.R;
import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.VmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.engine.EngineSession;
import stubs.engine.ShadowLibHDP;

import static com.huawei.ahdp.impl.wi.cs.Sessions.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: connect to a desktop or app. The logon answer's URL goes through VmServiceUtil and VmService
 * to the V1 engine; the session screen shows the desktop at the screen's size; leaving it ends the
 * session; a logon answer without a ticket fails with the connect error the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {
    private static EngineSession openAndCheck(Sessions s) {
        assertEquals(3, s.state);
        VmActivity screen = s.open().get();
        EngineSession engine = ShadowLibHDP.last();
        waitFor(() -> screen.getResolution().width() > 0);
        HdpNatives.DisplaySettings ds = DisplayUtil.getRealResolutionInfo(screen, DisplayUtil.getScreenWith(screen),
                DisplayUtil.getScreenHeight(screen), 0);
        assertTrue(engine.started);
        assertEquals(ds.getWidth(), engine.width);
        assertEquals(ds.getHeight(), engine.height);
        assertEquals(engine.width, screen.getResolution().width());

        // disconnecting goes back to the list
        screen.exitVm(false);
        waitFor(() -> engine.stopped && s.state == 8);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return engine;
    }

    @Test
    public void desktopAndAppConnectAtTheScreenSizeAndAMissingTicketFails() {
        AppServices.memCache();
        EngineSession desktop = openAndCheck(Sessions.launch(Sessions.desktopUrl("TICKET-1")));
        assertEquals("TICKET-1", desktop.params.get("loginTicket"));

        EngineSession app = openAndCheck(Sessions.launch(Sessions.appUrl("alice")));
        assertEquals("alice", app.params.get("userName"));
        assertTrue(SessionType.isSessionTypeApp());

        Sessions refused = Sessions.launch(Sessions.desktopUrl(""));
        assertEquals(11, refused.state);
        assertEquals(6016, refused.code);
        assertFalse(ShadowLibHDP.last().started);
        assertEquals("The session ticket is invalid. Log in again.",
                RuntimeEnvironment.getApplication().getString(HandleErrorCode.getHDPErrorCodeString(refused.code)));
        assertEquals(R.string.Connect_ErrorCode_6016, HandleErrorCode.getHDPErrorCodeString(refused.code));
    }
}
