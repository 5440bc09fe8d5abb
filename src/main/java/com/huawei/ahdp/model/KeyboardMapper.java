package com.huawei.ahdp.model;

import android.util.SparseIntArray;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Turns Android key codes, typed characters, clicks and pointer moves into the engine's input
 * calls. Keys go out as Windows virtual-key codes with flag 5 for down and 6 for up; pointer
 * positions are view coordinates, scaled to desktop pixels. A V1 session (SessionState holding a
 * native handle) gets them through SessionState and LibHDP, otherwise they go to the V2 engine
 * through HdpNatives.
 */
public class KeyboardMapper {
    public static final int KEY_DOWN = 5;
    public static final int KEY_UP = 6;

    public static final int MOUSE_DOWN = 0;
    public static final int MOUSE_UP = 1;
    public static final int MOUSE_MOVE = 7;
    public static final int MOUSE_WHEEL = 8;

    /** Android key code to Windows virtual-key code; filled once by init. */
    private static final SparseIntArray VK_MAP = new SparseIntArray();

    private static KeyCharacterMap charMap;

    /* 1 / zoom of the session view */
    private float pointerScale = 1;

    /* per-axis ratio between the zoomed view and the desktop */
    private float scaleRatioX = 1;
    private float scaleRatioY = 1;

    /* position mode handed to the V2 engine with each mouse event */
    private int pointerMode = 0;

    /* the pointer is a finger, not a mouse: the remote cursor is moved to a press first */
    private boolean touchMode = false;

    public void init() {
        // The map is static and shared by all instances. The size check makes repeated init calls
        // do nothing after the first.
        synchronized (VK_MAP) {
            if (VK_MAP.size() != 0) {
                return;
            }
            for (int i = 0; i < 26; i++) {
                // Key codes A to Z are consecutive, and so are virtual keys 0x41 to 0x5A. For
                // example, KEYCODE_A + 3 (D) maps to 0x44.
                VK_MAP.put(KeyEvent.KEYCODE_A + i, 0x41 + i);
            }
            for (int i = 0; i < 10; i++) {
                // Top-row digits map to 0x30 to 0x39, and numpad digits to 0x60 to 0x69.
                VK_MAP.put(KeyEvent.KEYCODE_0 + i, 0x30 + i);
                VK_MAP.put(KeyEvent.KEYCODE_NUMPAD_0 + i, 0x60 + i);
            }
            for (int i = 0; i < 12; i++) {
                // F1 to F12 map to 0x70 to 0x7B.
                VK_MAP.put(KeyEvent.KEYCODE_F1 + i, 0x70 + i);
            }
            // Both Enter keys map to 0x0D, so the session cannot tell them apart.
            int[][] keys = {
                {KeyEvent.KEYCODE_DEL, 0x08}, {KeyEvent.KEYCODE_TAB, 0x09},
                {KeyEvent.KEYCODE_ENTER, 0x0D}, {KeyEvent.KEYCODE_NUMPAD_ENTER, 0x0D},
                {KeyEvent.KEYCODE_BREAK, 0x13}, {KeyEvent.KEYCODE_CAPS_LOCK, 0x14},
                {KeyEvent.KEYCODE_ESCAPE, 0x1B}, {KeyEvent.KEYCODE_SPACE, 0x20},
                {KeyEvent.KEYCODE_PAGE_UP, 0x21}, {KeyEvent.KEYCODE_PAGE_DOWN, 0x22},
                {KeyEvent.KEYCODE_MOVE_END, 0x23}, {KeyEvent.KEYCODE_MOVE_HOME, 0x24},
                {KeyEvent.KEYCODE_DPAD_LEFT, 0x25}, {KeyEvent.KEYCODE_DPAD_UP, 0x26},
                {KeyEvent.KEYCODE_DPAD_RIGHT, 0x27}, {KeyEvent.KEYCODE_DPAD_DOWN, 0x28},
                {KeyEvent.KEYCODE_SYSRQ, 0x2C}, {KeyEvent.KEYCODE_INSERT, 0x2D},
                {KeyEvent.KEYCODE_FORWARD_DEL, 0x2E}, {KeyEvent.KEYCODE_META_LEFT, 0x5B},
                {KeyEvent.KEYCODE_META_RIGHT, 0x5C}, {KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 0x6A},
                {KeyEvent.KEYCODE_NUMPAD_ADD, 0x6B}, {KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 0x6D},
                {KeyEvent.KEYCODE_NUMPAD_DOT, 0x6E}, {KeyEvent.KEYCODE_NUMPAD_DIVIDE, 0x6F},
                {KeyEvent.KEYCODE_NUM_LOCK, 0x90}, {KeyEvent.KEYCODE_SCROLL_LOCK, 0x91},
                {KeyEvent.KEYCODE_SHIFT_LEFT, 0xA0}, {KeyEvent.KEYCODE_SHIFT_RIGHT, 0xA1},
                {KeyEvent.KEYCODE_CTRL_LEFT, 0xA2}, {KeyEvent.KEYCODE_CTRL_RIGHT, 0xA3},
                {KeyEvent.KEYCODE_ALT_LEFT, 0xA4}, {KeyEvent.KEYCODE_ALT_RIGHT, 0xA5},
                {KeyEvent.KEYCODE_SEMICOLON, 0xBA}, {KeyEvent.KEYCODE_EQUALS, 0xBB},
                {KeyEvent.KEYCODE_COMMA, 0xBC}, {KeyEvent.KEYCODE_MINUS, 0xBD},
                {KeyEvent.KEYCODE_PERIOD, 0xBE}, {KeyEvent.KEYCODE_SLASH, 0xBF},
                {KeyEvent.KEYCODE_GRAVE, 0xC0}, {KeyEvent.KEYCODE_LEFT_BRACKET, 0xDB},
                {KeyEvent.KEYCODE_BACKSLASH, 0xDC}, {KeyEvent.KEYCODE_RIGHT_BRACKET, 0xDD},
                {KeyEvent.KEYCODE_APOSTROPHE, 0xDE},
            };
            for (int[] key : keys) {
                VK_MAP.put(key[0], key[1]);
            }
        }
    }

