package com.huawei.ahdp.control;

import android.view.View;

import com.huawei.ahdp.model.HDPSettings;

/**
 * 后台运行设置
 */
class ControllerFragment$3 implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // Toggles the selection and persists it as 1 or 0. onViewCreated treats only 1 as on.
        boolean isSelected = !this.itemView.isItemSelected();
        this.itemView.setItemSelected(isSelected);
        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN, isSelected ? 1 : 0);
    }

    ControllerFragment$3(ControllerFragment fragment, ItemView itemView) {
        this.fragment = fragment;
        this.itemView = itemView;
    }

    final ControllerFragment fragment;
    final ItemView itemView;
}
