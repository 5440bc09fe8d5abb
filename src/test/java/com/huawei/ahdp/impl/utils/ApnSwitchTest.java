package com.huawei.ahdp.impl.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.impl.wi.WiFlow;
import com.huawei.ahdp.impl.wi.bs.CustomWebView;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.android.app.admin.DeviceControlManager;
import com.huawei.android.app.admin.DeviceNetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    /**
     * The app's device admin component; every DeviceNetworkManager call here passes it.
     */
    private final ComponentName admin = new ComponentName(app, HDPDeviceReceiver.class);
    private final DeviceNetworkManager network = new DeviceNetworkManager();
    private WiStandIn wi;
    /**
     * Id of the Internet APN, which is preferred before login and expected again after a restore.
     */
    private String internet;
    /**
     * Id of the Corp APN that the server entry names.
     */
    private String corp;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        wi.addUser("alice", "secret");
        wi.addDesktop("alice", "vm-1", "Office");
        // "46001" is MCC 460 plus MNC 01, the same pair addApn gives both APNs.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        // Deletes every APN an empty-filter query returns, so only the two added below exist.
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
        WIActivity portal = logIn();
        // On the managed device, login has switched the preferred APN to Corp.
        assertEquals(corp, network.getPreferApn(admin));
        assertTrue(DeviceControlManager.isMobiledataOn());

        // what the portal page calls when the user leaves it
        portal.restoreApnSetting();
        assertEquals(internet, network.getPreferApn(admin));
        // Restoring also shows the restore toast.
        assertEquals(app.getString(R.string.restore_default_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherDevicesLogInOnTheirOwnApn() throws Exception {
        // Without managedDevice no switch happens, so the preferred APN is still Internet.
        logIn();
        assertEquals(internet, network.getPreferApn(admin));
    }

    /**
     * The portal of the user's (old) server saves the Corp APN for the server, then logs in at that
     * server; returns the portal the login opens.
     */
    private WIActivity logIn() throws Exception {
        WiFlow.launcher();
        // The saved server's id is used to tie the portal's server list and login call to this
        // entry.
        int id = WiFlow.saveServer(wi, "alice", null);
        WIActivity portal = WiFlow.oldServerPortal(WiFlow.launcher(), wi);
        // The portal page talks to the app through this object, registered under the name
        // "mobileclient".
        Object bridge = shadowOf((CustomWebView) portal.findViewById(R.id.web_view)).getJavascriptInterface("mobileclient");
        // The apn field is the APN id, name and apn joined by '-', for example "<corp
        // id>-Corp-corp.vpdn".
        WiFlow.js(bridge, "setServerList", "{\"serversList\":[{\"serverId\":" + id + ",\"serverName\":\"stand-in\","
                + "\"serverUrl\":\"" + wi.url() + "\",\"userName\":\"alice\",\"password\":\"\",\"ignoreCert\":1,"
                + "\"apn\":\"" + corp + "-Corp-corp.vpdn\"}]}");
        // The login call passes the server id as a string, while the server list above passes it
        // as a number.
        WiFlow.js(bridge, "startLoginWi", "{\"serverId\":\"" + id + "\"}");
        UserLoginActivity form = WiFlow.next(portal, UserLoginActivity.class);
        Login.submit(form, "secret");
        return WiFlow.next(form, WIActivity.class);
    }

    /** The vendor's device: its maker, its certificate in the package, the app an active admin. */
    private void managedDevice() throws Exception {
        // The maker, an APK holding a certificate entry under that maker's name, and an active
        // admin together make up the managed device this test needs.
        ShadowBuild.setManufacturer("HUAWEI");
        File apk = File.createTempFile("client", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/HUAWEI.CER"));
            zip.closeEntry();
        }
        // Points the app's source path at the temporary APK, so whatever reads the package sees
        // the certificate entry.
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
        // Returns the id of the new APN, the value later compared with the preferred APN.
        return network.addApn(admin, info);
    }
}
