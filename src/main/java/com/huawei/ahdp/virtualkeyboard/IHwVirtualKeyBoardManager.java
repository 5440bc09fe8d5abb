/*
 * Declares the lifecycle and display calls of the virtual keyboard manager: the init overloads set
 * up the context, root view and user id, onDestroy releases them, and the show and hide calls
 * drive the full QWERTY keyboard.
 */
package com.huawei.ahdp.virtualkeyboard;

import android.content.Context;
import android.view.ViewGroup;

public interface IHwVirtualKeyBoardManager {

    void init(Context context);

    void init(Context context, ViewGroup rootView);

    void init(Context context, ViewGroup rootView, String userId);

    void onDestroy();

    void setVirtualKeyListener(OnVirtualKeyListener listener);

    void removeVirtualKeyListener();

    void setSupportQameKeyboard(boolean isSupport);

    void setUserId(String userId);

    /**
     * 展示全键盘
     */
    void showQwertKeyboardView();

    /**
     * 隐藏全键盘
     */
    void hideQwertKeyboardView();

    boolean isShowQwertKeyboard();

}
