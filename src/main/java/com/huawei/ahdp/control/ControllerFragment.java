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
import java.util.Map;

/**
 * Control center tab page. Each switch is read from HDPSettings (1 means on), and each click
 * writes the new state back as 1 or 0.
 */
public class ControllerFragment extends Fragment {

    private View rootView;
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
        // The root view is inflated once and reused when the view is recreated. It is detached
        // from any previous parent first, because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_controller, container, false);
        }
        ViewGroup parentView = (ViewGroup) rootView.getParent();
        if (parentView != null) {
            parentView.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ItemView itemView = rootView.findViewById(R.id.item_view_internet_delay);
        // Any stored value other than 1 shows the switch as off.
        boolean isSelected = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_SHOW_DELAY) == 1 ? true : false;
        itemView.setItemSelected(isSelected);
        if (isSelected) {
            // The icon follows the selected state. The click handler swaps it the same way.
            Drawable drawable = getResources().getDrawable(R.drawable.center_network_selected);
            itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.center_network_normal);
            itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        itemView.setOnClickListener(new ControllerFragment$1(this, itemView));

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
        fpsItemView.setOnClickListener(new ControllerFragment$2(this, fpsItemView));

        HwSlider slider = rootView.findViewById(R.id.slide_cursor_speed);
        // The slider starts at the stored value. No handler that writes it back is attached here.
        int cursorA = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_CURSOR_A);
        slider.setProgress(cursorA);

        ItemView backGroundItemView = rootView.findViewById(R.id.item_background_run);
        backGroundItemView.setItemSelected(HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN) == 1 ? true : false);
        backGroundItemView.setOnClickListener(new ControllerFragment$3(this, backGroundItemView));

        ItemView lockLandItemView = rootView.findViewById(R.id.item_lock_landscape);
        lockLandItemView.setItemSelected(HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE) == 1 ? true : false);
        lockLandItemView.setOnClickListener(new ControllerFragment$4(this, lockLandItemView));

        ItemView autoLockItemView = rootView.findViewById(R.id.item_turn_off_screen);
        autoLockItemView.setItemSelected(HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_AUTOLOCK) == 1 ? true : false);
        autoLockItemView.setOnClickListener(new ControllerFragment$5(this, autoLockItemView));

        ItemView serverGestureItemView = rootView.findViewById(R.id.item_server_gesture);
        serverGestureItemView.setItemSelected(HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE) == 1);
        serverGestureItemView.setOnClickListener(new ControllerFragment$6(this, serverGestureItemView));

        ExpandableView expandableView = rootView.findViewById(R.id.ex_expandableView);
        ItemView itemViewRatio1 = rootView.findViewById(R.id.item_view_screen_ratio1);
        ItemView itemViewRatio2 = rootView.findViewById(R.id.item_view_screen_ratio2);
        ItemView itemViewRatio3 = rootView.findViewById(R.id.item_view_screen_ratio3);
        // PC mode and normal mode keep separate resolution settings. Values 0, 1 and 2 select the
        // first, second and third item. Any other value leaves no item selected and the right text
        // unchanged.
        int resolutonType = PcModeUtils.isInPCMode(activity) ? HDPSettings.get(activity,
            HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE)
            : HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE);
        // 选中项文字的第二行显示在折叠栏的右侧文本中
        if (resolutonType == 0) {
            itemViewRatio1.setItemSelected(true);
            String itemText = itemViewRatio1.getText().toString();
            // The item text is split on line breaks. Only type 0 falls back to the whole text when
            // there is no second line.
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
        // The map keys are the three ratio items, which the click handlers iterate to clear every
        // selection. The handlers never read the values.
        itemStates.put(itemViewRatio1, itemViewRatio1.isItemSelected());
        itemStates.put(itemViewRatio2, itemViewRatio1.isItemSelected());
        itemStates.put(itemViewRatio3, itemViewRatio1.isItemSelected());

        // Each handler gets the expandable view so it can update the right-hand text after a
        // choice.
        itemViewRatio1.setOnClickListener(new ControllerFragment$7(this, itemViewRatio1, expandableView));
        itemViewRatio2.setOnClickListener(new ControllerFragment$8(this, itemViewRatio2, expandableView));
        itemViewRatio3.setOnClickListener(new ControllerFragment$9(this, itemViewRatio3, expandableView));
    }
}
