package com.huawei.ahdp.impl.utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.huawei.ahdp.R;
import com.huawei.android.app.admin.DeviceControlManager;
import com.huawei.android.app.admin.DeviceNetworkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The APN a server entry names is switched to through the device-management APIs and back. */
@RunWith(RobolectricTestRunner.class)
public class ApnSwitchTest {
    private Activity activity;
    private ComponentName admin;
    private final DeviceNetworkManager network = new DeviceNetworkManager();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        admin = new ComponentName(activity, HDPDeviceReceiver.class);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
    }

    @Test
    public void switchAndRestoreOnManagedDevice() throws Exception {
        managedDevice();
        String internet = addApn("Internet", "net", "default,supl");
        String corp = addApn("Corp", "corp.vpdn", "default");
        network.setPreferApn(admin, internet);

        ApnManager apn = new ApnManager(activity);
        assertEquals(Arrays.asList(internet + "-Internet-net", corp + "-Corp-corp.vpdn"), apn.getApnList());

        apn.switchApn(corp + "-Corp-corp.vpdn");
        assertEquals(corp, network.getPreferApn(admin));
        assertTrue(DeviceControlManager.isMobiledataOn());

        apn.restoreDefaultApn();
        assertEquals(internet, network.getPreferApn(admin));
        assertEquals(activity.getString(R.string.restore_default_net), ShadowToast.getTextOfLatestToast());
        assertTrue(ApnManager.isDefaultApn);
    }

    @Test
    public void otherDevicesKeepTheirApn() throws Exception {
        String internet = addApn("Internet", "net", "default");
        String corp = addApn("Corp", "corp.vpdn", "default");
        network.setPreferApn(admin, internet);

        ApnManager apn = new ApnManager(activity);
        assertNull(apn.getApnList());
        apn.switchApn(corp + "-Corp-corp.vpdn");
        assertEquals(internet, network.getPreferApn(admin));

        managedDevice();
        ((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(admin);
        apn = new ApnManager(activity);
        assertNull(apn.getApnList());
        apn.switchApn(corp + "-Corp-corp.vpdn");
        assertEquals(internet, network.getPreferApn(admin));
    }

    /** The vendor's device: its maker, its certificate in the package, the app an active admin. */
    private void managedDevice() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        File apk = File.createTempFile("client", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/HUAWEI.CER"));
            zip.closeEntry();
        }
        activity.getApplicationInfo().sourceDir = apk.getPath();
        shadowOf((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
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
