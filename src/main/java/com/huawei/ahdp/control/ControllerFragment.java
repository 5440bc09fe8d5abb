/*
 * Builds the control-center settings panel and keeps each control in step with a persisted
 * HDPSettings value. onViewCreated reads each stored value once to set the starting state of the
 * item views and the cursor slider, then attaches one listener per item; each toggle listener
 * flips its view's selection and writes 1 or 0 back under its own key. The three resolution items
 * act as a single choice: their listeners clear every view held in itemStates, select their own,
 * store 0, 1 or 2 and copy part of the item text into the expandable header. Every listener
 * reaches the settings through the activity captured in onCreate.
 */
package com.huawei.ahdp.control;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ControllerFragment extends Fragment {

    private View rootView;
    /**
     * Captured in onCreate and used as the context for every HDPSettings read and write, including
     * those made later from the click listeners.
     */
    Activity activity;
    // 分辨率选项，点击时用于清除所有选项的选中状态
    Map<View, Boolean> itemStates = new HashMap<>();

    public static Fragment newInstance() {
        return new ControllerFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached and returned again on later onCreateView calls, so
        // onViewCreated re-binds the same view objects; because the same three resolution views
        // are put into itemStates again, that map keeps exactly three keys.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_controller, container, false);
        }
        // A reused view may still be attached to the container from an earlier pass; it is
        // detached first because Android refuses to add a view that already has a parent.
        ViewGroup parentView = (ViewGroup) rootView.getParent();
        if (parentView != null) {
            parentView.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ItemView itemView = rootView.findViewById(R.id.item_view_internet_delay);
        // Only a stored value of exactly 1 counts as on; 0 or any other value shows the item
        // unselected with the normal icon.
        boolean isSelected = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_SHOW_DELAY) == 1 ? true : false;
        itemView.setItemSelected(isSelected);
        if (isSelected) {
            Drawable drawable = getResources().getDrawable(R.drawable.center_network_selected);
            itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.center_network_normal);
            itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        // The listener inverts the view's current selection rather than re-reading the setting, so
        // it relies on the state set just above matching the stored value.
        itemView.setOnClickListener(new NetworkDelayToggle(this, itemView));

        ItemView fpsItemView = rootView.findViewById(R.id.item_view_fps);
        boolean fpsSelected = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_FPS_VIEW) == 1 ? true : false;
        fpsItemView.setItemSelected(fpsSelected);
        if (fpsSelected) {
            Drawable drawable = getResources().getDrawable(R.drawable.center_fps_selected);
            fpsItemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.center_fps_normal);
            fpsItemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        fpsItemView.setOnClickListener(new FpsToggle(this, fpsItemView));

        HwSlider slider = rootView.findViewById(R.id.slide_cursor_speed);
        // The slider only receives its starting position from the stored cursor setting here.
        int cursorA = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_CURSOR_A);
        slider.setProgress(cursorA);

        // The remaining toggles start from their stored values the same way but keep no per-state
        // icon.
        ItemView backGroundItemView = rootView.findViewById(R.id.item_background_run);
        backGroundItemView.setItemSelected(HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN) == 1 ? true : false);
        backGroundItemView.setOnClickListener(new BackgroundRunToggle(this, backGroundItemView));

        ItemView lockLandItemView = rootView.findViewById(R.id.item_lock_landscape);
        lockLandItemView.setItemSelected(HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE) == 1 ? true : false);
        lockLandItemView.setOnClickListener(new LandscapeLockToggle(this, lockLandItemView));

        ItemView autoLockItemView = rootView.findViewById(R.id.item_turn_off_screen);
        autoLockItemView.setItemSelected(HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_AUTOLOCK) == 1 ? true : false);
        autoLockItemView.setOnClickListener(new AutoLockToggle(this, autoLockItemView));

        ItemView serverGestureItemView = rootView.findViewById(R.id.item_server_gesture);
        serverGestureItemView.setItemSelected(HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE) == 1);
        serverGestureItemView.setOnClickListener(new ServerGestureToggle(this, serverGestureItemView));

        ExpandableView expandableView = rootView.findViewById(R.id.ex_expandableView);
        ItemView itemViewRatio1 = rootView.findViewById(R.id.item_view_screen_ratio1);
        ItemView itemViewRatio2 = rootView.findViewById(R.id.item_view_screen_ratio2);
        ItemView itemViewRatio3 = rootView.findViewById(R.id.item_view_screen_ratio3);
        // PC mode and normal mode keep separate resolution types; the click listeners repeat the
        // same PcModeUtils check, so the choice is read and written under the key for the current
        // mode.
        int resolutonType = PcModeUtils.isInPCMode(activity) ? HDPSettings.get(activity,
            HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE)
            : HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE);
        // 选中项文字的第二行显示在折叠栏的右侧文本中
        if (resolutonType == 0) {
            itemViewRatio1.setItemSelected(true);
            String itemText = itemViewRatio1.getText().toString();
            String[] ss = itemText.split("\n");
            if (ss.length > 1) {
                expandableView.getRightText().setText(ss[1]);
            } else {
                expandableView.getRightText().setText(ss[0]);
            }
        } else if (resolutonType == 1) {
            itemViewRatio2.setItemSelected(true);
            String itemText = itemViewRatio2.getText().toString();
            String[] ss = itemText.split("\n");
            expandableView.getRightText().setText(ss[1]);
        } else if (resolutonType == 2) {
            itemViewRatio3.setItemSelected(true);
            String itemText = itemViewRatio3.getText().toString();
            String[] ss = itemText.split("\n");
            expandableView.getRightText().setText(ss[1]);
        }
        // Only the keys of this map are read later: each choice listener walks them to clear all
        // three items, and the stored Boolean values are not consulted.
        itemStates.put(itemViewRatio1, itemViewRatio1.isItemSelected());
        itemStates.put(itemViewRatio2, itemViewRatio1.isItemSelected());
        itemStates.put(itemViewRatio3, itemViewRatio1.isItemSelected());

        itemViewRatio1.setOnClickListener(new ScreenRatio1Choice(this, itemViewRatio1, expandableView));
        itemViewRatio2.setOnClickListener(new ScreenRatio2Choice(this, itemViewRatio2, expandableView));
        itemViewRatio3.setOnClickListener(new ScreenRatio3Choice(this, itemViewRatio3, expandableView));
    }

    /**
     * 控制中心网络时延显示开关
     */
    private class NetworkDelayToggle implements View.OnClickListener {
        /**
         * Kept for getResources and for the activity used when saving the setting.
         */
        final ControllerFragment fragment;

        NetworkDelayToggle(ControllerFragment fragment, ItemView itemView) {
            this.fragment = fragment;
            this.itemView = itemView;
        }

        @Override
        public void onClick(View view) {
            // Flipping the view, for example from selected to unselected, also swaps the icon to
            // the normal network drawable and stores 0.
            boolean isSelected = !this.itemView.isItemSelected();
            this.itemView.setItemSelected(isSelected);
            if (isSelected) {
                Drawable drawable = fragment.getResources().getDrawable(R.drawable.center_network_selected);
                this.itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                Drawable drawable = fragment.getResources().getDrawable(R.drawable.center_network_normal);
                this.itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            // The stored value is what onViewCreated reads the next time the view is bound, so the
            // item reopens in this state.
            HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_SHOW_DELAY, isSelected ? 1 : 0);
        }

        final ItemView itemView;
    }

    /**
     * Same pattern as NetworkDelayToggle for the frame-rate display: flip the view, swap between
     * the selected and normal fps icons, then store 1 or 0.
     */
    private class FpsToggle implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            boolean isSelected = !this.itemView.isItemSelected();
            this.itemView.setItemSelected(isSelected);
            if (isSelected) {
                Drawable drawable = fragment.getResources().getDrawable(R.drawable.center_fps_selected);
                this.itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                Drawable drawable = fragment.getResources().getDrawable(R.drawable.center_fps_normal);
                this.itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_FPS_VIEW, isSelected ? 1 : 0);
        }

        FpsToggle(ControllerFragment fragment, ItemView itemView) {
            this.fragment = fragment;
            this.itemView = itemView;
        }

        final ControllerFragment fragment;
        final ItemView itemView;
    }

    /**
     * 后台运行设置
     */
    private class BackgroundRunToggle implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Only the selection state and the stored value change here; unlike the delay and fps
            // items this one has no icon to swap.
            boolean isSelected = !this.itemView.isItemSelected();
            this.itemView.setItemSelected(isSelected);
            HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN, isSelected ? 1 : 0);
        }

        BackgroundRunToggle(ControllerFragment fragment, ItemView itemView) {
            this.fragment = fragment;
            this.itemView = itemView;
        }

        final ControllerFragment fragment;
        final ItemView itemView;
    }

    /**
     * 锁定横屏设置
     */
    private class LandscapeLockToggle implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            boolean isSelected = !this.itemView.isItemSelected();
            this.itemView.setItemSelected(isSelected);
            // Stored as 1 when selected and 0 otherwise, matching the == 1 check used when the
            // view is bound.
            HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE, isSelected ? 1 : 0);
        }

        LandscapeLockToggle(ControllerFragment fragment, ItemView itemView) {
            this.fragment = fragment;
            this.itemView = itemView;
        }

        final ControllerFragment fragment;
        final ItemView itemView;
    }

    /**
     * Flips the automatic screen-off item and persists it under USER_SETTING_AUTOLOCK.
     */
    private class AutoLockToggle implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            boolean isSelected = !this.itemView.isItemSelected();
            this.itemView.setItemSelected(isSelected);
            HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_AUTOLOCK, isSelected ? 1 : 0);
        }

        AutoLockToggle(ControllerFragment fragment, ItemView itemView) {
            this.fragment = fragment;
            this.itemView = itemView;
        }

        final ControllerFragment fragment;
        final ItemView itemView;
    }

    /**
     * 服务端手势透传设置
     */
    private class ServerGestureToggle implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            boolean isSelected = !this.itemView.isItemSelected();
            this.itemView.setItemSelected(isSelected);
            HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, isSelected ? 1 : 0);
        }

        ServerGestureToggle(ControllerFragment fragment, ItemView itemView) {
            this.fragment = fragment;
            this.itemView = itemView;
        }

        final ControllerFragment fragment;
        final ItemView itemView;
    }

    /**
     * 修改分辨率设置
     */
    private class ScreenRatio1Choice implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The do-while(true) loop clears one item per pass; once the iterator is exhausted it
            // selects this item, saves type 0 under the key for the current mode, updates the
            // header and returns. Net effect: all three resolution items are deselected, then only
            // the clicked one is selected.
            Iterator iterator = fragment.itemStates.entrySet().iterator();
            do {
                if (!iterator.hasNext()) {
                    this.itemView.setItemSelected(true);
                    if (PcModeUtils.isInPCMode(fragment.activity)) {
                        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, 0);
                    } else {
                        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, 0);
                    }

                    String itemText = this.itemView.getText().toString();
                    String[] ss = itemText.split("\n");
                    // Same fallback as onViewCreated uses for type 0: without a line break the
                    // whole item text goes into the header.
                    if (ss.length > 1)
                        expandableView.getRightText().setText(ss[1]);
                    else
                        expandableView.getRightText().setText(ss[0]);
                    return;
                }

                Map.Entry entry = (Map.Entry) iterator.next();
                ItemView itemView1 = (ItemView) entry.getKey();
                itemView1.setItemSelected(false);
            }
            while (true);
        }

        ScreenRatio1Choice(ControllerFragment fragment, ItemView itemView, ExpandableView expandableView) {
            this.fragment = fragment;
            this.itemView = itemView;
            this.expandableView = expandableView;
        }

        final ExpandableView expandableView;
        final ControllerFragment fragment;
        final ItemView itemView;
    }

    /**
     * 修改分辨率设置
     */
    private class ScreenRatio2Choice implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // For example, clicking the second item while the first is selected sets all three to
            // unselected, then selects the second and stores 1.
            Iterator iterator = fragment.itemStates.entrySet().iterator();
            do {
                if (!iterator.hasNext()) {
                    this.itemView.setItemSelected(true);
                    if (PcModeUtils.isInPCMode(fragment.activity)) {
                        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, 1);
                    } else {
                        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, 1);
                    }

                    String itemText = this.itemView.getText().toString();
                    String[] ss = itemText.split("\n");
                    // Reads ss[1] without a length check, so the second item's text must contain a
                    // line break.
                    expandableView.getRightText().setText(ss[1]);
                    return;
                }

                Map.Entry entry = (Map.Entry) iterator.next();
                ItemView itemView1 = (ItemView) entry.getKey();
                itemView1.setItemSelected(false);
            }
            while (true);
        }

        ScreenRatio2Choice(ControllerFragment fragment, ItemView itemView, ExpandableView expandableView) {
            this.fragment = fragment;
            this.itemView = itemView;
            this.expandableView = expandableView;
        }

        final ExpandableView expandableView;
        final ControllerFragment fragment;
        final ItemView itemView;
    }

    /**
     * 修改分辨率设置
     */
    private class ScreenRatio3Choice implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Iterator iterator = fragment.itemStates.entrySet().iterator();
            do {
                if (!iterator.hasNext()) {
                    this.itemView.setItemSelected(true);
                    if (PcModeUtils.isInPCMode(fragment.activity)) {
                        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, 2);
                    } else {
                        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, 2);
                    }

                    String itemText = this.itemView.getText().toString();
                    String[] ss = itemText.split("\n");
                    // Same as ScreenRatio2Choice but stores 2; the third item's text must also
                    // contain a line break for ss[1] to exist.
                    expandableView.getRightText().setText(ss[1]);
                    return;
                }

                Map.Entry entry = (Map.Entry) iterator.next();
                ItemView itemView1 = (ItemView) entry.getKey();
                itemView1.setItemSelected(false);
            }
            while (true);
        }

        ScreenRatio3Choice(ControllerFragment fragment, ItemView itemView, ExpandableView expandableView) {
            this.fragment = fragment;
            this.itemView = itemView;
            this.expandableView = expandableView;
        }

        final ExpandableView expandableView;
        final ControllerFragment fragment;
        final ItemView itemView;
    }
}
