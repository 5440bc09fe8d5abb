package com.huawei.ahdp.impl.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.android.app.admin.DeviceControlManager;
import com.huawei.android.app.admin.DeviceNetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The APN a server entry names is switched to at login and back by the portal. */
@RunWith(RobolectricTestRunner.class)
public class ApnSwitchTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, HDPDeviceReceiver.class);
    private final DeviceNetworkManager network = new DeviceNetworkManager();
    private WiStandIn wi;
    private String internet;
    private String corp;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        wi.addUser("alice", "secret");
        wi.addDesktop("alice", "vm-1", "Office");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        for (String old : network.queryApn(admin, new HashMap<String, String>())) {
            network.deleteApn(admin, old);
        }
        internet = addApn("Internet", "net", "default,supl");
        corp = addApn("Corp", "corp.vpdn", "default");
        network.setPreferApn(admin, internet);
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        wi.stop();
    }

    @Test
    public void switchedAtLoginAndRestoredByThePortal() throws Exception {
        managedDevice();
        wi.setClientAcType("bs");
        Intent portal = logIn(WIActivity.class);
        assertEquals(corp, network.getPreferApn(admin));
        assertTrue(DeviceControlManager.isMobiledataOn());

        // what the portal page calls when the user leaves it
        Robolectric.buildActivity(WIActivity.class, portal).setup().get().restoreApnSetting();
        assertEquals(internet, network.getPreferApn(admin));
        assertEquals(app.getString(R.string.restore_default_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherDevicesLogInOnTheirOwnApn() throws Exception {
        logIn(LocalWIActivity.class);
        assertEquals(internet, network.getPreferApn(admin));
    }

    /** Logs in with the Corp APN chosen for the server and waits for the screen after the login. */
    private Intent logIn(Class<?> next) throws Exception {
        UserLoginActivity form = Login.form(wi, corp + "-Corp-corp.vpdn");
        Login.submit(form, "secret");
        Login.waitFor(() -> {
            Intent started = shadowOf(form).peekNextStartedActivity();
            return started != null && next.getName().equals(started.getComponent().getClassName());
        });
        return shadowOf(form).getNextStartedActivity();
    }

    /** The vendor's device: its maker, its certificate in the package, the app an active admin. */
    private void managedDevice() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        File apk = File.createTempFile("client", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/HUAWEI.CER"));
            zip.closeEntry();
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
    }

    private String addApn(String name, String apn, String type) {
        Map<String, String> info = new HashMap<>();
        info.put("name", name);
        info.put("apn", apn);
        info.put("type", type);
        info.put("mcc", "460");
        info.put("mnc", "01");
        return network.addApn(admin, info);
    }
}
