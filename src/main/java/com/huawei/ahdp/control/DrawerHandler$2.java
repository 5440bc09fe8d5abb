package com.huawei.ahdp.control;

import android.view.View;

/**
 * 断开桌面点击事件
 */
class DrawerHandler$2 implements View.OnClickListener {
    final DrawerHandler handler;

    DrawerHandler$2(DrawerHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        // Does nothing if no listener is set. Action 0 means disconnect the desktop.
        if (handler.controlCenterListener != null)
            handler.controlCenterListener.onAction(0);
    }
}
