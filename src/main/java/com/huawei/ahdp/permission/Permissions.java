/*
 * Finds which of the requested permissions are not yet granted and reports at once when none are
 * missing. Otherwise it starts PermissionsActivity with the missing names and a ResultReceiver.
 * That activity sends back two lists, those still denied and those refused for good, and the
 * receiver turns them into onGranted, onBlocked or onDenied on the handler. The two classes share
 * the intent keys "permissions" and "answer" and the bundle keys "denied" and "blocked", so these
 * must match.
 */
package com.huawei.ahdp.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks runtime permissions, asks the system for the missing ones (PermissionsActivity) and
 * reports the user's answer to a PermissionHandler on the main thread.
 */
public class Permissions {
    /**
     * Read and write access to external storage, asked for together for file work.
     */
    public static final String[] FILE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A single permission, with no options.
     */
    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        check(context, new String[]{permission}, rationale, null, handler);
    }

    public static void check(Context context, String[] permissions, String rationale, Object options,
            PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // When all are granted, the handler is called directly on the caller's thread and no
        // screen starts.
        if (denied.isEmpty()) {
            handler.onGranted();
            return;
        }
        // The context may be the application's, so the asking screen starts in a task of its own.
        ResultReceiver answer = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle result) {
                // Runs on the main looper's handler, so in this path the PermissionHandler is
                // called on the main thread.
                ArrayList<String> stillDenied = result.getStringArrayList("denied");
                ArrayList<String> blocked = result.getStringArrayList("blocked");
                // When onBlocked returns true for the refused-for-good list, onDenied is skipped;
                // when the blocked list is empty, onDenied is called directly.
                if (stillDenied.isEmpty()) {
                    handler.onGranted();
                } else if (blocked.isEmpty() || !handler.onBlocked(context, blocked)) {
                    handler.onDenied(context, stillDenied);
                }
            }
        };
        // Only the missing permissions are passed, so the activity asks for just those.
        context.startActivity(new Intent(context, PermissionsActivity.class)
                .putExtra("permissions", denied.toArray(new String[0])).putExtra("answer", answer)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
