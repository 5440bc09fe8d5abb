/*
 * Turns extend key bar button indices into key strokes sent through KeyboardMapper, and positions
 * the bar and sizes the session content layout around it. onKeyToggled dispatches on the index.
 * Alt, Shift, Ctrl and Meta are toggles that follow the down flag and record it in modifierDown,
 * which isModifierDown exposes. Shortcuts press their keys and release them in reverse order. The
 * layout methods place the bar by translationY: screen height minus the 44dp bar height, the notch
 * size and, in portrait only, the status bar height. In PC mode they change nothing.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.session.SessionExtendKeyBar;
import com.huawei.ahdp.session.SrFrameLayout;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.settings.ExtendKeySettings;
import com.huawei.ahdp.utils.ModelUtils;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;

/**
 * The class for ExtendKeyBarListener
 */
public class ExtendKeyBarHandler implements SessionExtendKeyBar.ExtendKeyBarListener {
    /**
     * Every read and write of bar, content layout and keyboard state goes through this session
     * activity.
     */
    private final VmWindow vmWindow;
    /**
     * Fetched once at construction, so every key event from this handler goes to that mapper
     * instance.
     */
    private final KeyboardMapper keyboardMapper;
    private final FullScreenUtils fullScreenUtils;

    /**
     * One flag shared by all four toggle modifiers, so the latest toggle wins; Ctrl down followed
     * by Shift up leaves it false.
     */
    private boolean modifierDown = false;

    /**
     * the constructor function
     *
     * @param activity session activity
     */
    public ExtendKeyBarHandler(Activity activity) {
        vmWindow = (VmWindow) activity;
        // Supplies the screen heights that both bar layout methods start from.
        fullScreenUtils = new FullScreenUtils(activity);
        keyboardMapper = vmWindow.getKeyboardMapper();
    }

