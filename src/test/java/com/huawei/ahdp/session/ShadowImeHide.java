package com.huawei.ahdp.session;

import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * Robolectric's input method manager answers every hideSoftInputFromWindow with true; a device
 * answers true only when a soft keyboard was shown and is now hidden, which the session window
 * uses to tell whether the system keyboard is up.
 */
@Implements(InputMethodManager.class)
public class ShadowImeHide extends ShadowInputMethodManager {
    @Implementation
    @Override
    protected boolean hideSoftInputFromWindow(IBinder windowToken, int flags, ResultReceiver resultReceiver) {
        // Visibility is read before super hides the keyboard, so a call with nothing shown,
        // including a repeated call, returns false.
        boolean shown = isSoftInputVisible();
        super.hideSoftInputFromWindow(windowToken, flags, resultReceiver);
        return shown;
    }
}
