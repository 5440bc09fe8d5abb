/*
 * Asks the system once for the permissions named in its intent. When the answer comes, it checks
 * each of them again itself and splits the ungranted ones into denied and blocked. Both lists go
 * back through the intent's ResultReceiver with result code 0, and then the screen closes.
 */
package com.huawei.ahdp.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;

/**
 * Transparent screen Permissions.check starts to ask the system for the missing permissions; it
 * hands the still missing ones, and those refused for good, back to the caller's receiver.
 */
public class PermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has saved state and does not ask again; the system's pending answer
        // still arrives in onRequestPermissionsResult.
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        ArrayList<String> blocked = new ArrayList<>();
        // Uses the current grant state of the intent's list, not grantResults.
        for (String permission : getIntent().getStringArrayExtra("permissions")) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
                // A denied permission for which the system gives no rationale is counted as
                // refused for good.
                if (!shouldShowRequestPermissionRationale(permission)) {
                    blocked.add(permission);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("denied", denied);
        answer.putStringArrayList("blocked", blocked);
        ((ResultReceiver) getIntent().getParcelableExtra("answer")).send(0, answer);
        // The screen closes as soon as it has answered.
        finish();
    }
}
