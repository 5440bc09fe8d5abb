package com.huawei.ahdp.impl.wi.cs;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.session.SessionActivity;
import com.huawei.ahdp.impl.wi.WiFlow;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmActivity;
import com.huawei.ahdp.wi.cs.VmLogonRsp;

import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sessions from the start: the desktop list the user reaches from the launcher opens a desktop or
 * app on the session screen, and leaving it returns to the list.
 */
public final class Sessions {
    private Sessions() {
    }

    /** The hwcloud:// URL of a desktop's logon answer, as the desktop list builds it. */
    public static String desktopUrl(String ticket) {
        VmLogonRsp rsp = new VmLogonRsp();
        rsp.setLinkType("direct");
        rsp.setAddress("127.0.0.1:8443");
        rsp.setLoginTicket(ticket);
        rsp.setClientAuth("0");
        rsp.setAddressTicket("AT-1");
        return "hwcloud://localhost/" + rsp.toCmd("farm-1");
    }

    /**
     * A desktop session from the start: the user "bob" logs in from the launcher, and the list
     * opens his only desktop "Office" by itself (one desktop and no apps).
     */
    public static SessionActivity desktopFromStart(WiStandIn wi) {
        wi.addUser("bob", "pw");
        wi.addDesktop("bob", "vm-1", "Office");
        return shown(WiFlow.next(WiFlow.login(wi, "bob", "pw"), SessionActivity.class));
    }

    /**
     * Taps the connect button of the desktop with this name on the desktop list and returns the
     * session screen the list starts, once the engine shows the desktop on it.
     */
    public static SessionActivity openDesktop(LocalWIActivity list, String name) {
        WiFlow.tile(list, name).findViewById(R.id.desktop_connect).performClick();
        return shown(WiFlow.next(list, SessionActivity.class));
    }

    /** Taps the app with this name on the list's my-apps page and returns the session screen it starts. */
    public static SessionActivity openApp(LocalWIActivity list, String name) {
        WiFlow.tap(WiFlow.myApp(list, name));
        return shown(WiFlow.next(list, SessionActivity.class));
    }

    private static SessionActivity shown(SessionActivity screen) {
        // A width above zero means the engine has shown the desktop on the screen.
        waitFor(() -> screen.getResolution().width() > 0);
        return screen;
    }

    /**
     * The user leaves the session: the screen ends, the list it returns to gets its result and ends
     * the session, which kills the session process; the list binds the service anew.
     */
    public static void leave(LocalWIActivity list, VmActivity screen) {
        screen.exitVm(false);
        assertTrue(screen.isFinishing());
        // The list only learns the session ended through this result, so it must get the result
        // before the screen closes.
        shadowOf(list).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        TestDevice.close(screen);
        // Advances the main looper's clock 100 ms so work the list posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        // Read by field name; renaming vmServiceUtil in the list breaks this helper.
        VmServiceUtil util = ReflectionHelpers.getField(list, "vmServiceUtil");
        // Reports the session process dead to the list's death recipient, then binds the service
        // again as a fresh process would.
        IBinder restarted = TestDevice.vmProcessKilled(util.deathRecipient)
                .onBind(new Intent().setAction(IVmService.class.getName()));
        // Done only when the list holds the binder from this new bind, not the old one.
        waitFor(() -> util.vmService != null && util.vmService.asBinder() == restarted);
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // 5000 ms deadline from the current time.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Past the deadline the test fails instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 10 ms pause lets background threads make progress between looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait without failing, even if the condition is still
                // false.
                return;
            }
        }
    }
}
