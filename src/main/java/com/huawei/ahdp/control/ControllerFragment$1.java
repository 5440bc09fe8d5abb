package com.huawei.ahdp.control;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;

/**
 * 控制中心网络时延显示开关
 */
class ControllerFragment$1 implements View.OnClickListener {
    final ControllerFragment fragment;

    ControllerFragment$1(ControllerFragment fragment, ItemView itemView) {
        this.fragment = fragment;
        this.itemView = itemView;
    }

    @Override
    public void onClick(View view) {
        // The new state is the inverse of the current one. The icon and the stored setting follow
        // it.
        boolean isSelected = !this.itemView.isItemSelected();
        this.itemView.setItemSelected(isSelected);
        if (isSelected) {
            Drawable drawable = fragment.getResources().getDrawable(R.drawable.center_network_selected);
            this.itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            Drawable drawable = fragment.getResources().getDrawable(R.drawable.center_network_normal);
            this.itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        // The setting is stored as 1 or 0, which is what onViewCreated compares with 1.
        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_SHOW_DELAY, isSelected ? 1 : 0);
    }

    final ItemView itemView;
}
