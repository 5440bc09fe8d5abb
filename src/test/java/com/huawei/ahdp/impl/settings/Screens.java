package com.huawei.ahdp.impl.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Taps on preference rows and list rows, and the next screen a tap starts. */
final class Screens {
    private Screens() {
    }

    /** Taps the row of the preference with this key, as a finger on the list does. */
    static void tap(PreferenceActivity screen, String key) {
        // Idle first, so posted work such as filling the preference list has run before rows are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The click goes through the list's item click handling, the path a
                // PreferenceActivity uses to hand a row tap to its preference.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Idle afterwards, so whatever the tap posts, such as a dialog or a started
                // screen, has run.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + key);
    }

    /** The row the list shows for the preference with this key. */
    static View row(PreferenceActivity screen, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        // Only rows on screen are children. Positions are offset by the first visible one, so a
        // row scrolled out of view counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the list row showing this text. */
    static void tapRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a null item into "null", so it never throws here.
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + text);
    }

    /** A finger down and up on the view. */
    static void touch(View view) {
        // Down and up at the same point and time, with no move between, so the view sees a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the given one started last, started as the platform would start it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        // Built from the started intent, so its extras reach the new screen.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
