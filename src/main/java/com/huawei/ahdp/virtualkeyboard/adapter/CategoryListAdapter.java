/*
 * Shows each Category as a row with its localized name and a formatted count. It reuses the
 * generic adapter's inflation, click and lookup handling and supplies only the bind step.
 */
package com.huawei.ahdp.virtualkeyboard.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.data.po.Category;

import java.util.List;

/**
 * RecyclerViewAdapter for category list.
 */
public class CategoryListAdapter extends RecyclerViewAdapter<Category> {
    /**
     * Construction
     *
     * @param context context
     * @param layoutId layoutID
     * @param data data
     */
    public CategoryListAdapter(Context context, int layoutId, List<Category> data) {
        super(context, layoutId, data);
    }

    /**
     * No per-holder setup is needed, because every view lookup happens at bind time through the
     * holder's cached findView.
     */
    @Override
    protected void onViewHolderCreated(ViewHolder viewHolder, View itemView) {

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // The count is turned into a string before formatting, so the resource's placeholder
        // receives text; a category whose count was never set shows its default of 1 as "1".
        String categoryNumText = context.getString(R.string.hw_keyboard_category_num,
            items.get(position).getCount() + "");
        TextView categoryNameText = viewHolder.findView(R.id.category_name_tv);
        TextView categoryNumTx = viewHolder.findView(R.id.category_num_tv);
        categoryNameText.setText(items.get(position).getLocalizedName(context));
        categoryNumTx.setText(categoryNumText);
    }
}
