package com.huawei.ahdp.control;

import android.view.View;

import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * 修改分辨率设置
 */
class ControllerFragment$8 implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // Clears every ratio item, then selects this one after the loop ends, so only this item
        // stays selected.
        Iterator iterator = fragment.itemStates.entrySet().iterator();
        do {
            if (!iterator.hasNext()) {
                this.itemView.setItemSelected(true);
                if (PcModeUtils.isInPCMode(fragment.activity)) {
                    // 1 is the second resolution item. The key depends on PC mode, matching
                    // onViewCreated.
                    HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, 1);
                } else {
                    HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, 1);
                }

                String itemText = this.itemView.getText().toString();
                String[] ss = itemText.split("\n");
                // The right-hand text shows the second line of this item's text.
                expandableView.getRightText().setText(ss[1]);
                return;
            }

            Map.Entry entry = (Map.Entry) iterator.next();
            ItemView itemView1 = (ItemView) entry.getKey();
            itemView1.setItemSelected(false);
        }
        while (true);
    }

    ControllerFragment$8(ControllerFragment fragment, ItemView itemView, ExpandableView expandableView) {
        this.fragment = fragment;
        this.itemView = itemView;
        this.expandableView = expandableView;
    }

    final ExpandableView expandableView;
    final ControllerFragment fragment;
    final ItemView itemView;
}
