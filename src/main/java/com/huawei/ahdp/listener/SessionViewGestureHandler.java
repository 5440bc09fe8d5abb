/*
 * Translates touch gestures recognised on the session surface into remote mouse, keyboard and
 * touch input, sent through the VmWindow's KeyboardMapper and HdpNatives. Most callbacks have two
 * paths: touchpad mode uses the touchpad cursor plus the scroll offset as the remote position,
 * while direct mode uses the event coordinates. A long press forms a small state machine:
 * onLongPressStart records the press point and marks a press pending, the first scroll of at least
 * 5 dp sends the button down, and onGestureFinish sends the button up only if that happened.
 * Swipe, tap and two-finger callbacks map to shortcuts, clicks and wheel notches.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.KeyEvent;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.session.HdpSurfaceView;
import com.huawei.ahdp.session.TouchPadView;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.session.gesture.PointerInfo;
import com.huawei.ahdp.session.gesture.TouchIndicatorView;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.List;

public class SessionViewGestureHandler implements HdpSurfaceView.SessionViewGestureListener, TouchIndicatorView.TouchIndicatorListener {
    private static final String TAG = "SessionViewGestureHandler";

    private final VmWindow vmWindow;

    /**
     * False from the start of a long press until the first drag step or the finish, while the
     * indicator shows the pressed style.
     */
    private boolean isReleased = true;
    /**
     * Set by onTouchDown and cleared by onLongPressStart; while false, each long-press scroll
     * moves the indicator to the drag position.
     */
    private boolean isDragging = false;
    /**
     * True after a long press until a move of at least 5 dp sends the button down, or until a
     * touch-down or the gesture finish clears it.
     */
    private boolean isPressPending = false;
    /**
     * True only once a button-down has been sent, so onGestureFinish knows a matching button-up is
     * needed.
     */
    private boolean isMoved = false;
    /**
     * Content-coordinate position of the long press, used as the button-down point.
     */
    private float pressX;
    private float pressY;

    /**
     * Position of the last single-tap click, reused by onDoubleTap2; only updated outside PC mode.
     */
    private float lastTapX;
    private float lastTapY;
    /**
     * Last remote pointer position; onTouchDown uses it in direct mode for its right click.
     */
    private float pointerX;
    private float pointerY;
    /**
     * Previous y of a two-finger scroll; onGestureRelease resets it to 0.
     */
    private float lastY;
    /**
     * Sum of dp moved since the last wheel notch; a notch is sent once it reaches 10 dp in
     * magnitude.
     */
    private float scrollAccumulator;

    public SessionViewGestureHandler(Activity activity) {
        this.vmWindow = (VmWindow) activity;
    }

    @Override
    public void onServerGesture(List<PointerInfo> pointers, int eventType) {
        vmWindow.dismissFabMenu();
        vmWindow.updateGestureHelp(false);
        // Touch points go to the native layer with per-axis ratios divided by the zoom, e.g. ratio
        // 1.5 at scale 2.0 gives 0.75.
        HdpNatives.nHdpInputTouchEvent(pointers, vmWindow.getScaleRatioX() / vmWindow.getScale(),
                vmWindow.getScaleRatioY() / vmWindow.getScale());
    }

    @Override
    public void onTripleSwipe(int direction) {
        Log.d(TAG, "onTripleScroll get parameter " + direction);
        // Direction 1 sends Meta+M, 2 the desktop shortcut, and 3 and 4 both Meta+Tab; each
        // combination presses the modifier, presses and releases the key, then releases the
        // modifier.
        switch (direction) {
            case 1: {
                KeyboardMapper mapper = vmWindow.getKeyboardMapper();
                mapper.sendKeyEvent(KeyEvent.KEYCODE_META_LEFT, KeyboardMapper.KEY_DOWN);
                mapper.sendKeyEvent(KeyEvent.KEYCODE_M, KeyboardMapper.KEY_DOWN);
                mapper.sendKeyEvent(KeyEvent.KEYCODE_M, KeyboardMapper.KEY_UP);
                mapper.sendKeyEvent(KeyEvent.KEYCODE_META_LEFT, KeyboardMapper.KEY_UP);
                break;
            }
            case 2:
                vmWindow.getKeyboardMapper().sendDesktopShortcut();
                break;
            case 3:
            case 4: {
                KeyboardMapper mapper = vmWindow.getKeyboardMapper();
                mapper.sendKeyEvent(KeyEvent.KEYCODE_META_LEFT, KeyboardMapper.KEY_DOWN);
                mapper.sendKeyEvent(KeyEvent.KEYCODE_TAB, KeyboardMapper.KEY_DOWN);
                mapper.sendKeyEvent(KeyEvent.KEYCODE_TAB, KeyboardMapper.KEY_UP);
                mapper.sendKeyEvent(KeyEvent.KEYCODE_META_LEFT, KeyboardMapper.KEY_UP);
                break;
            }
            default:
                Log.d(TAG, "onTripleScroll get parameter " + direction);
                break;
        }
    }

    @Override
    public boolean shouldHandleServerGesture() {
        return vmWindow.isKeyboardVisible();
    }

    @Override
    public void onSurfaceReady() {
        vmWindow.setGestureEnabled(false);
    }

    @Override
    public void onTripleTap() {
        vmWindow.toggleSystemKeyboard(false);
    }

    @Override
    public void onLongPressScroll(float x, float y, float distanceX, float distanceY) {
        // Distances are converted to dp so the 5 dp threshold below does not depend on screen
        // density.
        float dx = DisplayUtil.px2dip(vmWindow, distanceX);
        float dy = DisplayUtil.px2dip(vmWindow, distanceY);

        //Moving less than 5 dp after the press is ignored
        if (isPressPending && Math.abs(dx) < 5 && Math.abs(dy) < 5) {
            return;
        }

        //Removes the style that displays the mouse button being pressed.
        if (!isReleased) {
            vmWindow.getTouchIndicator().clearPressed();
            isReleased = true;
        }
        if (vmWindow.isTouchPadMode()) {
            if (!isDragging) {
                //When the drag starts, the indicator moves to the touchpad cursor
                vmWindow.getTouchIndicator().moveTo(vmWindow.getTouchPad().getCursorX(), vmWindow.getTouchPad().getCursorY());
            }
            // The pointer is the touchpad cursor in content coordinates, while the move sent below
            // passes the raw cursor with the touchpad-mode flag to sendMouseMove.
            pointerX = vmWindow.getTouchPad().getCursorX() + vmWindow.getScrollView().getScrollX();
            pointerY = vmWindow.getTouchPad().getCursorY() + vmWindow.getScrollView().getScrollY();
            //Mouse button pressed and screen move occurs
            if (isPressPending) {
                // The button goes down at the recorded press point, not the current cursor, so the
                // drag starts where the long press began.
                pointerX = pressX;
                pointerY = pressY;
                // Press the button at the long-press position
                vmWindow.getKeyboardMapper().sendMouseEvent(KeyboardMapper.MOUSE_DOWN, 1, pointerX, pointerY, 0);
                isPressPending = false;
                isMoved = true;
            }
            vmWindow.sendMouseMove(vmWindow.getTouchPad().getCursorX(), vmWindow.getTouchPad().getCursorY(), vmWindow.isTouchPadMode());
        } else {
            if (!isDragging) {
                vmWindow.getTouchIndicator().moveTo(x - vmWindow.getScrollView().getScrollX(), y - vmWindow.getScrollView().getScrollY());
            }
            pointerX = x;
            pointerY = y;
            if (isPressPending) {
                pointerX = pressX;
                pointerY = pressY;
                // Moving to the press point before the button-down places the remote cursor there
                // when the button is pressed.
                vmWindow.sendMouseMove(pointerX, pointerY, vmWindow.isTouchPadMode());
                vmWindow.getKeyboardMapper().sendMouseEvent(KeyboardMapper.MOUSE_DOWN, 1, pointerX, pointerY, 0);
                isPressPending = false;
                isMoved = true;
            }
            vmWindow.sendMouseMove(pointerX, pointerY, vmWindow.isTouchPadMode());
        }
    }

    @Override
    public void onDoubleTouchEnd() {
        Log.i(TAG, "onDoubleTouchDoubleTap");
        // Server gestures are toggled; the scroll view passes them on only if gestures are also
        // interactive, and the new state is saved as setting value 1 or 0.
        vmWindow.setServerGesture(!vmWindow.isServerGesture());
        vmWindow.getScrollView().setServerGestureEnabled(vmWindow.isServerGesture() && vmWindow.isGestureInteractive());
        vmWindow.updateScrollAndSurface();
        if (vmWindow.isServerGesture()) {
            vmWindow.updateServerGesture(HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, 1);
        } else {
            vmWindow.updateServerGesture(HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, 0);
        }
    }

    @Override
    public void onDoubleTap2(float x, float y) {
        // In touchpad mode the click goes to the stored tap position with no move first.
        if (vmWindow.isTouchPadMode()) {
            vmWindow.getKeyboardMapper().sendLeftClick(lastTapX, lastTapY);
            return;
        }
        vmWindow.sendMouseMove(lastTapX, lastTapY, vmWindow.isTouchPadMode());
        vmWindow.getKeyboardMapper().sendLeftClick(lastTapX, lastTapY);
    }

    @Override
    public void onTouchDown() {
        // Cancels any pending press and sets isDragging, so a following long-press scroll leaves
        // the indicator in place; the right click goes to the cursor in touchpad mode or to the
        // last pointer position otherwise.
        vmWindow.getTouchIndicator().cancelPress();
        isReleased = true;
        isDragging = true;
        isPressPending = false;
        if (vmWindow.isTouchPadMode()) {
            int mouseX = vmWindow.getTouchPad().getCursorX() + vmWindow.getScrollView().getScrollX();
            int mouseY = vmWindow.getTouchPad().getCursorY() + vmWindow.getScrollView().getScrollY();
            vmWindow.getKeyboardMapper().sendRightClick(mouseX, mouseY);
        } else {
            vmWindow.getKeyboardMapper().sendMouseEvent(KeyboardMapper.MOUSE_MOVE, 0, pointerX, pointerY, 0);
            vmWindow.getKeyboardMapper().sendRightClick(pointerX, pointerY);
        }
    }

    @Override
    public void onDoubleGestureScroll(float x, float y, float e2y) {
        // Example: a 12 dp step reaches the 10 dp threshold, sends one notch and resets the sum to
        // 0, dropping the extra 2 dp. The direction comes from this step's delta rather than the
        // sum: moving down sends -120 and moving up sends 120.
        float scrollDelta = (float) DisplayUtil.px2dip(vmWindow, e2y - lastY);
        scrollAccumulator += scrollDelta;
        if (Math.abs(scrollAccumulator) >= 10) {
            scrollAccumulator = 0;
            if (e2y - lastY > 0) {
                vmWindow.getKeyboardMapper().sendMouseEvent(KeyboardMapper.MOUSE_WHEEL, 1, x, y, -120);
            } else {
                vmWindow.getKeyboardMapper().sendMouseEvent(KeyboardMapper.MOUSE_WHEEL, 1, x, y, 120);
            }
        }
        lastY = e2y;
    }

    @Override
    public void onSingleTap(float x, float y) {
        vmWindow.dismissFabMenu();
        vmWindow.updateGestureHelp(false);
        vmWindow.getEditText().reset();
        if (vmWindow.isTouchPadMode()) {
            vmWindow.getTouchIndicator().showTap(vmWindow.getTouchPad().getCursorX(), vmWindow.getTouchPad().getCursorY());
            // No click is sent while in PC mode
            if (!PcModeUtils.isInPCMode(vmWindow)) {
                float mouseX = vmWindow.getTouchPad().getCursorX() + vmWindow.getScrollView().getScrollX();
                float mouseY = vmWindow.getTouchPad().getCursorY() + vmWindow.getScrollView().getScrollY();
                vmWindow.getKeyboardMapper().sendLeftClick(mouseX, mouseY);
                // Stored so a following onDoubleTap2 clicks at the same point.
                lastTapX = mouseX;
                lastTapY = mouseY;
            }
        } else {
            // The indicator works in view coordinates, so the scroll offset is subtracted; the
            // remote move and click use x and y as given.
            vmWindow.getTouchIndicator().showTap(x - vmWindow.getScrollView().getScrollX(), y - vmWindow.getScrollView().getScrollY());
            if (!PcModeUtils.isInPCMode(vmWindow)) {
                vmWindow.sendMouseMove(x, y, vmWindow.isTouchPadMode());
                vmWindow.getKeyboardMapper().sendLeftClick(x, y);
                lastTapX = x;
                lastTapY = y;
            }
        }
    }

    @Override
    public void onGestureRelease() {
        // Resets the scroll baseline and turns scroll-view scrolling back on after onGestureStart
        // turned it off.
        lastY = 0;
        vmWindow.getScrollView().setScrollEnabled(true);
    }

    @Override
    public void onTouchpadMove(int x, int y, long timeDelta) {
        vmWindow.getTouchPad().updateVisibility(TouchPadView.EVENT_WAIT_FOR_READY);

        // A zero time delta becomes 1 so the division below cannot divide by zero.
        if (timeDelta == 0) {
            timeDelta = 1;
        }

        // This is integer division before conversion to float, e.g. x 10 over 4 ms gives 2; with
        // scale 1 the move is (int)(0.2 + 10) = 10.
        float velocityX = x / timeDelta;
        float velocityY = y / timeDelta;
        float s = vmWindow.getCursorScale();
        int moveX = (int) (velocityX * 0.1 * s + x * s);
        int moveY = (int) (velocityY * 0.1 * s + y * s);

        int targetX = (int) (vmWindow.getTouchPad().getCursorX() + moveX);
        int targetY = (int) (vmWindow.getTouchPad().getCursorY() + moveY);

        // Bounds are checked against the content layout's size; a target outside it scrolls the
        // view instead of moving the cursor.
        boolean needsScroll = targetX < 0 || targetX > vmWindow.getContentLayout().getWidth() || targetY < 0 || targetY > vmWindow.getContentLayout().getHeight();

        if (needsScroll) {
            // The cursor would leave the content, so scroll the view instead
            int scrollX = 0;
            int scrollY = 0;
            if (targetX < 0) {
                scrollX = -30;
            } else if (targetX > vmWindow.getContentLayout().getWidth()) {
                scrollX = 30;
            }
            if (targetY < 0) {
                scrollY = -30;
            } else if (targetY > vmWindow.getContentLayout().getHeight()) {
                scrollY = 30;
            }
            // Each out-of-bounds axis scrolls by 30 times the cursor scale, e.g. scale 1.5 gives
            // 45 pixels, and the cursor does not move.
            vmWindow.getScrollView().scrollBy((int) (s * scrollX), (int) (s * scrollY));
        } else {
            vmWindow.moveCursorBy(moveX, moveY, (float) (s - 0.5));
            vmWindow.setLastTouchX(vmWindow.getTouchPad().getCursorX());
            vmWindow.setLastTouchY(vmWindow.getTouchPad().getCursorY());
        }
    }

    @Override
    public void onLongPressStart(float x, float y) {
        // Only marks the press as pending; the button-down waits for a real drag in
        // onLongPressScroll.
        isReleased = false;
        isDragging = false;
        isPressPending = true;
        isMoved = false;
        if (vmWindow.isTouchPadMode()) {
            // pressX and pointerX hold content coordinates, while showPress receives the raw
            // cursor in view coordinates.
            pressX = vmWindow.getTouchPad().getCursorX() + vmWindow.getScrollView().getScrollX();
            pressY = vmWindow.getTouchPad().getCursorY() + vmWindow.getScrollView().getScrollY();
            vmWindow.getTouchIndicator().showPress(vmWindow.getTouchPad().getCursorX(), vmWindow.getTouchPad().getCursorY());
            pointerX = vmWindow.getTouchPad().getCursorX() + vmWindow.getScrollView().getScrollX();
            pointerY = vmWindow.getTouchPad().getCursorY() + vmWindow.getScrollView().getScrollY();
        } else {
            vmWindow.sendMouseMove(x, y, vmWindow.isTouchPadMode());
            vmWindow.getTouchIndicator().showPress(x - vmWindow.getScrollView().getScrollX(), y - vmWindow.getScrollView().getScrollY());
            pressX = x;
            pressY = y;
            pointerX = x;
            pointerY = y;
        }
    }

    @Override
    public void onGestureStart() {
        vmWindow.getScrollView().setScrollEnabled(false);
    }

    @Override
    public void onDoubleFingerTap(float x, float y) {
        // Only touchpad mode sends a right click here; in direct mode a two-finger tap does
        // nothing.
        if (vmWindow.isTouchPadMode()) {
            float mouseX = vmWindow.getTouchPad().getCursorX() + vmWindow.getScrollView().getScrollX();
            float mouseY = vmWindow.getTouchPad().getCursorY() + vmWindow.getScrollView().getScrollY();
            vmWindow.getKeyboardMapper().sendRightClick(mouseX, mouseY);
        }
    }

    @Override
    public void onGestureFinish(float x, float y) {
        // Clearing the pending flag means a long press released without a drag sends neither a
        // button-down nor a button-up.
        isPressPending = false;
        if (vmWindow.isTouchPadMode()) {
            //Removes the style that displays the mouse button being pressed.
            if (!isReleased) {
                vmWindow.getTouchIndicator().clearPressed();
                isReleased = true;
            }
            vmWindow.getTouchIndicator().showRelease();
            pointerX = vmWindow.getTouchPad().getCursorX() + vmWindow.getScrollView().getScrollX();
            pointerY = vmWindow.getTouchPad().getCursorY() + vmWindow.getScrollView().getScrollY();
            // The button-up is sent only after a drag has sent a button-down, so down and up stay
            // paired.
            if (isMoved) vmWindow.getKeyboardMapper().sendMouseEvent(KeyboardMapper.MOUSE_UP, 1, pointerX, pointerY, 0);
        } else {
            //Removes the style that displays the mouse button being pressed.
            if (!isReleased) {
                vmWindow.getTouchIndicator().clearPressed();
                isReleased = true;
            }
            vmWindow.getTouchIndicator().showRelease();
            pointerX = x;
            pointerY = y;
            if (isMoved) vmWindow.getKeyboardMapper().sendMouseEvent(KeyboardMapper.MOUSE_UP, 1, pointerX, pointerY, 0);
        }
    }

    @Override
    public void onDown2() {

    }

    @Override
    public boolean shouldCaptureOnDestroy() {
        return false;
    }
}
