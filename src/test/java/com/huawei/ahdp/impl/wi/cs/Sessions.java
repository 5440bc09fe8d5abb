package com.huawei.ahdp.impl.wi.cs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmActivity;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.wi.cs.AppLogonRsp;
import com.huawei.ahdp.wi.cs.VmLogonRsp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connects a desktop or app the way the desktop list does: the logon answer's hwcloud:// URL goes
 * through VmServiceUtil to VmService (in this process, bound under both of its actions), and the
 * session screen opens with the parameters once the VM is connected.
 */
public final class Sessions implements VmServiceUtil.VmServiceUtilListener {
    public volatile int state = -1;
    public volatile int code;
    public volatile HwCloudParam param;
    public final VmServiceUtil util;

    private Sessions() {
        Application app = RuntimeEnvironment.getApplication();
        VmService service = Robolectric.setupService(VmService.class);
        for (String action : new String[]{IVmService.class.getName(), VmService.class.getName()}) {
            Intent intent = new Intent(app, VmService.class).setAction(action);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, VmService.class), service.onBind(intent));
        }
        util = new VmServiceUtil(app);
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
        return Robolectric.buildActivity(VmActivity.class, intent).setup();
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
