/*
 * Turns typing in an Android text field into remote keystrokes. A TextWatcher diffs each new text
 * against the last synced copy, sends one delete per removed char and forwards each new char
 * before the cursor to the listener. Hardware key events bypass the diff and go straight to
 * KeyboardMapper. Deletes become SessionState backspaces when the remote keyboard and its mode are
 * both on, and DEL key codes otherwise. clearText raises a flag so the watcher call caused by its
 * own setText is skipped.
 */
package com.huawei.ahdp.session;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.Log;

/**
 * An EditText widget to send keystroke event
 */
public class EditTextView extends EditText {
    private KeyboardMapper keyboardMapper = null;

    private EditTextListener listener = null;

    /**
     * Last text already mirrored to the remote side; syncText diffs each new text against it and
     * then replaces it.
     */
    private String text = "";

    /**
     * Raised by clearText so the watcher call caused by its own setText("") is dropped instead of
     * sending a delete for every old char.
     */
    private boolean ignoreNextChange = false;

    /**
     * Deletes go through SessionState.sendBackspace only while both this and remoteKeyboardMode
     * are true; enableRemoteKeyboard sets this, and nothing shown clears it.
     */
    private boolean remoteKeyboard = false;

    private boolean remoteKeyboardMode = false;

    /**
     * Listener for some event which should forward to other listener
     */
    public interface EditTextListener {
        void onCharInput(char c);

        void onBackPressed2();
    }

    private class MyInputConnection extends InputConnectionWrapper {

        public MyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        /**
         * With the cursor at 0 the field has nothing to delete, so the watcher sees no change and
         * the backspace would never be sent; this sends it directly. All other deletes pass
         * through and reach the remote side via syncText.
         */
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (beforeLength == 1 && afterLength == 0) {
                if (getSelectionStart() == 0) {
                    if (remoteKeyboard && remoteKeyboardMode) {

                        SessionState.getInstance().sendBackspace(1);
                    } else {
                        keyboardMapper.sendKeyCode(KeyEvent.KEYCODE_DEL);
                    }
                }
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

    }

    /**
     * Example: old "abc", new "abx", cursor 3. The common prefix is 2, so one delete removes 'c',
     * then 'x' at index 2 is forwarded and text becomes "abx". Only chars before selectionStart
     * are forwarded.
     */
    static void syncText(EditTextView editTextView, String newText, int selectionStart) {

        if (editTextView.ignoreNextChange == true) {
            // straight ignore this change
            editTextView.ignoreNextChange = false;
            return;
        }

        // calc the common prefix
        int i = 0;
        int textLength = 0;
        textLength = newText.length();
        // Compares only up to the shorter string's length, so charAt never runs past the end of
        // either string.
        if (newText.length() > editTextView.text.length()) {
            textLength = editTextView.text.length();
        }
        for (; i < textLength; i++) {
            if (newText.charAt(i) != editTextView.text.charAt(i)) {
                break;
            }
        }

        // delete the different chars
        for (int j = i; j < editTextView.text.length(); j++) {
            if (editTextView.remoteKeyboard && editTextView.remoteKeyboardMode) {
                SessionState.getInstance().sendBackspace(1);
            } else {
                editTextView.keyboardMapper.sendKeyCode(KeyEvent.KEYCODE_DEL);
            }
        }

        // then forward the new chars up to the cursor
        for (int j = i; j < selectionStart; j++) {
            if (editTextView.listener != null) {
                editTextView.listener.onCharInput(newText.charAt(j));
            }
            SessionState.getInstance().requestCareInfo(0);
        }

        // The whole new text is stored, including any chars after the cursor that were not
        // forwarded.
        editTextView.text = newText;
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        keyboardMapper = new KeyboardMapper();
        keyboardMapper.init();

        // onTextChanged diffs using the cursor position at that moment. afterTextChanged then
        // moves the cursor to the end, so the next diff forwards everything up to the end.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                syncText(EditTextView.this, s.toString(), getSelectionStart());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setSelection(s.length());
            }
        });
    }

    /**
     * The flag must be raised before setText, because setText runs the watcher. Resetting text
     * afterwards makes the next diff start from empty.
     */
    public void clearText() {
        ignoreNextChange = true;
        setText("");
        text = "";
    }

    /**
     * The remote caret moved (a tap), so the synced text starts again from empty.
     */
    public void reset() {
        clearText();
    }

    public void enableRemoteKeyboard() {
        remoteKeyboard = true;
    }

    public void setRemoteKeyboardMode(boolean isIPKB) {
        remoteKeyboardMode = isIPKB;
    }

    public void setEditTextListener(EditTextListener l) {
        listener = l;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wraps the system connection so deletes from the input method pass through
        // MyInputConnection first.
        return new MyInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key from a keyboard or mouse returns false and is left to the system. Any other
        // back source calls onBackPressed2 and then still falls through to the mapper below.
        if (keyCode == KeyEvent.KEYCODE_BACK && listener != null) {
            int source = event.getSource();
            if (source == InputDevice.SOURCE_KEYBOARD || source == InputDevice.SOURCE_MOUSE) {
                Log.i("EditTextView", "SOURCE_MOUSE return");
                return false;
            }
            listener.onBackPressed2();
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // volume up, down, return false to go the system activity
            return false;
        }

        if (!event.isNumLockOn() && ((keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) || keyCode == KeyEvent.KEYCODE_NUMPAD_DOT)) {
            // numlock off, and keycode is in keypad, return false to handle
            // this key using later
            return false;
        }

        if (event.isNumLockOn() && KeyEvent.KEYCODE_NUMPAD_DOT == keyCode) {
            // numlock on, map the keypad dot to the normal period key
            keyCode = KeyEvent.KEYCODE_PERIOD;
        }

        // MENU never reaches the mapper. Both paths return true, so every key that gets here is
        // consumed whatever processKeyEvent reports.
        if ((KeyEvent.KEYCODE_MENU != keyCode)) {
            if (keyboardMapper.processKeyEvent(keyCode, KeyboardMapper.KEY_DOWN)) {
                return true;
            }
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // volume up, down, return false to go the system activity
            return false;
        }

        if (!event.isNumLockOn() && ((keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) || keyCode == KeyEvent.KEYCODE_NUMPAD_DOT)) {
            // numlock off, and keycode is in keypad, return false
            return false;
        }

        if (event.isNumLockOn() && KeyEvent.KEYCODE_NUMPAD_DOT == keyCode) {
            // numlock on, map the keypad dot to the normal period key
            keyCode = KeyEvent.KEYCODE_PERIOD;
        }

        // Caret info is requested only when the mapper reports it handled the key-up. Unlike
        // onKeyDown, the back key gets no special case here.
        if ((KeyEvent.KEYCODE_MENU != keyCode)) {
            if (keyboardMapper.processKeyEvent(keyCode, KeyboardMapper.KEY_UP)) {
                SessionState.getInstance().requestCareInfo(0);
            }
        }

        return true;
    }
}
