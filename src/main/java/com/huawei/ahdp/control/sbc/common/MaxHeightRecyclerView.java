/*
 * A RecyclerView whose height can be capped by a maxHeight attribute; when set, measuring never
 * goes past it.
 */
package com.huawei.ahdp.control.sbc.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.huawei.ahdp.core.R;

public class MaxHeightRecyclerView extends RecyclerView {

    private int maxHeight;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // The default is 0 (the field's initial value), so an unset attribute means no cap;
        // match_parent and wrap_content come back as -1 and -2.
        maxHeight = a.getLayoutDimension(R.styleable.MaxHeightRecyclerView_maxHeight, maxHeight);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int height = heightSpec;
        // A positive cap replaces the parent's spec with AT_MOST maxHeight. With maxHeight 400 px,
        // a long list measures at most 400 px tall and scrolls.
        if (maxHeight > 0) {
            height = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, height);
    }
}
