/*
 * Forwards presses from the on-screen virtual keyboard to the session through the KeyboardMapper,
 * which is fetched once at construction. Mouse-button and fire keys become button down and up
 * events at the touch indicator's position. The keyboard-switch key changes to the system keyboard
 * on release, scroll keys become single wheel notches, and every other code is sent as a plain key
 * down or up.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.virtualkeyboard.OnVirtualKeyListener;
import com.huawei.ahdp.virtualkeyboard.constants.VirtualKeyValueConstants;

public class SessionVirtualKeyListener implements OnVirtualKeyListener {
    private final VmWindow vmWindow;
    private final KeyboardMapper keyboardMapper;

    public SessionVirtualKeyListener(Activity activity) {
        this.vmWindow = (VmWindow) activity;
        this.keyboardMapper = vmWindow.getKeyboardMapper();
    }

    @Override
    public void onKeyDown(int keyCode) {
        switch (keyCode) {
            case VirtualKeyValueConstants.MOUSE_LEFT_KEY:
            case VirtualKeyValueConstants.MOUSE_RIGHT_KEY:
            case VirtualKeyValueConstants.MOUSE_MIDDLE_KEY:
                // The button number is the key code plus 102, and the position is the indicator's
                // coordinates truncated to int.
                keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_DOWN, keyCode + 102, (int) vmWindow.getTouchIndicator().getX(), (int) vmWindow.getTouchIndicator().getY(), 0);
                break;

            case VirtualKeyValueConstants.CHANGE_KEYBOARD_KEYCODE:
                // Handled on key up
                break;

            case VirtualKeyValueConstants.FIRE_KEY:
                // The fire key is sent as button 1 at the indicator position.
                keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_DOWN, 1, (int) vmWindow.getTouchIndicator().getX(), (int) vmWindow.getTouchIndicator().getY(), 0);
                break;

            default:
                keyboardMapper.sendKeyEvent(keyCode, KeyboardMapper.KEY_DOWN);
                break;
        }
    }

    @Override
    public void onKeyUp(int keyCode) {
        switch (keyCode) {
            case VirtualKeyValueConstants.MOUSE_LEFT_KEY:
            case VirtualKeyValueConstants.MOUSE_RIGHT_KEY:
            case VirtualKeyValueConstants.MOUSE_MIDDLE_KEY:
                keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_UP, keyCode + 102, (int) vmWindow.getTouchIndicator().getX(), (int) vmWindow.getTouchIndicator().getY(), 0);
                break;

            case VirtualKeyValueConstants.CHANGE_KEYBOARD_KEYCODE:
                // The switch happens only on release, so one press-and-release changes keyboards
                // once.
                vmWindow.hideKeyboard();
                vmWindow.setSystemKeyboardWanted(true);
                vmWindow.toggleSystemKeyboard(false);
                break;

            case VirtualKeyValueConstants.FIRE_KEY:
                keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_UP, 1, (int) vmWindow.getTouchIndicator().getX(), (int) vmWindow.getTouchIndicator().getY(), 0);
                break;

            default:
                keyboardMapper.sendKeyEvent(keyCode, KeyboardMapper.KEY_UP);
                break;
        }
    }

    @Override
    public void onMouseScroll(int keyCode, int type) {
        int intX = (int) vmWindow.getTouchIndicator().getX();
        int intY = (int) vmWindow.getTouchIndicator().getY();
        // Scroll-up sends 120 and any other code sends -120; the key code is also passed as the
        // button argument.
        keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_WHEEL, keyCode, intX, intY, keyCode == VirtualKeyValueConstants.MOUSE_SCROLL_UP ? 120 : -120);
    }
}
