/*
 * Handles mouse events that arrive while the activity holds pointer capture. Relative motion moves
 * the cursor on the touch pad view, and button and wheel changes either drive the floating button
 * or go to the remote session through the keyboard mapper. Each relative event first puts the
 * touch pad view into mouse-attached mode, and the action then picks the path. Drag state for the
 * floating button lives in activity fields: draggingFloatButton, gestureStartX/Y, and the cursor
 * offsets kept in mouseButtonState and mouseWheelDelta. These are set on press, read on move and
 * cleared on release.
 */
package com.huawei.ahdp.session;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.utils.Log;

class VmActivity$1VmOnCapturedPointerListener implements View.OnCapturedPointerListener {
    final VmActivity activity;

    VmActivity$1VmOnCapturedPointerListener(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCapturedPointer(View view, MotionEvent event) {
        // Tool type 3 is a mouse.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            // Mouse mode is set before the source check, so even a non-relative mouse event
            // switches the touch pad to mouse mode and reloads settings.
            this.activity.touchPadView.setMouseMode(true);
            this.activity.loadSettings();
        }
        int source = event.getSource();
        // Only relative mouse input is handled here.
        if ((source & InputDevice.SOURCE_MOUSE_RELATIVE) != InputDevice.SOURCE_MOUSE_RELATIVE) {
            // Returning true marks non-relative events as consumed, so they are not passed on to
            // other handlers.
            return true;
        }
        // Every relative event sets the mouse-attached input mode and the menu and wait-for-ready
        // flags again before the action is handled.
        this.activity.touchPadView.setInputMode(TouchPadView.EVENT_MOUSE_ATTACHED);
        this.activity.touchPadView.updateFlag(TouchPadView.EVENT_MENU);
        this.activity.touchPadView.updateFlag(TouchPadView.EVENT_WAIT_FOR_READY);
        int buttonState = event.getButtonState();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                this.activity.updateGestureHelp(false);
                break;
            case MotionEvent.ACTION_MOVE:
                int moveEventCount = event.getHistorySize();
                event.getPointerCount();
                // Batched samples are replayed oldest first, then the current position, so no
                // intermediate motion is lost. The scale passed is cursorScale minus 0.5, so a
                // cursorScale of 1.5 gives 1.0.
                for (int i = 0; i < moveEventCount; i++) {
                    this.activity.moveTouchPointer(event.getHistoricalX(i), event.getHistoricalY(i), (float) (this.activity.cursorScale - 0.5d));
                }
                this.activity.moveTouchPointer(event.getX(), event.getY(), (float) (this.activity.cursorScale - 0.5d));
                // While the floating button is being dragged it follows the cursor, minus the
                // cursor-to-button offset recorded at press time, so it does not jump under the
                // pointer.
                if (this.activity.draggingFloatButton) {
                    this.activity.hwFab.setX(this.activity.touchPadView.getCursorX() - this.activity.mouseButtonState); this.activity.hwFab.setY(this.activity.touchPadView.getCursorY() - this.activity.mouseWheelDelta);
                }
                // Records the cursor as the last touch point and suppresses auto-scroll while the
                // mouse moves; the next button event clears the suppression.
                this.activity.autoScrollSuppressed = true;
                this.activity.lastTouchX = this.activity.touchPadView.getCursorX();
                this.activity.lastTouchY = this.activity.touchPadView.getCursorY();
                break;
            case MotionEvent.ACTION_SCROLL:
                float x = event.getX();
                float y = event.getY();
                // Only the sign of the vertical axis is used: any positive value sends +120 and
                // zero or negative sends -120, one wheel notch either way.
                int delta = event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0.0f ? 120 : -120;
                this.activity.keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_WHEEL, 0, x, y, delta);
                break;
            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                // buttons is the new set of pressed buttons; comparing it with the stored
                // activity.buttonState tells a release from a press.
                int buttons = this.activity.toButtonFlags(buttonState);
                // If every bit of the new set was already down, a button went up. For example, old
                // 1 and new 0 gives 1 & 0 == 0, a release, while old 0 and new 1 fails the test
                // and is a press. An unchanged set also takes this branch. XOR of old and new
                // isolates the changed buttons that are sent to the mapper.
                if ((this.activity.buttonState & buttons) == buttons) {
                    if (VmActivity.isActivityInPcMode(this.activity) && this.activity.draggingFloatButton
                            && VmActivity.isPointInFloatButton(this.activity, this.activity.touchPadView.getCursorX(), this.activity.touchPadView.getCursorY())) {
                        // This is the button's travel since the press. With a shift of 6 and 8 the
                        // squared distance is 36 + 64 = 100, which is not under 100, so it counts
                        // as a move rather than a click.
                        int deltaX = this.activity.gestureStartX - ((int) this.activity.hwFab.getX());
                        int deltaY = this.activity.gestureStartY - ((int) this.activity.hwFab.getY());
                        // A short drag counts as a click on the float button.
                        if ((deltaY * deltaY) + (deltaX * deltaX) < 100) {
                            if (!this.activity.hwFab.menuOpen) {
                                this.activity.hwFab.unfoldMenu();
                            }
                        } else {
                            // A longer drag reports the button's new resting position to the
                            // activity.
                            this.activity.onFloatButtonMoved((int) this.activity.hwFab.getX(), (int) this.activity.hwFab.getY());
                        }
                    } else {
                        this.activity.keyboardMapper.sendMouseButtonEvent(KeyboardMapper.MOUSE_UP, this.activity.buttonState ^ buttons, this.activity.touchPadView.getCursorX(), this.activity.touchPadView.getCursorY(), 0);
                    }
                    // Any release ends a float-button drag, including a release that was sent to
                    // the session.
                    this.activity.draggingFloatButton = false;
                } else {
                    // Only a left press (buttons == 1) on the float button in PC mode starts a
                    // drag, and that press is kept local instead of being sent to the session.
                    if (VmActivity.isActivityInPcMode(this.activity)
                            && VmActivity.isPointInFloatButton(this.activity, this.activity.touchPadView.getCursorX(), this.activity.touchPadView.getCursorY())
                            && buttons == 1) {
                        this.activity.draggingFloatButton = true;
                        this.activity.gestureStartX = (int) this.activity.hwFab.getX();
                        this.activity.gestureStartY = (int) this.activity.hwFab.getY();
                        // Cursor-to-button offsets are stored here and subtracted on each move.
                        this.activity.mouseButtonState = (int) (this.activity.touchPadView.getCursorX() - this.activity.hwFab.getX());
                        this.activity.mouseWheelDelta = (int) (this.activity.touchPadView.getCursorY() - this.activity.hwFab.getY());
                    } else {
                        this.activity.keyboardMapper.sendMouseButtonEvent(KeyboardMapper.MOUSE_DOWN, this.activity.buttonState ^ buttons, this.activity.touchPadView.getCursorX(), this.activity.touchPadView.getCursorY(), 0);
                    }
                }
                // Stores the new set so the next button event compares against it.
                this.activity.buttonState = buttons;
                this.activity.autoScrollSuppressed = false;
                break;
            default:
                Log.v("VmAct", "captured mouse unsolved ACTION: " + event.getAction());
                break;
        }
        // All relative mouse events are consumed, including actions that are only logged.
        return true;
    }
}
