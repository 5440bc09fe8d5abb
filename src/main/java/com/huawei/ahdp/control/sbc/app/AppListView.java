/*
 * Shows the app list in a popup window that holds a vertical RecyclerView backed by
 * AppListAdapter. The constructor builds everything once: it inflates the layout, wires the
 * adapter, adds bottom spacing between rows and fixes the width by device mode. Callers feed rows
 * through setApps and attach a click listener, which is passed on to the adapter. computeXOffset
 * gives a horizontal offset for placing the popup beside its anchor view and picks a matching
 * slide animation.
 */
package com.huawei.ahdp.control.sbc.app;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.control.sbc.common.CommonBaseAdapter;
import com.huawei.ahdp.control.sbc.common.RecyclerViewSpacesItemDecoration;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.wi.cs.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppListView extends PopupWindow {
    /**
     * Holds the last non-null list given to setApps; the adapter keeps its own copy in its items
     * list.
     */
    private List<App> apps = new ArrayList();
    private Context context;
    private AppListAdapter adapter;
    private View contentView;
    private RecyclerView recyclerView;

    public AppListView(final Context context) {
        super(context);
        this.context = context;

        contentView =
                LayoutInflater.from(context).inflate(R.layout.pop_task_list, null);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_running_apps);
        // Orientation 1 is LinearLayoutManager's vertical layout, with reverse layout off.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, 1, false));
        adapter = new AppListAdapter(this.context, recyclerView);
        recyclerView.setAdapter(adapter);

        HashMap<String, Integer> mExpend = new HashMap<>();
        // The value 10 under "bottom_decoration" is read by RecyclerViewSpacesItemDecoration, so
        // its unit and use are decided there.
        mExpend.put("bottom_decoration", 10);
        recyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(mExpend));


        // The popup is 100 dp wide in pad or PC mode and 80 dp otherwise, and its height wraps its
        // rows.
        if (PcModeUtils.isPadOrPcMode(this.context)) {
            this.setWidth(DisplayUtil.dip2px(this.context, 100));
        } else {
            this.setWidth(DisplayUtil.dip2px(this.context, 80));
        }
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AppListAnimationRight);

        // A fully transparent drawable gives the window a background without hiding the layout's
        // own look.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // 设置点击外部可消失
        this.setOutsideTouchable(true);
        // 设置弹窗的视图内容
        this.setContentView(contentView);

    }

    /**
     * If the anchor's x lies in the right half of the real screen width, the offset moves the
     * popup left so that its right edge lines up with the anchor's right edge, then a further
     * location pixels left, and the right-side animation is used. For example, with a 300 px
     * popup, a 100 px anchor and location 10, the result is -(300-100)-10 = -210. Otherwise
     * location is returned unchanged with the left-side animation. getX is measured within the
     * anchor's own container.
     */
    public int computeXOffset(Context context, View theParent, int location) {
        int screenWidth = DisplayUtil.getScreenRealWidth(context);
        int half = screenWidth / 2;
        if (theParent.getX() >= half) {
            setAnimationStyle(R.style.AppListAnimationRight);
            location = -(getWidth() - theParent.getMeasuredWidth()) - location;
        } else {
            setAnimationStyle(R.style.AppListAnimationLeft);
        }

        return location;
    }

    /**
     * A null list is logged and ignored, so the rows already shown stay.
     */
    public void setApps(List<App> datas) {
        if (datas != null) {
            this.apps = datas;
            adapter.setItems(datas);
        } else {
            Log.e("AppListView", "datas is null");
        }

    }

    public void setOnRecyclerItemClickerListener(CommonBaseAdapter.OnRecyclerItemClickerListener listener) {
        if (adapter != null) {
            adapter.setItemListener(listener);
        }

    }
}
