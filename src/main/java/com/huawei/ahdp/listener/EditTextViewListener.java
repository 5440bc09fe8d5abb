/*
 * Passes characters typed into the session's edit view on to the remote session, and hides the
 * soft keyboard when back is pressed.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;

import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.session.EditTextView;
import com.huawei.ahdp.session.VmWindow;

/**
 * EditTextViewListener
 */
public class EditTextViewListener implements EditTextView.EditTextListener {
    // vmwindow
    private final VmWindow vmWindow;

    /**
     * constructor function
     *
     * @param activity activity
     */
    public EditTextViewListener(Activity activity) {
        vmWindow = (VmWindow) activity;
    }

    @Override
    public void onCharInput(char inputChar) {
        // A modifier held on the extend key bar forces the key mapper path even in unicode mode;
        // otherwise the char goes to the native layer as its 16-bit code unit.
        if (vmWindow.isUnicodeKeyboard() && !vmWindow.getExtendKeyHandler().isModifierDown()) {
            HdpNatives.nHdpInputInsertUnicode((short) inputChar, 2);
        } else {
            vmWindow.getKeyboardMapper().sendChar(inputChar);
        }
        // Runs after every character, whichever path sent it.
        vmWindow.collapseExtendKeys();
    }

    @Override
    public void onBackPressed2() {
        vmWindow.hideKeyboard();
    }
}