    /**
     * Windows virtual-key code for an Android key code, or 0 when the key has none.
     */
    public static int toVirtualKey(int keyCode) {
        // Key codes absent from the map return the default 0.
        return VK_MAP.get(keyCode, 0);
    }

    /**
     * A key from the soft keyboard; true when it reached the session.
     */
    public boolean processKeyEvent(int keyCode, int action) {
        return sendKeyEvent(keyCode, action, 0);
    }

    public boolean sendKeyEvent(int keyCode, int action) {
        return sendKeyEvent(keyCode, action, 0);
    }

    /**
     * Sends one key down (5) or up (6); lockState carries the caps/num/scroll lock bits of
     * HdpNatives for the V2 engine. Keys without a virtual-key code are not sent (false).
     */
    public boolean sendKeyEvent(int keyCode, int action, int lockState) {
        int vk = toVirtualKey(keyCode);
        if (vk == 0) {
            return false;
        }
        SessionState state = SessionState.getInstance();
        if (state.hasSession()) {
            // A V1 session gets the 5 or 6 flag unchanged.
            state.processVirtualKey(vk, action);
        } else {
            // The V2 engine gets 1 for KEY_DOWN and 0 for any other action.
            HdpNatives.nHdpInputKeyboardEvent(vk, action == KEY_DOWN ? 1 : 0, lockState);
        }
        return true;
    }

    public void sendKeyAction(int keyCode, int action) {
        sendKeyEvent(keyCode, action, 0);
    }

    /** Down then up of one key. */
    public void sendKeyClick(int keyCode) {
        sendKeyEvent(keyCode, KEY_DOWN, 0);
        sendKeyEvent(keyCode, KEY_UP, 0);
    }

    public void sendKeyCode(int keyCode) {
        sendKeyClick(keyCode);
    }

    public void sendSpaceKey() {
        sendKeyClick(KeyEvent.KEYCODE_SPACE);
    }

    public void sendWindowsKey() {
        sendKeyClick(KeyEvent.KEYCODE_META_LEFT);
    }

    /** Win+D, which shows the desktop. */
    public void sendDesktopShortcut() {
        // Win goes down before D and comes up after it, so the session sees the two keys as one
        // chord.
        sendKeyEvent(KeyEvent.KEYCODE_META_LEFT, KEY_DOWN, 0);
        sendKeyEvent(KeyEvent.KEYCODE_D, KEY_DOWN, 0);
        sendKeyEvent(KeyEvent.KEYCODE_D, KEY_UP, 0);
        sendKeyEvent(KeyEvent.KEYCODE_META_LEFT, KEY_UP, 0);
    }

