/*
 * Lists GameKeyboard entries by localized name and gives the row at the inherited selected
 * position a distinct background. A row's look is decided entirely in the bind step, so a
 * selection change appears only after that row is bound again.
 */
package com.huawei.ahdp.virtualkeyboard.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;

import java.util.List;

/**
 * Adapter for Keyboard List view.
 */
public class KeyboardListAdapter extends RecyclerViewAdapter<GameKeyboard> {
    /**
     * Construction
     *
     * @param context context
     * @param layoutId layoutId
     * @param data data
     */
    public KeyboardListAdapter(Context context, int layoutId, List<GameKeyboard> data) {
        super(context, layoutId, data);
    }

    @Override
    protected void onViewHolderCreated(ViewHolder viewHolder, View itemView) {
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, so every row is inflated from the single layout passed to
        // the constructor.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        TextView textView = viewHolder.findView(R.id.category_name_tv);
        textView.setText(items.get(position).getLocalizedName(context));
        // Both branches set a background because recycled rows keep whatever background they had
        // before; without the else branch, a row that was once selected would stay highlighted
        // after scrolling. With selectedPosition 2, only the third row gets the selected shape.
        if (position == selectedPosition) {
            Drawable drawable = context.getDrawable(R.drawable.hw_keyboard_item_selected_shape);
            viewHolder.getItemView().setBackground(drawable);
        } else {
            Drawable drawable = context.getDrawable(R.drawable.hw_keyboard_item_normal_shape);
            viewHolder.getItemView().setBackground(drawable);
        }
    }
}
