/*
 * Callback that receives the soft keyboard height and screen orientation.
 */
package com.huawei.ahdp.utils.vkeyboard;

public interface KeyboardHeightObserver {

    void onKeyboardHeightChanged(int height, int orientation);
}