    /**
     * Types a character as the key strokes a US keyboard needs for it (with shift where needed),
     * so it combines with a held modifier; a character no key produces is inserted as unicode.
     */
    public void sendChar(char c) {
        if (charMap == null) {
            // Loaded on first use and kept in a static field, so later calls reuse it.
            charMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        }
        KeyEvent[] events = charMap.getEvents(new char[]{c});
        boolean mapped = events != null && events.length > 0;
        if (mapped) {
            for (KeyEvent event : events) {
                // If any event lacks a virtual-key code, the whole character goes as unicode, so
                // no partial key sequence is sent.
                if (toVirtualKey(event.getKeyCode()) == 0) {
                    mapped = false;
                }
            }
        }
        if (!mapped) {
            SessionState state = SessionState.getInstance();
            if (state.hasSession()) {
                // The cast keeps all 16 bits of the char. Characters from 0x8000 upward become
                // negative shorts with the same bits.
                state.insertUnicode((short) c, 2);
            } else {
                HdpNatives.nHdpInputInsertUnicode((short) c, 2);
            }
            return;
        }
        // Shift comes as key events of its own or only as the meta state of the key; in the
        // second case it is pressed around the key here.
        boolean shiftHeld = false;
        for (KeyEvent event : events) {
            int code = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            // Shift is added only for a non-modifier key whose meta state has shift on and no
            // modifier event is currently held down.
            boolean addShift = !KeyEvent.isModifierKey(code) && !shiftHeld
                    && (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;
            if (KeyEvent.isModifierKey(code)) {
                // Any modifier, not only shift, sets shiftHeld on down and clears it on up.
                shiftHeld = down;
            }
            if (addShift && down) {
                sendKeyEvent(KeyEvent.KEYCODE_SHIFT_LEFT, KEY_DOWN, 0);
            }
            sendKeyEvent(code, down ? KEY_DOWN : KEY_UP, 0);
            if (addShift && !down) {
                sendKeyEvent(KeyEvent.KEYCODE_SHIFT_LEFT, KEY_UP, 0);
            }
        }
    }

    public void sendLeftClick(float x, float y) {
        sendMouseEvent(MOUSE_DOWN, 1, x, y, 0);
        sendMouseEvent(MOUSE_UP, 1, x, y, 0);
    }

    public void sendRightClick(float x, float y) {
        sendMouseEvent(MOUSE_DOWN, 2, x, y, 0);
        sendMouseEvent(MOUSE_UP, 2, x, y, 0);
    }

    public void sendMouseEvent(int type, int button, int x, int y, int data) {
        sendMouseEvent(type, button, (float) x, (float) y, data);
    }

    /**
     * One mouse event at a view position: type 0 press, 1 release, 7 move, 8 wheel (data is the
     * wheel step); button 1 left, 2 right, 4 middle.
     */
    public void sendMouseEvent(int type, int button, float x, float y, int data) {
        // For example, zoom 2 gives pointerScale 0.5, so view x 401 with ratio 1 becomes 200.5,
        // which Math.round turns into 201.
        int desktopX = Math.round(x * pointerScale * scaleRatioX);
        int desktopY = Math.round(y * pointerScale * scaleRatioY);
        SessionState state = SessionState.getInstance();
        if (state.hasSession()) {
            state.processMouseEvent(desktopX, desktopY, type, button, data);
        } else {
            HdpNatives.InputMouseData mouseData = new HdpNatives.InputMouseData();
            mouseData.setMousePosMode(pointerMode);
            mouseData.setPosX(desktopX);
            mouseData.setPosY(desktopY);
            mouseData.setMouseEvent(type);
            mouseData.setMouseButton(button);
            mouseData.setMouseData(data);
            HdpNatives.nHdpInputMouseEvent(mouseData);
        }
    }

    /**
     * A press or release of every button in the mask, one event per button.
     */
    public void sendMouseButtonEvent(int type, int buttons, float x, float y, int data) {
        // Tests bits 1, 2 and 4 in that order. Mask 3 sends left, then right, and bits above 4 are
        // ignored.
        for (int button = 1; button <= 4; button <<= 1) {
            if ((buttons & button) != 0) {
                sendMouseEvent(type, button, x, y, data);
            }
        }
    }

    /**
     * Pointer input from a touch screen or mouse; press and release carry a button mask. In touch
     * mode the remote cursor is moved to a press before it.
     */
    public void sendPointerEvent(int type, int buttons, float x, float y, int data) {
        if (type != MOUSE_DOWN && type != MOUSE_UP) {
            // Moves and wheel pass the buttons value straight through as the button argument.
            sendMouseEvent(type, buttons, x, y, data);
            return;
        }
        if (touchMode && type == MOUSE_DOWN) {
            // The move carries button 0, so only the cursor position changes before the press.
            sendMouseEvent(MOUSE_MOVE, 0, x, y, 0);
        }
        sendMouseButtonEvent(type, buttons, x, y, data);
    }

    public void setPointerScale(float scale) {
        pointerScale = scale;
    }

    public void setCoordinateScale(float scale) {
        // Sets the same field as setPointerScale. scaleRatioX and scaleRatioY are untouched.
        pointerScale = scale;
    }

    public void setScaleRatio(float scale) {
        // The one-argument form sets pointerScale, not the per-axis ratios.
        pointerScale = scale;
    }

    public void setScaleRatio(float ratioX, float ratioY) {
        // Both start at 1 and multiply with pointerScale for every mouse event.
        scaleRatioX = ratioX;
        scaleRatioY = ratioY;
    }

    public void setPointerMode(int mode) {
        pointerMode = mode;
    }

    public void setTouchMode(boolean touch) {
        touchMode = touch;
    }
}
