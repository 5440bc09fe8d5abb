package com.huawei.ahdp.permission;

import android.content.Context;

import java.util.ArrayList;

/**
 * Receives the result of Permissions.check.
 */
public abstract class PermissionHandler {
    public abstract void onGranted();

    /**
     * Gets the permissions still missing; does nothing unless overridden.
     */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }

    /**
     * Permissions the user refused for good; returning false lets onDenied follow.
     */
    public boolean onBlocked(Context context, ArrayList<String> blockedList) {
        return false;
    }
}
