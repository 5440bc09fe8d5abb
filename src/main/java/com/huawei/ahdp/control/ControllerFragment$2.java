package com.huawei.ahdp.control;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;

/**
 * FPS display switch. Same pattern as the network delay switch: toggle, swap the icon, persist as
 * 1 or 0.
 */
class ControllerFragment$2 implements View.OnClickListener {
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

        // The stored 1 or 0 is read back by onViewCreated to restore the switch and icon.
        HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_FPS_VIEW, isSelected ? 1 : 0);
    }

    ControllerFragment$2(ControllerFragment fragment, ItemView itemView) {
        this.fragment = fragment;
        this.itemView = itemView;
    }

    final ControllerFragment fragment;
    final ItemView itemView;
}
