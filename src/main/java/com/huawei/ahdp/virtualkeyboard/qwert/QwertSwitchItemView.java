/*
 * Builds a vertical list of equal-height text rows: one row for each game keyboard passed in, then
 * two fixed rows. A tap on a row does one of three things: it swaps the full keyboard for that
 * game keyboard, opens the keyboard main page, or sends a change-keyboard key press. The listener
 * set through setVirtualKeyListener is read only when a row is tapped. The system-keyboard row
 * calls it directly, and useKeyboard passes it to each CustomKeyBoard it builds. If no listener
 * has been set, the system-keyboard row does nothing and useKeyboard passes null on.
 */
package com.huawei.ahdp.virtualkeyboard.qwert;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;
import com.huawei.ahdp.virtualkeyboard.OnVirtualKeyListener;
import com.huawei.ahdp.virtualkeyboard.constants.VirtualKeyValueConstants;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.game.CustomKeyBoard;

import java.util.ArrayList;

/**
 * List shown above the full keyboard by its switch key: one row per recently used game keyboard,
 * then a row that opens the keyboard main page and a row that switches to the system keyboard.
 */
public class QwertSwitchItemView extends LinearLayout {
    /**
     * Null until setVirtualKeyListener is called. Because the click handlers read it at tap time,
     * setting it after construction still reaches every row.
     */
    private OnVirtualKeyListener virtualKeyListener;

    public QwertSwitchItemView(Context context, ArrayList<GameKeyboard> gameKeyboards) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xE6202226);
        // Rows are added in list order, so an empty list leaves only the two fixed rows.
        for (final GameKeyboard gameKeyboard : gameKeyboards) {
            addRow(gameKeyboard.getLocalizedName(context), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    useKeyboard(gameKeyboard);
                }
            });
        }
        addRow(context.getString(R.string.hw_switch_more_keyboards), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both steps go through the manager singleton: the full keyboard is hidden first,
                // then the main page is shown.
                HwVirtualKeyBoardManager.getInstance().hideQwertKeyboardView();
                HwVirtualKeyBoardManager.getInstance().showMainPage();
            }
        });
        addRow(context.getString(R.string.hw_switch_system_keyboard), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (virtualKeyListener != null) {
                    // A down followed by an up of the same code, so the receiver sees one whole
                    // key press. Without a listener the tap is ignored.
                    virtualKeyListener.onKeyDown(VirtualKeyValueConstants.CHANGE_KEYBOARD_KEYCODE);
                    virtualKeyListener.onKeyUp(VirtualKeyValueConstants.CHANGE_KEYBOARD_KEYCODE);
                }
            }
        });
    }

    private void addRow(String title, OnClickListener listener) {
        TextView row = new TextView(getContext());
        row.setText(title);
        row.setTextColor(Color.WHITE);
        row.setGravity(Gravity.CENTER);
        row.setOnClickListener(listener);
        // A height of 0 with weight 1 splits the list's height evenly. With three game keyboards
        // there are five rows, and each gets a fifth of the height.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Replaces the full keyboard by the chosen game keyboard in use mode; official keyboards
     * cannot be edited from there.
     */
    private void useKeyboard(GameKeyboard gameKeyboard) {
        CustomKeyBoard customKeyBoard = new CustomKeyBoard(getContext());
        // The listener is passed as it is now, so a later setVirtualKeyListener call does not
        // reach a keyboard that was already built here.
        customKeyBoard.setVirtualKeyListener(virtualKeyListener);
        customKeyBoard.setGameKeyboard(gameKeyboard);
        customKeyBoard.setKeyboardMode(gameKeyboard.isOfficial() ? CustomKeyBoard.USE_FINAL_MODE
                : CustomKeyBoard.USE_MODE);
        // Same order as the main-page row: the full keyboard is hidden through the manager before
        // the game keyboard is handed to it.
        HwVirtualKeyBoardManager.getInstance().hideQwertKeyboardView();
        HwVirtualKeyBoardManager.getInstance().showKeyBoard(customKeyBoard);
    }

    public void setVirtualKeyListener(OnVirtualKeyListener listener) {
        virtualKeyListener = listener;
    }
}
