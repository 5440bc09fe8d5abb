/*
 * Wires the drawer's control-center UI inside an existing fragment view. The constructor sets up a
 * two-tab FragmentTabHost hosting ControllerFragment and MyDeskFragment, and styles the tab
 * indicators so the current tab has white text and a visible underline while the other is gray
 * with its line hidden. Disconnect and settings clicks are forwarded to one registered
 * ControlCenterListener as action codes 0 and 1. The listener may be set after construction;
 * clicks made before then are ignored.
 */
package com.huawei.ahdp.control;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.utils.Log;

public class DrawerHandler {

    private String logTag = "DrawerHandler";

    FragmentTabHost tabHost;

    private TextView disconnectView;

    private ImageView settingsView;

    Activity activity;

    public interface ControlCenterListener {
        /**
         * 抽屉菜单回调事件
         * @param actionType 事件类型。0：断开桌面；1：打开设置
         */
        void onAction(int actionType);
    }

    /**
     * Null until setControlCenterListener is called; both click handlers check it, so clicks are
     * dropped while it is unset.
     */
    ControlCenterListener controlCenterListener = null;

    /**
     * 控制中心菜单控制类
     *
     * @param fragment fragment变量
     */
    public DrawerHandler(Fragment fragment) {
        Log.i(logTag, "Begin init view");

        activity = fragment.getActivity();
        // Views are looked up under fragment.getView(), so that view must already exist when this
        // constructor runs.
        tabHost = fragment.getView().findViewById(android.R.id.tabhost);
        // setup must run before addTab; the child fragments are placed into
        // android.R.id.tabcontent through this fragment's child fragment manager.
        tabHost.setup(activity, fragment.getChildFragmentManager(), android.R.id.tabcontent);

        disconnectView = fragment.getView().findViewById(R.id.tv_disconnect);
        settingsView = fragment.getView().findViewById(R.id.iv_settings);

        disconnectView.setOnClickListener(new DisconnectClick(this));

        settingsView.setOnClickListener(new SettingsClick(this));

        // Fallback titles, replaced by the string resources whenever activity is not null.
        String tab_title1 = "控制中心";
        String tab_title2 = "我的桌面";
        if (activity != null) {
            tab_title1 = activity.getResources().getString(R.string.control_center);
            tab_title2 = activity.getResources().getString(R.string.control_mydesk);
        }

        TabHost.TabSpec tabIn = tabHost.newTabSpec("tab_control_center");
        // Tab 0 is built already highlighted because it is the initial current tab and
        // onTabChanged only restyles indicators when the tab changes.
        tabIn.setIndicator(createTabView(0, tab_title1));
        tabHost.addTab(tabIn, ControllerFragment.class, null);

        TabHost.TabSpec tabInt = tabHost.newTabSpec("tab_control_mydesk");
        tabInt.setIndicator(createTabView(1, tab_title2));
        tabHost.addTab(tabInt, MyDeskFragment.class, null);

        tabHost.setOnTabChangedListener(new TabHighlighter(this));
    }


    /**
     * 创建tab view
     *
     * @param position   tab的位置， 0代表：”控制中心“ 1代表：”我的桌面“
     * @param title tab显示的title
     *
     * @return view view对象
     */
    public View createTabView(int position, String title) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.tab_item, null);

        RelativeLayout relativeLayout = view.findViewById(R.id.tab_item_root);
        TextView tab_text = relativeLayout.findViewById(R.id.tv_tab);
        View mTabLabel = relativeLayout.findViewById(R.id.tab_line);

        // Only position 0 gets the highlighted style; any other position is built gray with its
        // underline gone.
        if (position == 0) {
            tab_text.setTextColor(Color.WHITE);
            mTabLabel.setVisibility(View.VISIBLE);
        } else {
            tab_text.setTextColor(ContextCompat.getColor(activity, R.color.Color_tab_gray));
            mTabLabel.setVisibility(View.GONE);
        }

        tab_text.setText(title);
        return relativeLayout;
    }

    /**
     * 隐藏第二个tab（我的桌面）
     */
    public void hideSecondTabLine() {
        if (tabHost != null) {
            // Index 1 is the second indicator added in the constructor; the whole indicator is
            // made INVISIBLE, so it keeps its space, and nothing happens if fewer than two tabs
            // exist.
            View tabIndicator = tabHost.getTabWidget().getChildAt(1);
            if (tabIndicator != null) {
                tabIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 侧边抽屉点击事件的监听器注册
     *
     * @param listener 事件监听器，回调事件类型 1：打开设置；0：断开桌面
     */
    public void setControlCenterListener(ControlCenterListener listener) {
        Log.i(logTag, "Begin set DrawerHandler listener, controlCenterListener:" + listener);
        this.controlCenterListener = listener;
    }

    private class TabHighlighter implements TabHost.OnTabChangeListener {
        final DrawerHandler handler;

        TabHighlighter(DrawerHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onTabChanged(String s) {
            // Restyles every indicator on each change: the one at getCurrentTab becomes white with
            // its line shown, all others gray with the line gone; switching to tab 1 makes index 1
            // white and index 0 gray.
            TabWidget tw = handler.tabHost.getTabWidget();
            for (int i = 0; i < tw.getChildCount(); i++) {
                View view = tw.getChildAt(i);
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

    /**
     * 断开桌面点击事件
     */
    private class DisconnectClick implements View.OnClickListener {
        final DrawerHandler handler;

        DisconnectClick(DrawerHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onClick(View view) {
            // Action code 0 means disconnect the desktop.
            if (handler.controlCenterListener != null)
                handler.controlCenterListener.onAction(0);
        }
    }

    /**
     * 设置点击事件
     */
    private class SettingsClick implements View.OnClickListener {
        final DrawerHandler handler;

        SettingsClick(DrawerHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onClick(View view) {
            // Action code 1 means open the settings.
            if (handler.controlCenterListener != null)
                handler.controlCenterListener.onAction(1);
        }
    }
}
