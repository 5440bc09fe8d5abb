package com.huawei.ahdp.control;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.huawei.ahdp.core.R;

class DrawerHandler$1 implements TabHost.OnTabChangeListener {
    final DrawerHandler handler;

    DrawerHandler$1(DrawerHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onTabChanged(String s) {
        TabWidget tw = handler.tabHost.getTabWidget();
        for (int i = 0; i < tw.getChildCount(); i++) {
            View view = tw.getChildAt(i);
            // All tabs are restyled on every change. The current tab gets white text and an
            // underline; the rest get gray text with the underline gone.
            if (i == handler.tabHost.getCurrentTab()) {
                TextView text = view.findViewById(R.id.tv_tab);
                text.setTextColor(Color.WHITE);
                View mTabLabel = view.findViewById(R.id.tab_line);
                mTabLabel.setVisibility(View.VISIBLE);
            } else {
                TextView text = view.findViewById(R.id.tv_tab);
                text.setTextColor(ContextCompat.getColor(handler.activity, R.color.Color_tab_gray));
                View mTabLabel = view.findViewById(R.id.tab_line);
                mTabLabel.setVisibility(View.GONE);
            }
        }

    }
}
