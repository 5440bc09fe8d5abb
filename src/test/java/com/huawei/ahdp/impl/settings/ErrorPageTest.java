/*
 * Opens ErrorActivity twice for a failed URL. Retry must set RESULT_OK with the RETRY op type and
 * the same URL. Back must need two presses close together, and a press after a wait of three
 * seconds counts as a first press again.
 */
package com.huawei.ahdp.impl.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The load-failure page hands the choice back, and leaves only on a second back press. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPageTest {
    @Test
    public void retryOrLeave() {
        AppServices.memCache();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra(ErrorActivity.KEY_ERROR_URL, "https://127.0.0.1:1/portal");

        ErrorActivity page = Robolectric.buildActivity(ErrorActivity.class, open).setup().get();
        page.findViewById(R.id.btn_page_retry).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The op type defaults to 0 when the extra is missing, so RETRY is only matched when the
        // page set it.
        assertEquals(ErrorActivity.RETRY, shadowOf(page).getResultIntent().getIntExtra(ErrorActivity.KEY_OP_TYPE, 0));
        assertEquals("https://127.0.0.1:1/portal", shadowOf(page).getResultIntent().getStringExtra(ErrorActivity.KEY_ERROR_URL));

        page = Robolectric.buildActivity(ErrorActivity.class, open).setup().get();
        // The first press only shows the second_exit toast and does not finish.
        page.onBackPressed();
        assertEquals(page.getString(R.string.second_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        // Three seconds on the main looper's clock let the window for a second press pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.onBackPressed();
        // After the wait this press acts as a first press again; the press right after it finishes
        // the page.
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
