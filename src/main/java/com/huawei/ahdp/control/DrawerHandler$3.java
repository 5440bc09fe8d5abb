package com.huawei.ahdp.control;

import android.view.View;

/**
 * 设置点击事件
 */
class DrawerHandler$3 implements View.OnClickListener {
    final DrawerHandler handler;

    DrawerHandler$3(DrawerHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        // Does nothing if no listener is set. Action 1 means open settings.
        if (handler.controlCenterListener != null)
            handler.controlCenterListener.onAction(1);
    }
}
