package com.huawei.ahdp.virtualkeyboard.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewHolder
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    private View itemView;
    private SparseArray<View> views;

    public ViewHolder(Context context, View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.views = new SparseArray<>();
    }

    /**
     * createViewHolder
     *
     * @param context context
     * @param itemView itemView
     * @return ViewHolder
     */
    public static ViewHolder createViewHolder(Context context, View itemView) {
        return new ViewHolder(context, itemView);
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * findView
     *
     * @param resId resId
     * @param <T> T
     * @return T
     */
    public <T extends View> T findView(int resId) {
        View view = views.get(resId);
        if (view == null) {
            // On a miss the view is looked up and cached, and a null result is cached too, so a
            // missing id is searched again on each call.
            view = itemView.findViewById(resId);
            views.put(resId, view);
        }
        // An unchecked cast: asking for the wrong view type fails at the caller's assignment, not
        // here.
        return (T) view;
    }

    /**
     * createViewHolder
     *
     * @param context context
     * @param parent parent
     * @param layoutId layoutId
     * @return ViewHolder
     */
    public static ViewHolder createViewHolder(Context context, ViewGroup parent, int layoutId) {
        // Passing false keeps the parent's layout params but leaves attaching to the RecyclerView.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        ViewHolder holder = createViewHolder(context, itemView);
        return holder;
    }
}
