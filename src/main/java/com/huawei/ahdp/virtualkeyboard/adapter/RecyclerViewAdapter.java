/*
 * Holds an item list, a row layout id and a selected index for a RecyclerView, and leaves binding
 * and holder setup to subclasses. Each holder is inflated from the one layout, passed to the
 * subclass hook, and then wired to forward clicks to an optional listener. Subclasses read the
 * item list and the selected index while binding, and replacing either one does not refresh the
 * view by itself.
 */
package com.huawei.ahdp.virtualkeyboard.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerViewAdapter
 *
 * @param <T> T
 */
public abstract class RecyclerViewAdapter<T> extends RecyclerView.Adapter {
    protected Context context;
    protected List<T> items;
    protected int layoutId;
    /**
     * The listener is read when a click happens, not when the holder is created, so a listener set
     * after rows already exist still receives clicks.
     */
    protected OnItemClickListener listener;
    /**
     * Defaults to 0, so the first row counts as selected until another position is set.
     */
    protected int selectedPosition;

    /**
     * Construction
     *
     * @param context context
     * @param layoutId layoutId
     * @param data data
     */
    public RecyclerViewAdapter(Context context, int layoutId, List<T> data) {
        this.context = context;
        LayoutInflater.from(context);
        this.items = data;
        this.layoutId = layoutId;
    }

    /**
     * OnItemClickListener
     */
    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the view shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = ViewHolder.createViewHolder(context, parent, layoutId);
        // The hook runs before the click listener is attached, so a click handler that a subclass
        // puts on the item view here is replaced by the one below.
        onViewHolderCreated(viewHolder, viewHolder.getItemView());
        setupClickListener(viewHolder);
        return viewHolder;
    }

    /**
     * getItems
     *
     * @return List
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * getItem
     *
     * @param position position
     * @return T
     */
    public T getItem(int position) {
        // A null or empty list and any out-of-range index give null instead of throwing; for
        // example, position 3 in a 3-item list returns null.
        if (items == null || items.isEmpty() || position >= items.size() || position < 0) {
            return null;
        }
        return items.get(position);
    }

    protected abstract void onViewHolderCreated(ViewHolder holder, View itemView);

    /**
     * setOnItemClickListener
     *
     * @param listener listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * get selected item
     *
     * @return selected item
     */
    public T getSelectedItem() {
        if (items == null || items.isEmpty() || selectedPosition >= items.size() || selectedPosition < 0) {
            return null;
        }
        return items.get(selectedPosition);
    }

    /**
     * setItems
     *
     * @param data List
     */
    public void setItems(List<T> data) {
        // Only the reference is swapped: the caller must notify the adapter for rows to change,
        // and selectedPosition keeps its old value.
        this.items = data;
    }

    /**
     * setupClickListener
     *
     * @param holder holder
     */
    protected void setupClickListener(final ViewHolder holder) {
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time, so a row that moved after binding
                    // reports its current index; it can be NO_POSITION (-1) while an update is
                    // pending.
                    int position = holder.getAdapterPosition();
                    listener.onItemClick(v, holder, position);
                }
            }
        });
    }

    /**
     * setSelectedPosition
     *
     * @param position position
     */
    public void setSelectedPosition(int position) {
        // Out-of-range values are ignored and the previous selection stays; the list must not be
        // null here.
        if (position >= items.size() || position < 0) {
            return;
        }
        selectedPosition = position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
