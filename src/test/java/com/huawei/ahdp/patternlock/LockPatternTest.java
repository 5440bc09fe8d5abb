/*
 * Drives LockPatternActivity in three modes (0 to create, 1 to change, 2 to clear) by drawing on
 * its 3×3 grid with Patterns.draw, where dot n is row n/3 and column n%3. setUp stores the pattern
 * key in the launcher's preferences and initialises KmcEncrypter before any activity starts. start
 * passes the mode, the encrypted server password, a remember flag (1 only when a saved pattern is
 * given) and that pattern. Results are read from the finishing activity's result intent, under a
 * bundle key that names the operation.
 */
package com.huawei.ahdp.patternlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.wi.PasswordUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of the unlock pattern screen: a pattern needs four dots and the same drawing twice,
 * is kept only in encrypted form, and an existing pattern must be drawn (or the server password
 * typed) before it can be changed or cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPatternTest {
    /**
     * Application context, used for preferences, string lookups and intents.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppServices.memCache();
        // The pattern key the launcher keeps (MainActivity makes it on its first start).
        app.getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE).edit()
                .putString("ID_KIMI_STRING", "0123456789abcdef").commit();
        // Must run before start, which encrypts the password through KmcEncrypter.
        KmcEncrypter.initEncrypter(app.getFilesDir().getAbsolutePath());
    }

    /**
     * The savedPattern argument also decides the remember flag: null gives 0, anything else gives
     * 1.
     */
    private LockPatternActivity start(int mode, String savedPattern) {
        Intent intent = new Intent(app, LockPatternActivity.class)
                .putExtra("PatternMode", mode)
                .putExtra("OUTPUT_ID_USER_PASSWORD", KmcEncrypter.encrypt("s3cret"))
                .putExtra("OUTPUT_ID_USER_REMEBER_PATTERN", savedPattern == null ? 0 : 1)
                .putExtra("OUTPUT_ID_USER_PATTERN", savedPattern);
        // setup() brings the activity to resumed with its views laid out, so the grid has a width
        // and height for Patterns.draw to divide into cells.
        return Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
    }

    private static String info(LockPatternActivity a) {
        return ((TextView) a.findViewById(R.id.alp_lpa_text_info)).getText().toString();
    }

    private static LockPatternView grid(LockPatternActivity a) {
        return (LockPatternView) a.findViewById(R.id.alp_lpa_lockPattern);
    }

    /**
     * Checks that the activity is finishing with RESULT_OK before returning the bundle stored
     * under the key.
     */
    private static Bundle result(LockPatternActivity a, String key) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getBundleExtra(key);
    }

    @Test
    public void createNeedsFourDotsAndTheSameDrawingTwice() {
        LockPatternActivity a = start(0, null);

        // Three dots along the top row are too few: the info text asks for four and the grid shows
        // the Wrong mode.
        Patterns.draw(grid(a), 0, 1, 2);
        assertEquals(app.getString(R.string.alp_msg_connect_4dots), info(a));
        assertEquals(PatternStatus.Wrong, grid(a).getDisplayMode());

        // Dots 0,1,2,5 are accepted as a first drawing; 0,1,2,4 differs at the last dot, so the
        // confirmation fails and the activity stays open.
        Patterns.draw(grid(a), 0, 1, 2, 5);
        assertEquals(app.getString(R.string.alp_msg_redraw_pattern_to_confirm), info(a));
        Patterns.draw(grid(a), 0, 1, 2, 4);
        assertEquals(app.getString(R.string.alp_msg_redraw_pattern_error), info(a));
        assertFalse(a.isFinishing());

        // The diagonal 0,4,8 followed by 5, drawn twice the same way, finishes the activity.
        Patterns.draw(grid(a), 0, 4, 8, 5);
        Patterns.draw(grid(a), 0, 4, 8, 5);
        Bundle created = result(a, "PATTERN_BACK_BUNDLE_CREATE");
        assertEquals(1, created.getInt("OUTPUT_ID_USER_REMEBER_PATTERN"));
        String saved = created.getString("OUTPUT_ID_USER_PATTERN");
        // The stored form starts with one extra character before the AES text; without that
        // character it decrypts to the dot string "0485", which never appears in plain form.
        assertFalse(saved.contains("0485"));
        assertEquals("0485", PasswordUtil.decryptAes(saved.substring(1), "0123456789abcdef"));
    }

    @Test
    public void changingAPatternAsksForTheOldOneThenThePassword() {
        // Pattern 0,4,8,5 encrypted with the key that setUp stores.
        String saved = PasswordUtil.encryptAes("0485", "0123456789abcdef");

        // Clearing: the right drawing clears at once.
        LockPatternActivity clear = start(2, saved);
        // In clear mode the right drawing finishes at once with remember set to 0 and no pattern.
        Patterns.draw(grid(clear), 0, 4, 8, 5);
        Bundle cleared = result(clear, "PATTERN_BACK_BUNDLE_CLEAR");
        assertEquals(0, cleared.getInt("OUTPUT_ID_USER_REMEBER_PATTERN"));
        assertNull(cleared.getString("OUTPUT_ID_USER_PATTERN"));

        // Changing: wrong drawings count down, the third asks for the password.
        LockPatternActivity modify = start(1, saved);
        // Each wrong drawing lowers the tries left, from twice to once, and the third opens the
        // password dialog.
        Patterns.draw(grid(modify), 0, 1, 2, 5);
        assertEquals(app.getString(R.string.alp_pattern_allow_twice), info(modify));
        Patterns.draw(grid(modify), 0, 1, 2, 5);
        assertEquals(app.getString(R.string.alp_pattern_allow_once), info(modify));
        Patterns.draw(grid(modify), 0, 1, 2, 5);
        assertTrue(modify.passwordDialog.isShowing());

        EditText password = (EditText) modify.passwordDialog.findViewById(R.id.password);
        // A wrong password only raises a toast and keeps the dialog open; "s3cret" matches the
        // password start passed in the intent.
        password.setText("wrong");
        release(modify.passwordDialog.findViewById(R.id.confirm));
        assertEquals(app.getString(R.string.alp_msg_wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(modify.passwordDialog.isShowing());

        password.setText("s3cret");
        release(modify.passwordDialog.findViewById(R.id.confirm));
        assertFalse(modify.passwordDialog.isShowing());
        assertEquals(app.getString(R.string.alp_msg_draw_an_unlock_pattern), info(modify));

        // After the password is accepted, a new pattern drawn twice finishes as a create.
        Patterns.draw(grid(modify), 6, 7, 8, 5);
        Patterns.draw(grid(modify), 6, 7, 8, 5);
        assertNotNull(result(modify, "PATTERN_BACK_BUNDLE_CREATE"));
    }

    /**
     * Sends a full press at (1,1) through dispatchTouchEvent, so the view receives both the down
     * and the up events.
     */
    private static void release(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
