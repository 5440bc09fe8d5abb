package com.huawei.ahdp.control;

import android.view.View;

import com.huawei.ahdp.model.HDPSettings;

/**
 * 服务端手势透传设置
 */
class ControllerFragment$6 implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // Toggles the selection and persists it as 1 or 0. onViewCreated treats only 1 as on.
        boolean isSelected = !this.itemView.isItemSelected();
        this.itemView.setItemSelected(isSelected);
        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, isSelected ? 1 : 0);
    }

    ControllerFragment$6(ControllerFragment fragment, ItemView itemView) {
        this.fragment = fragment;
        this.itemView = itemView;
    }

    final ControllerFragment fragment;
    final ItemView itemView;
}
