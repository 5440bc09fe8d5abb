/*
 * Lets the app list the mobile APNs of the current SIM, switch the preferred one through the
 * vendor device-management SDK, and later put back an APN of type default. Every public operation
 * first calls checkMdmSupport, which requires Android 8.0 or later, a matching manufacturer and a
 * certificate entry inside the app's own package. The APN operations also need this app's
 * device-admin receiver to be active, and startDeviceManager requests that. Entries returned by
 * getApnList are the strings switchApn expects, and the static isDefaultApn flag records whether a
 * switch is still in effect, so restoreDefaultApn knows whether to act.
 */
package com.huawei.ahdp.impl.utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.Log;
import com.huawei.android.app.admin.DeviceControlManager;
import com.huawei.android.app.admin.DeviceNetworkManager;
import com.huawei.android.util.NoExtAPIException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApnManager {

    /**
     * Request code used when asking the user to activate device admin; the hosting activity
     * receives it in its activity-result callback.
     */
    public static final int REQUEST_ACTIVE_DEVICE_MANAGER = 10000;

    /**
     * Static, so every instance shares it: switchApn sets it false, and restoreDefaultApn sets it
     * true again once a default-type APN is preferred.
     */
    public static boolean isDefaultApn = true;
    private DevicePolicyManager devicePolicyManager = null;//系统设备管理
    private ComponentName adminComponent = null;//DeviceAdminReceiver 组件描述
    private Activity activity = null;

    /**
     * Cached result of the last checkMdmSupport call, read only in log messages.
     */
    private boolean supportMdm = false;

    /**
     * Turns mobile data off and then on so the newly preferred APN is used by a fresh data
     * connection; failures are only logged.
     */
    private void refreshMobileData() {
        Log.i("ApnManager", "Begin refreshMobileData");
        try {
            DeviceControlManager deviceControlManager = new DeviceControlManager();
            deviceControlManager.turnOnMobiledata(adminComponent, false);
            deviceControlManager.turnOnMobiledata(adminComponent, true);
        } catch (SecurityException e) {
            Log.e("ApnManager", "refreshMobileData exception: " + e.getMessage());
        } catch (NoExtAPIException e) {
            Log.e("ApnManager", "5Not support exception: " + e.getMessage());
        }
    }

    public ApnManager(Activity act) {
        this.activity = act;
        devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin component is this app's own receiver and is the identity passed to every
        // device-management call.
        adminComponent = new ComponentName(this.activity,
                HDPDeviceReceiver.class);
    }

    /**
     * Returns null when support, admin activation or the SIM operator is missing, when the query
     * finds nothing, or on an SDK exception; otherwise it returns one string per distinct
     * name-and-APN pair.
     */
    public List<String> getApnList() {
        if (!(checkMdmSupport()) || devicePolicyManager == null || activity == null) {
            Log.w("ApnManager", "Invalid parameter, mIsSupportMDM: " + supportMdm);
            return null;
        }
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            Log.w("ApnManager", "The device manager is not activity!");
            return null;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = telephonyManager.getSimOperator();
            if (simOperator == null || simOperator.length() < 3) {
                return null;
            }
            // The operator code is the three-digit country code followed by the network code, so
            // "12345" splits into mcc "123" and mnc "45".
            String mcc = simOperator.substring(0, 3);
            String mnc = simOperator.substring(3);

            DeviceNetworkManager deviceNetworkManager = new DeviceNetworkManager();
            HashMap map = new HashMap();

            map.put("mcc", mcc);
            map.put("mnc", mnc);
            List<String> apnList =
                deviceNetworkManager.queryApn(adminComponent, map);
            Log.i("ApnManager","After queryApn " + mcc + mnc + ": " + apnList.toString());

            if (apnList.size() < 1) {
                return null;
            }

            List<String> realApnList = new LinkedList<String>();
            List<String> filterList = new LinkedList<String>();
            // APNs sharing the same name and APN value are listed once, keeping the first id
            // found; each entry has the form id-name-apn, which switchApn splits apart again.
            for (String apnId : apnList) {
                Map apnInfo = deviceNetworkManager.getApnInfo(adminComponent, apnId);
                String apn = apnInfo.get("name") + "-" + apnInfo.get("apn");
                if (!filterList.contains(apn)) {
                    realApnList.add(apnId + "-" + apn);
                    filterList.add(apn);
                }
            }
            Log.i("ApnManager", "Apn list:" + realApnList.toString());
            return realApnList;
        } catch (SecurityException e) {
            Log.i("ApnManager", "Set exception: " + e.getMessage());
        } catch (NoExtAPIException e) {
            Log.i("ApnManager", "2Not support exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Opens and scans the installed package on every call, so each public method pays for a full
     * read of the archive's entry list.
     */
    public boolean checkMdmSupport() {
        // 检查是否为HUAWEI厂商
        String manuFacturer = android.os.Build.MANUFACTURER;
        // 只处理8.0及以上
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // This version check returns before supportMdm is updated, so in this case the cached
            // flag keeps its earlier value.
            Log.w("ApnManager", "Current device not support MDM");
            return false;
        }
        if (!"HUAWEI".equals(manuFacturer)) {
            Log.w("ApnManager", "Not support MDM, manuFacturer: " + manuFacturer);
            supportMdm = false;
            return false;
        }

        String sourceDir = activity.getApplicationInfo().sourceDir;
        ZipFile zipFile = null;
        try{
            zipFile = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                String name = enumeration.nextElement().getName();
                // 遇到包含路径遍历的条目时停止查找
                if (name.contains("../")) {
                    // An entry name containing ../ ends the scan, and the method then reports no
                    // support.
                    break;
                }
                // Support is reported only when an entry under this certificate name appears
                // before any such path.
                if (name.startsWith("META-INF/HUAWEI.CER")) {
                    supportMdm = true;
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try{
                    zipFile.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        Log.w("ApnManager", "Not support MDM, not contain HUAWEI.CER");
        supportMdm = false;
        return false;
    }

    public void restoreDefaultApn() {
        Log.i("ApnManager", "Begin restoreDefaultApn");
        // When no switch is in effect there is nothing to undo, so no SDK calls are made.
        if (isDefaultApn) return;
        if (!(checkMdmSupport()) || devicePolicyManager == null || activity == null) {
            Log.w("ApnManager", "Invalid parameter, mIsSupportMDM: " + supportMdm);
            return;
        }
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            Log.w("ApnManager", "The device manager is not activity!");
            return;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = telephonyManager.getSimOperator();
            if (simOperator == null || simOperator.length() < 3) {
                return;
            }
            String mcc = simOperator.substring(0, 3);
            String mnc = simOperator.substring(3);

            DeviceNetworkManager deviceNetworkManager = new DeviceNetworkManager();
            HashMap map = new HashMap();

            map.put("mcc", mcc);
            map.put("mnc", mnc);
            List<String> apnList =
                    deviceNetworkManager.queryApn(adminComponent, map);
            Log.i("ApnManager","After queryApn " + mcc + mnc + ": " + apnList.toString());

            if (apnList.size() < 1) {
                return;
            }

            // The first APN whose type list contains default becomes preferred; if none matches,
            // the flag stays false and nothing changes.
            for (String apnId : apnList) {
                Map apnInfo = deviceNetworkManager.getApnInfo(adminComponent, apnId);
                String type = (String) apnInfo.get("type");
                if (!TextUtils.isEmpty(type) && type.contains("default")) {
                    Log.i("ApnManager", "Restore default apn" +
                            ": apnId: " +  apnId +
                            ", name: " + apnInfo.get("name") +
                            ", apn: " + apnInfo.get("apn") +
                            ", type: " + apnInfo.get("type"));
                    Toast.makeText(activity, activity.getResources().getString(R.string.restore_default_net),
                        Toast.LENGTH_SHORT).show();
                    deviceNetworkManager.setPreferApn(adminComponent, apnId);
                    isDefaultApn = true;
                    return;
                }
            }
        } catch (SecurityException e) {
            Log.e("ApnManager", "Set exception: " + e.getMessage());
        } catch (NoExtAPIException e) {
            Log.e("ApnManager", "2Not support exception: " + e.getMessage());
        }
    }

    /**
     * Returns true only when the activation screen was launched; false covers both an unsupported
     * device and an admin that is already active.
     */
    public boolean startDeviceManager() {
        Log.i("ApnManager", "Start device manager.");
        if (!(checkMdmSupport()) || activity == null) {
            Log.w("ApnManager", "Not support HUAWEI MDM sdk");
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w("ApnManager", "Not support HUAWEI MDM sdk, version: " + Build.VERSION.SDK_INT);
            return false;
        }
        if (devicePolicyManager != null && !devicePolicyManager.isAdminActive(adminComponent)) {
            // 请求激活设备管理器
            Intent mIntent = new Intent(
                    DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            mIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            // Activation finishes asynchronously; the outcome reaches the activity under
            // REQUEST_ACTIVE_DEVICE_MANAGER.
            activity.startActivityForResult(mIntent, REQUEST_ACTIVE_DEVICE_MANAGER);
            Log.d("ApnManager","startDeviceManager finished!");
            return true;
        }
        return false;
    }

    public void switchApn(String apnInfo) {
        Log.i("ApnManager", "Begin switchApn, apnInfo: " + apnInfo);
        if (!(checkMdmSupport()) || devicePolicyManager == null || activity == null) {
            Log.w("ApnManager", "Invalid parameter, mIsSupportMDM: " + supportMdm);
            return;
        }
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            Log.w("ApnManager", "The device manager is not activity!");
            return;
        }
        if (TextUtils.isEmpty(apnInfo)) {
            return;
        }
        try {
            DeviceNetworkManager deviceNetworkManager = new DeviceNetworkManager();
            // Splits an entry from getApnList into at most three parts and uses the first as the
            // APN id; input with fewer than two dashes is ignored.
            String[] ids = apnInfo.split("-", 3);
            if (ids.length != 3) return;
            Log.i("ApnManager", "Before set default apnid: " + ids[0]);
            deviceNetworkManager.setPreferApn(adminComponent, ids[0]);
            // The flag is cleared only after setPreferApn succeeds, so a SecurityException or
            // NoExtAPIException from it leaves the flag unchanged.
            refreshMobileData();
            isDefaultApn = false;
        } catch (SecurityException e) {
            Log.e("ApnManager", "Set exception: " + e.getMessage());
        } catch (NoExtAPIException e) {
            Log.e("ApnManager", "4Not support exception: " + e.getMessage());
        }
    }
}
