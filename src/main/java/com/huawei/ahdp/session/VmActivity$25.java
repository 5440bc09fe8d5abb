/*
 * Forwards virtual keyboard input to the remote session through the activity's keyboard mapper.
 * The mouse button keys and the fire key become mouse down and up events at the touch indicator's
 * position, scroll keys become wheel events, and the keyboard-switch key acts only locally. Every
 * other code is sent as a key event. onKeyDown and onKeyUp mirror each other, so each press and
 * its release reach the session as a matched pair.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.virtualkeyboard.OnVirtualKeyListener;
import com.huawei.ahdp.virtualkeyboard.constants.VirtualKeyValueConstants;

class VmActivity$25 implements OnVirtualKeyListener {
    final VmActivity activity;

    VmActivity$25(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onKeyDown(int keyCode) {
        switch (keyCode) {
            case VirtualKeyValueConstants.MOUSE_LEFT_KEY:
            case VirtualKeyValueConstants.MOUSE_RIGHT_KEY:
            case VirtualKeyValueConstants.MOUSE_MIDDLE_KEY:
                // Each mouse key code is offset by 102 to form the button value sent, at the touch
                // indicator position truncated to int.
                this.activity.keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_DOWN, keyCode + 102, (int) this.activity.touchIndicatorView.getX(), (int) this.activity.touchIndicatorView.getY(), 0);
                return;
            case VirtualKeyValueConstants.CHANGE_KEYBOARD_KEYCODE:
                // The keyboard-switch key sends nothing on press; all of its work happens on
                // release.
                return;
            case VirtualKeyValueConstants.FIRE_KEY:
                // The fire key is sent as button value 1 at the indicator position, and the
                // release below sends the same value.
                this.activity.keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_DOWN, 1, (int) this.activity.touchIndicatorView.getX(), (int) this.activity.touchIndicatorView.getY(), 0);
                return;
            default:
                this.activity.keyboardMapper.sendKeyEvent(keyCode, KeyboardMapper.KEY_DOWN);
                return;
        }
    }

    @Override
    public void onKeyUp(int keyCode) {
        switch (keyCode) {
            case VirtualKeyValueConstants.MOUSE_LEFT_KEY:
            case VirtualKeyValueConstants.MOUSE_RIGHT_KEY:
            case VirtualKeyValueConstants.MOUSE_MIDDLE_KEY:
                this.activity.keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_UP, keyCode + 102, (int) this.activity.touchIndicatorView.getX(), (int) this.activity.touchIndicatorView.getY(), 0);
                return;
            case VirtualKeyValueConstants.CHANGE_KEYBOARD_KEYCODE:
                // Releasing the keyboard-switch key hides the system keyboard, sets isTerminated
                // and then calls changeSystemKeyboard(false); nothing reaches the session.
                this.activity.hideSystemKeyboard();
                this.activity.isTerminated = true;
                this.activity.changeSystemKeyboard(false);
                return;
            case VirtualKeyValueConstants.FIRE_KEY:
                this.activity.keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_UP, 1, (int) this.activity.touchIndicatorView.getX(), (int) this.activity.touchIndicatorView.getY(), 0);
                return;
            default:
                this.activity.keyboardMapper.sendKeyEvent(keyCode, KeyboardMapper.KEY_UP);
                return;
        }
    }

    @Override
    public void onMouseScroll(int keyCode, int posX) {
        int pointx = (int) this.activity.touchIndicatorView.getX();
        int pointy = (int) this.activity.touchIndicatorView.getY();
        // Only MOUSE_SCROLL_UP gives +120; any other code scrolls by -120 at the indicator
        // position.
        int delta = keyCode == VirtualKeyValueConstants.MOUSE_SCROLL_UP ? 120 : -120;
        this.activity.keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_WHEEL, keyCode, pointx, pointy, delta);
    }
}
