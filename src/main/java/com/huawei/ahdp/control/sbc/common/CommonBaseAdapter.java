/*
 * Base RecyclerView adapter that holds an item list and a single row layout id. onCreateViewHolder
 * inflates that layout into a BaseViewHolder. onBindViewHolder passes the item to
 * AppListAdapter.bindAppView and sets a row click handler that reports to the registered listener.
 * setItems replaces the list and rebinds every row.
 */
package com.huawei.ahdp.control.sbc.common;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.ahdp.control.sbc.app.AppListAdapter;
import com.huawei.ahdp.wi.cs.App;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共的使用recyclerView的adapter
 */
public abstract class CommonBaseAdapter<T> extends RecyclerView.Adapter {
    protected int layoutId;
    protected List<T> items = new ArrayList<>();
    protected Context context;
    /**
     * When null, row clicks are ignored.
     */
    OnRecyclerItemClickerListener itemListener;

    public CommonBaseAdapter(Context context, RecyclerView recyclerView, @LayoutRes int layoutId) {
        this.layoutId = layoutId;
        this.context = context;
    }


    /**
     * 获取item size
     */
    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * 绑定事件
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
        T item = items.get(position);
        ((AppListAdapter) this).bindAppView(baseViewHolder, (App) item);
        // Each bind replaces the row's earlier click handler. The handler reports the item found
        // at the bound position at the time of the click.
        baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (itemListener != null && view != null) {
                    itemListener.onItemClick(view, items.get(position), position);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        return this.createViewHolder(viewGroup);
    }


    public BaseViewHolder createViewHolder(ViewGroup viewGroup) {
        // Inflating against the parent with attachToRoot false applies the row's layout params,
        // while RecyclerView does the attaching itself.
        View view = LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
        return new BaseViewHolder(view);
    }


    public void setItemListener(OnRecyclerItemClickerListener listener) {
        this.itemListener = listener;
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list are
     * not seen until setItems runs again.
     */
    public void setItems(List<T> mExpend) {
        items.clear();
        items.addAll(mExpend);
        this.notifyDataSetChanged();
    }

    /**
     * data is the clicked item as an Object; position is its adapter index.
     */
    public interface OnRecyclerItemClickerListener {
        public void onItemClick(View view, Object data, int position);
    }
}
