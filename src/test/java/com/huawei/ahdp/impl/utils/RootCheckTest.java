/*
 * Sets the build tags to test-keys so the device looks rooted, then launches the launcher and
 * answers its root prompt. Declining must finish the activity and store 2 under ID_ROOT in
 * MainActivityShared, after which a second launch shows no prompt. Going on stores 1 and keeps the
 * launcher open, and a release-keys build gets no prompt. rootPrompt returns the prompt only while
 * it is showing with the root message, and rootAnswer reads the stored answer.
 */
package com.huawei.ahdp.impl.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a device that looks rooted the launcher asks once whether to go on. */
@RunWith(RobolectricTestRunner.class)
public class RootCheckTest {
    @Before
    public void setUp() {
        AppServices.memCache();
        TestDevice.androidId();
        // Every test starts on a test-keys build; releaseBuildIsNotAsked overrides this.
        ShadowBuild.setTags("test-keys");
    }

    @Test
    public void decliningClosesTheAppAndIsNotAskedAgain() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        rootPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        // A refusal is stored as 2.
        assertEquals(2, rootAnswer());

        // Clears the recorded dialogs so the check below sees only what the second launch shows.
        ShadowAlertDialog.reset();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(rootPrompt());
        assertFalse(second.isFinishing());
    }

    @Test
    public void goingOnIsRemembered() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        rootPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isFinishing());
        // Going on is stored as 1.
        assertEquals(1, rootAnswer());
    }

    @Test
    public void releaseBuildIsNotAsked() {
        ShadowBuild.setTags("release-keys");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(rootPrompt());
        assertFalse(main.isFinishing());
    }

    /** The root prompt if one is showing. */
    private static AlertDialog rootPrompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = RuntimeEnvironment.getApplication().getString(R.string.root_message);
        // Matching the message keeps any other dialog, or one already dismissed, from counting as
        // the root prompt.
        return dialog != null && dialog.isShowing() && message.contentEquals(shadowOf(dialog).getMessage())
                ? dialog : null;
    }

    private static int rootAnswer() {
        // 0 means no answer has been stored yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE)
                .getInt("ID_ROOT", 0);
    }
}
