package com.huawei.ahdp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.huawei.ahdp.impl.TestDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher as the manifest declares it: the activity that answers the MAIN / LAUNCHER intent
 * of the app's package, built with that intent.
 */
final class Launcher {
    private Launcher() {
    }

    static ActivityController<? extends Activity> controller() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.setUp();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity returns null when no activity answers the intent, and this line then
        // throws.
        ActivityInfo launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);
        // The activity class must be on the test class path, and asSubclass throws if it is not an
        // Activity.
        return TestDevice.started(Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class),
                intent));
    }
}
