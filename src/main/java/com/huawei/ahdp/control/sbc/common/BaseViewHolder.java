/*
 * A RecyclerView row holder that caches child views by id after the first lookup, so rebinding a
 * recycled row skips findViewById.
 */
package com.huawei.ahdp.control.sbc.common;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> viewCache;

    public BaseViewHolder(View view) {
        super(view);
        viewCache = new SparseArray<View>(8);
    }

    /**
     * An id that is not found stores null and is searched again on the next call.
     */
    public <T extends View> T findView(int id) {
        T v = (T) viewCache.get(id);
        if (v == null) {
            v = (T) itemView.findViewById(id);
            viewCache.put(id, v);
        }
        return v;
    }
}
