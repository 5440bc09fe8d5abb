package com.huawei.ahdp.control;

import android.view.View;

import com.huawei.ahdp.model.HDPSettings;

/**
 * Auto screen-off switch. Toggles the selection and persists it as 1 or 0. Only 1 is read back as
 * on.
 */
class ControllerFragment$5 implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        boolean isSelected = !this.itemView.isItemSelected();
        this.itemView.setItemSelected(isSelected);
        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_AUTOLOCK, isSelected ? 1 : 0);
    }

    ControllerFragment$5(ControllerFragment fragment, ItemView itemView) {
        this.fragment = fragment;
        this.itemView = itemView;
    }

    final ControllerFragment fragment;
    final ItemView itemView;
}
