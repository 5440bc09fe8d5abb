package com.huawei.ahdp.impl.wi.cs;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.session.SessionActivity;
import com.huawei.ahdp.impl.wi.WiFlow;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmActivity;
import com.huawei.ahdp.wi.cs.AppLogonRsp;
import com.huawei.ahdp.wi.cs.VmLogonRsp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sessions from the start: the desktop list the user reaches from the launcher opens a desktop or
 * app on the session screen, and leaving it returns to the list. Also connects a URL the way the
 * desktop list does (launch, open): the logon answer's hwcloud:// URL goes through VmServiceUtil to
 * VmService (in this process, bound under both of its actions), and the session screen opens with
 * the parameters once the VM is connected.
 */
public final class Sessions implements VmServiceUtil.VmServiceUtilListener {
    public volatile int state = -1;
    public volatile int code;
    public volatile HwCloudParam param;
    public final VmServiceUtil util;

    private Sessions() {
        TestDevice.setUp();
        util = new VmServiceUtil(RuntimeEnvironment.getApplication());
        util.init(this);
        waitFor(() -> util.vmService != null);
    }

    @Override
    public void onVmParamReady(HwCloudParam param) {
    }

    @Override
    public void onVmStateChanged(HwCloudParam cloudParam, int result, int errorCode, int errorDetail) {
        param = cloudParam;
        code = errorCode;
        state = result;
    }

    /** Launches the session URL and waits for the VM to connect (3) or fail (11). */
    public static Sessions launch(String url) {
        Sessions s = new Sessions();
        s.util.connection.launchVm("https://127.0.0.1", url, "00:11:22:33:44:55", false, null, null, null);
        waitFor(() -> s.state == 3 || s.state == 11);
        return s;
    }

    /** The session screen, started with the extras LocalWIActivity gives it. */
    public ActivityController<VmActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VmActivity.class);
        Bundle extras = new Bundle();
        extras.putString("serverurl", "https://127.0.0.1");
        intent.putExtras(extras);
        intent.putExtra("cloud_login_mode", 1001);
        intent.putExtra("extra_hw_cloud_param", param);
        return TestDevice.started(Robolectric.buildActivity(VmActivity.class, intent)).setup();
    }

    public static String desktopUrl(String ticket) {
        VmLogonRsp rsp = new VmLogonRsp();
        rsp.setLinkType("direct");
        rsp.setAddress("127.0.0.1:8443");
        rsp.setLoginTicket(ticket);
        rsp.setClientAuth("0");
        rsp.setAddressTicket("AT-1");
        return "hwcloud://localhost/" + rsp.toCmd("farm-1");
    }

    /** As loadAppSession builds it: the answer's command, the farm id and the user's SID. */
    public static String appUrl(String user) {
        AppLogonRsp rsp = new AppLogonRsp();
        rsp.setLinkType("direct");
        rsp.setAddress("127.0.0.1:8443");
        rsp.setLoginTicket("APP-TICKET");
        rsp.setClientAuth("0");
        rsp.setSessionType("2");
        rsp.setUserName(user);
        return "hwcloud://localhost/" + rsp.toCmd() + "farm-1&userSid=S-1";
    }

    /**
     * A desktop session from the start: the user "bob" logs in from the launcher and opens the
     * stand-in's desktop "Office".
     */
    public static SessionActivity desktopFromStart(WiStandIn wi) {
        wi.addUser("bob", "pw");
        wi.addDesktop("bob", "vm-1", "Office");
        return openDesktop(WiFlow.login(wi, "bob", "pw"), "Office");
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
        shadowOf(list).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        TestDevice.close(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        VmServiceUtil util = ReflectionHelpers.getField(list, "vmServiceUtil");
        IBinder restarted = TestDevice.vmProcessKilled(util.deathRecipient)
                .onBind(new Intent().setAction(IVmService.class.getName()));
        waitFor(() -> util.vmService != null && util.vmService.asBinder() == restarted);
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
