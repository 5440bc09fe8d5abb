/*
 * Handles events from a captured mouse. It moves the session cursor by the relative deltas and
 * sends wheel and button events to the remote side through KeyboardMapper. It also stores the
 * cursor position and the touching-gesture state on the window, which MouseMoveTimerTask uses for
 * edge scrolling. Events not from a relative mouse source are consumed unhandled. Every event
 * returns true.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.support.annotation.RequiresApi;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.session.TouchPadView;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.Log;

/**
 * SessionCapturedPointerProcess class.
 *
 */
@RequiresApi
public class SessionCapturedPointerListener implements View.OnCapturedPointerListener {
    /**
     * Taken from the window once at construction and used for all wheel and button events.
     */
    private final KeyboardMapper keyboardMapper;

    private final VmWindow vmWindow;

    /**
     * The constructor function
     *
     * @param activity session activity
     */
    public SessionCapturedPointerListener(Activity activity) {
        vmWindow = (VmWindow) activity;
        keyboardMapper = vmWindow.getKeyboardMapper();
    }

    @Override
    public boolean onCapturedPointer(View view, MotionEvent event) {
        // flag for mouse
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            // Any mouse tool type switches the touch pad to mouse mode and reloads settings, even
            // when the source check below then drops the event.
            vmWindow.getTouchPad().setMouseMode(true);
            vmWindow.loadSettings();
        }

        // Every bit of the relative mouse source must be set; otherwise the event is swallowed.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE_RELATIVE) != InputDevice.SOURCE_MOUSE_RELATIVE) {
            return true;
        }

        // Input mode and flags are set again for each relative event before the action is handled.
        vmWindow.getTouchPad().setInputMode(TouchPadView.EVENT_MOUSE_ATTACHED);
        vmWindow.getTouchPad().updateFlag(TouchPadView.EVENT_MENU);
        vmWindow.getTouchPad().updateFlag(TouchPadView.EVENT_WAIT_FOR_READY);

        // Mouse captured
        int warpedButton = event.getButtonState();
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_UP) {
            vmWindow.updateGestureHelp(false);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Batched history samples are replayed in order before the current one, so no movement
            // is lost; the factor is cursorScale minus 0.5, so a scale of 1.5 moves by 1.0 times
            // the delta.
            int history = event.getHistorySize();
            for (int i = 0; i < history; i++) {
                vmWindow.moveCursorBy(event.getHistoricalX(i), event.getHistoricalY(i),
                        (float) (vmWindow.getCursorScale() - 0.5));
            }

            vmWindow.moveCursorBy(event.getX(), event.getY(), (float) (vmWindow.getCursorScale() - 0.5));
            vmWindow.setTouchingGesture(true);
            // The new cursor position becomes the last touch point that the edge-scroll timer
            // reads.
            vmWindow.setLastTouchX(vmWindow.getTouchPad().getCursorX());
            vmWindow.setLastTouchY(vmWindow.getTouchPad().getCursorY());
        } else if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            // set action scroll to generate mouse wheel event
            float xPos = event.getX();
            float yPos = event.getY();
            // Each wheel event is a fixed step of plus or minus 120; any axis value not above
            // zero, including 0, gives -120.
            int scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0 ? 120 : -120;
            keyboardMapper.sendMouseEvent(KeyboardMapper.MOUSE_WHEEL, 0, xPos, yPos, scroll);
        } else if (event.getAction() == MotionEvent.ACTION_BUTTON_PRESS
                || event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
            int button = vmWindow.convertButtonState(warpedButton);
            // If the button's bits are already set in the stored state this is a release; XOR
            // gives the state sent, e.g. stored 1 and button 1 sends an up with 0, while stored 0
            // sends a down with 1.
            if ((vmWindow.getButtonState() & button) == button) {
                // Mouse up or pen up
                keyboardMapper.sendMouseButtonEvent(KeyboardMapper.MOUSE_UP, vmWindow.getButtonState() ^ button,
                    vmWindow.getTouchPad().getCursorX(), vmWindow.getTouchPad().getCursorY(), 0);
                vmWindow.setMousePressed(false);
            } else {
                // Mouse down or pen down
                keyboardMapper.sendMouseButtonEvent(KeyboardMapper.MOUSE_DOWN, vmWindow.getButtonState() ^ button,
                    vmWindow.getTouchPad().getCursorX(), vmWindow.getTouchPad().getCursorY(), 0);
            }
            vmWindow.setButtonState(button);
            // Button events end the touching gesture that move events start.
            vmWindow.setTouchingGesture(false);
        } else {
            Log.v("SessionCapturedPointerListener",
                "captured mouse unsolved ACTION: " + event.getAction());
        }
        return true;
    }
}