    @Override
    public void onKeyToggled(int key, boolean down) {
        // key is the bar button index; down only matters for the toggle cases 0, 2, 3 and 36.
        switch (key) {
            case 0:
                // Alt stays pressed on the remote side from the down toggle until the up toggle.
                if (down) {
                    keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_ALT_LEFT, KeyboardMapper.KEY_DOWN);
                } else {
                    keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_ALT_LEFT, KeyboardMapper.KEY_UP);
                }
                modifierDown = down;
                break;
            case 1:
                // Meta here is a single click, and the bar collapses afterwards.
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_META_LEFT);
                vmWindow.collapseExtendKeys();
                break;
            case 2:
                if (down) {
                    keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_SHIFT_LEFT, KeyboardMapper.KEY_DOWN);
                } else {
                    keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_SHIFT_LEFT, KeyboardMapper.KEY_UP);
                }
                modifierDown = down;
                break;
            case 3:
                if (down) {
                    keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_DOWN);
                } else {
                    keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_UP);
                }
                modifierDown = down;
                break;
            case 4:
                // Ctrl goes down before the letter and up after it, so the remote side sees
                // Ctrl+C; cases 5, 6, 7 and 9 repeat this order with V, Z, S and Escape.
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_C, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_C, KeyboardMapper.KEY_UP);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_UP);
                break;
            case 5:
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_V, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_V, KeyboardMapper.KEY_UP);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_UP);
                break;
            case 6:
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_Z, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_Z, KeyboardMapper.KEY_UP);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_UP);
                break;
            case 7:
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_S, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_S, KeyboardMapper.KEY_UP);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_UP);
                break;
            case 8:
                // Ctrl+Alt+Del is handed to the session state instead of being sent as a key
                // sequence.
                SessionState.getInstance().processCtrlAltDel();
                break;
            case 9:
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_ESCAPE, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_ESCAPE, KeyboardMapper.KEY_UP);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_UP);
                break;
            case 10:
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_ESCAPE);
                vmWindow.collapseExtendKeys();
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                // Keys 11 to 22 are F1 to F12
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_F1 + key - 11);
                vmWindow.collapseExtendKeys();
                break;
            case 23:
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_TAB);
                vmWindow.collapseExtendKeys();
                break;
            case 24:
                // Alt wraps one Tab press and release, giving a single Alt+Tab.
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_ALT_LEFT, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_TAB, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_TAB, KeyboardMapper.KEY_UP);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_ALT_LEFT, KeyboardMapper.KEY_UP);
                break;
            case 25:
                // Cases 25 to 34 send their key without collapsing the bar, unlike Escape, Tab and
                // the function keys.
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_MOVE_HOME);
                break;
            case 26:
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_PAGE_DOWN);
                break;
            case 27:
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_PAGE_UP);
                break;
            case 28:
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_DPAD_UP);
                break;
            case 29:
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            case 30:
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_DPAD_LEFT);
                break;
            case 31:
                keyboardMapper.sendKeyClick(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            case 32:
                keyboardMapper.sendSpaceKey();
                break;
            case 33:
                // Ctrl and Shift are pressed together, then released in reverse order, with no
                // other key between.
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_SHIFT_LEFT, KeyboardMapper.KEY_DOWN);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_SHIFT_LEFT, KeyboardMapper.KEY_UP);
                keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_CTRL_LEFT, KeyboardMapper.KEY_UP);
                break;
            case 34:
                // There is no case 35, so index 35 and any index outside the list fall through to
                // default and send nothing.
                keyboardMapper.sendWindowsKey();
                break;
            case 36:
                // Meta as a toggle collapses the bar only when pressed; release just lifts the
                // key.
                if (down) {
                    keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_META_LEFT, KeyboardMapper.KEY_DOWN);
                    vmWindow.collapseExtendKeys();
                } else {
                    keyboardMapper.sendKeyAction(KeyEvent.KEYCODE_META_LEFT, KeyboardMapper.KEY_UP);
                }
                modifierDown = down;
                break;
            default:
                break;
        }
    }

    @Override
    public void onReleaseAll() {
        // close smart IME of phone before opening Extend Key Bar Settings.
        vmWindow.hideKeyboard();
        // The system keyboard is marked as wanted before the settings screen opens; request code 1
        // identifies its result.
        vmWindow.setSystemKeyboardWanted(true);
        Intent intent = new Intent(vmWindow, ExtendKeySettings.class);
        // Reorder to front brings an existing settings activity forward instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        vmWindow.startActivityForResult(intent, 1);
    }

    @Override
    public void onPinChanged(boolean isPinned) {
        // Unpinning only hides the bar when not in PC mode and no keyboard is visible; a pinned
        // state or an open keyboard keeps the current layout.
        if (PcModeUtils.isInPCMode(vmWindow) || isPinned
            || vmWindow.isKeyboardVisible()) {
            return;
        }

        hideExtendKeyBar();
        SrFrameLayout srFrameLayout = vmWindow.getContentLayout();
        ViewGroup.LayoutParams layoutParams = srFrameLayout.getLayoutParams();
        // Content gets the full container height again, taking back the space the pinned bar used.
        layoutParams.height = vmWindow.getContainerLayout().getHeight();
        srFrameLayout.setLayoutParams(layoutParams);
        vmWindow.setContentLayout(srFrameLayout);
        vmWindow.refreshSessionLayout();
    }

    /**
     * Hide extend key bar.
     */
    public void hideExtendKeyBar() {
        SessionExtendKeyBar extendKeyBar = vmWindow.getExtendKeyBar();
        // GONE rather than INVISIBLE, so the bar takes no layout space.
        extendKeyBar.setVisibility(View.GONE);
    }

    /**
     * Layout Extend Key Bar above .
     */
    public void layoutExtendKeyBarAbove() {
        if (PcModeUtils.isInPCMode(vmWindow)) {
            return;
        }
        // The notch size is taken off the bar position so the bar is not drawn under the cutout.
        int extendKeyBarHigh = ModelUtils.getNotchSize(vmWindow);
        // Converts 44dp to pixels; at density 3.0 the bar is 132 px tall.
        int extendKeyBarHeight = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 44, vmWindow.getResources().getDisplayMetrics());
        SrFrameLayout srFrameLayout = vmWindow.getContentLayout();
        ViewGroup.LayoutParams layoutParams = srFrameLayout.getLayoutParams();
        // Content fills the container, less the bar height only when the bar is pinned, so an
        // unpinned bar overlaps the content.
        layoutParams.height = vmWindow.getContainerLayout().getHeight();
        if (vmWindow.getExtendKeyBar().isPinned()) {
            layoutParams.height = layoutParams.height - extendKeyBarHeight;
        }
        srFrameLayout.setLayoutParams(layoutParams);
        vmWindow.setContentLayout(srFrameLayout);
        // layout if the bar is covered by status bar
        boolean portrait = vmWindow.getResources().getConfiguration()
            .orientation == Configuration.ORIENTATION_PORTRAIT;
        // The status bar height counts only in portrait; landscape uses 0.
        int statusBarHeight = portrait ? DisplayUtil.getStatusBarHeight(vmWindow) : 0;

        // Example: real height 2340, bar 132, notch 80, landscape status 0 gives an offset of
        // 2128, so the bar ends at the bottom of the screen.
        int beginCordinate = fullScreenUtils.getRealScreenHeight() - extendKeyBarHeight
            - extendKeyBarHigh - statusBarHeight;
        SessionExtendKeyBar extendKeyBar = vmWindow.getExtendKeyBar();
        extendKeyBar.setTranslationY(beginCordinate);
        vmWindow.setExtendKeyBar(extendKeyBar);
    }

    /**
     * Whether the modifier is down.
     * @return The modifier is down if return true.
     */
    public boolean isModifierDown() {
        return modifierDown;
    }

    /**
     * Layout the extend key bar on the keyboard.
     */
    public void layoutExtendKeyBarOnKeyboard() {
        if (PcModeUtils.isInPCMode(vmWindow)) {
            return;
        }
        // A keyboard height under 100 px counts as no keyboard, and the bar stays where it is.
        if (vmWindow.getKeyboardHeight() < 100) {
            return;
        }
        // Unlike layoutExtendKeyBarAbove, this uses getScreenHeight rather than the real screen
        // height.
        int screenHeight = fullScreenUtils.getScreenHeight();
        int extendKeyBarHigh = ModelUtils.getNotchSize(vmWindow);
        int extendKeyBarHeight = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 44, vmWindow.getResources().getDisplayMetrics());
        // layout if the bar is covered by status bar
        boolean portrait = vmWindow.getResources().getConfiguration()
            .orientation == Configuration.ORIENTATION_PORTRAIT;
        int statusBarHeight = portrait ? DisplayUtil.getStatusBarHeight(vmWindow) : 0;

        // Example: screen 2200, keyboard 800, bar 132, notch 0, portrait status bar 80 gives 1188,
        // which puts the bar just above the keyboard.
        int beginCordinate = screenHeight - vmWindow.getKeyboardHeight() - extendKeyBarHeight
            - extendKeyBarHigh - statusBarHeight;
        SessionExtendKeyBar extendKeyBar = vmWindow.getExtendKeyBar();
        extendKeyBar.setTranslationY(beginCordinate);
        extendKeyBar.setVisibility(View.VISIBLE);
        vmWindow.setExtendKeyBar(extendKeyBar);
        // resize the sr container layout
        SrFrameLayout srFrameLayout = vmWindow.getContentLayout();
        ViewGroup.LayoutParams layoutParams = srFrameLayout.getLayoutParams();
        // The content ends where the bar begins, so the keyboard and bar cover none of the session
        // view.
        layoutParams.height = beginCordinate;
        srFrameLayout.setLayoutParams(layoutParams);
        vmWindow.setContentLayout(srFrameLayout);
    }
}
