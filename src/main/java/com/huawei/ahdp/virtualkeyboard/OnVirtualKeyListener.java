package com.huawei.ahdp.virtualkeyboard;

/**
 * Listener for virtual keys related events
 *
 */

public interface OnVirtualKeyListener {

    /**
     * Interface for send key down event
     *
     * @param virtualKeyCode the key code
     */
    void onKeyDown(int virtualKeyCode);

    /**
     * Interface for send key up event
     *
     * @param virtualKeyCode the key code
     */
    void onKeyUp(int virtualKeyCode);

    /**
     * Interface for send mouse scroll event
     */
    void onMouseScroll(int scrollPage, int type);
}
