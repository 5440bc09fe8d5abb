/*
 * Stand-in for the vendor device-management SDK's com.huawei.android.app.admin.DeviceNetworkManager
 * (on the device, not in any registry), with the members impl/utils/ApnManager calls: the device's
 * APN table (each APN a map of fields such as name, apn, mcc, mnc, type) and its preferred APN.
 * APNs come in through addApn and go with deleteApn, as a device admin gives and takes them.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceNetworkManager {
    private static final Map<String, Map<String, String>> apns = new LinkedHashMap<>();
    private static int nextId = 1;
    private static String preferApn;

    public DeviceNetworkManager() {
    }

    /** Adds an APN and returns its id. */
    public String addApn(ComponentName admin, Map<String, String> apnInfo) {
        checkAdmin(admin);
        synchronized (DeviceNetworkManager.class) {
            String id = String.valueOf(nextId++);
            apns.put(id, new HashMap<>(apnInfo));
            return id;
        }
    }

    /** Removes an APN; the preferred one falls back to none. */
    public void deleteApn(ComponentName admin, String apnId) {
        checkAdmin(admin);
        synchronized (DeviceNetworkManager.class) {
            apns.remove(apnId);
            if (apnId.equals(preferApn)) {
                preferApn = null;
            }
        }
    }

    /** The ids of the APNs whose fields equal every entry of the filter (for example mcc and mnc). */
    public List<String> queryApn(ComponentName admin, Map<String, String> filter) {
        checkAdmin(admin);
        List<String> ids = new ArrayList<>();
        synchronized (DeviceNetworkManager.class) {
            for (Map.Entry<String, Map<String, String>> apn : apns.entrySet()) {
                boolean match = true;
                for (Map.Entry<String, String> field : filter.entrySet()) {
                    if (!String.valueOf(field.getValue()).equals(apn.getValue().get(field.getKey()))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    ids.add(apn.getKey());
                }
            }
        }
        return ids;
    }

    /** The fields of an APN; an unknown id gives an empty map. */
    public Map<String, String> getApnInfo(ComponentName admin, String apnId) {
        checkAdmin(admin);
        synchronized (DeviceNetworkManager.class) {
            Map<String, String> apn = apns.get(apnId);
            return apn == null ? new HashMap<String, String>() : new HashMap<>(apn);
        }
    }

    /** Makes the APN with this id the one mobile data uses. */
    public void setPreferApn(ComponentName admin, String apnId) {
        checkAdmin(admin);
        synchronized (DeviceNetworkManager.class) {
            if (!apns.containsKey(apnId)) {
                throw new IllegalArgumentException("no APN with id " + apnId);
            }
            preferApn = apnId;
        }
    }

    /** The id of the APN mobile data uses, or null. */
    public String getPreferApn(ComponentName admin) {
        checkAdmin(admin);
        synchronized (DeviceNetworkManager.class) {
            return preferApn;
        }
    }

    private static void checkAdmin(ComponentName admin) {
        if (admin == null) {
            throw new IllegalArgumentException("admin is null");
        }
    }
}
