package com.huawei.ahdp.control.sbc.common;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;

/**
 * Item spacing for a RecyclerView, in pixels, given per side under the keys "top_decoration",
 * "bottom_decoration", "left_decoration" and "right_decoration"; a missing key leaves that side at
 * 0.
 */
public class RecyclerViewSpacesItemDecoration extends RecyclerView.ItemDecoration {
    public static final String TOP_DECORATION = "top_decoration";
    public static final String BOTTOM_DECORATION = "bottom_decoration";
    public static final String LEFT_DECORATION = "left_decoration";
    public static final String RIGHT_DECORATION = "right_decoration";

    private HashMap<String, Integer> spaces;

    /**
     * The map is held as given, so changes made to it later apply on the next layout pass.
     */
    public RecyclerViewSpacesItemDecoration(HashMap<String, Integer> spaces) {
        this.spaces = spaces;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets the same four offsets, the first and last items included.
        outRect.set(space(LEFT_DECORATION), space(TOP_DECORATION), space(RIGHT_DECORATION),
                space(BOTTOM_DECORATION));
    }

    private int space(String key) {
        Integer value = spaces.get(key);
        return value != null ? value : 0;
    }
}
