package com.huawei.ahdp.control;

import android.view.View;

import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * 修改分辨率设置
 */
class ControllerFragment$7 implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // First every ratio item is cleared; once the iterator is exhausted this item is selected.
        // That order leaves exactly this item selected.
        Iterator iterator = fragment.itemStates.entrySet().iterator();
        do {
            if (!iterator.hasNext()) {
                this.itemView.setItemSelected(true);
                if (PcModeUtils.isInPCMode(fragment.activity)) {
                    // 0 is the first resolution item. The key depends on PC mode, matching how
                    // onViewCreated reads it.
                    HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, 0);
                } else {
                    HDPSettings.set(fragment.activity, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, 0);
                }

                String itemText = this.itemView.getText().toString();
                String[] ss = itemText.split("\n");
                // Shows the second line of the item text, or the whole text when it has only one
                // line.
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

    ControllerFragment$7(ControllerFragment fragment, ItemView itemView, ExpandableView expandableView) {
        this.fragment = fragment;
        this.itemView = itemView;
        this.expandableView = expandableView;
    }

    final ExpandableView expandableView;
    final ControllerFragment fragment;
    final ItemView itemView;
}
