package com.huawei.ahdp.impl.utils;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.wi.UserLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens the login form for the stand-in server, as the portal opens it, and logs in. */
final class Login {
    private Login() {
    }

    static UserLoginActivity form(WiStandIn wi) {
        // Sets up the test device before the form activity is built.
        TestDevice.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class)
                .putExtra("serverurl", wi.url())
                .putExtra("servername", "stand-in")
                .putExtra("username", "alice")
                .putExtra("ignorecert", 1);
        return Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
    }

    static void submit(UserLoginActivity form, String password) {
        ((EditText) form.findViewById(R.id.edit_passwd)).setText(password);
        form.findViewById(R.id.user_login).performClick();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Deadline of 20 seconds from now by wall clock.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs pending main-looper work, then sleeps 20 ms for background threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks the condition once more, so a deadline hit just after it became true still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
