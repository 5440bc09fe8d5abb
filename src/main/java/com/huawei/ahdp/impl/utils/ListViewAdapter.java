/*
 * Array adapter over strings whose rows get a TextView with a configured height and a pixel text
 * size. getView inflates or reuses the row itself and caches the TextView in a ViewHolder stored
 * in the view's tag. It then applies the sizes and hands the row to ArrayAdapter.getView, which
 * fills in the item text.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ListViewAdapter extends ArrayAdapter {
    private Context context;

    private int itemLayoutId;

    /**
     * In pixels, and truncated to int when applied, so 48.7 becomes 48. It stays 0 until
     * setItemSize is called, which gives zero-height text views.
     */
    private float itemHeight = 0;

    /**
     * Applied in pixel units, so it is not scaled by the user's font size setting.
     */
    private float textSize = 0;

    private int textViewId;

    /**
     * Reassigned on every getView call and meaningful only during that call.
     */
    private ViewHolder viewHolder = null;

    static class ViewHolder {
        TextView textView;
    }

    @SuppressWarnings("unchecked")
    public ListViewAdapter(Context context, int itemLayoutId, int textViewId, List<String> objects) {
        super(context, itemLayoutId, textViewId, objects);
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.textViewId = textViewId;
    }

    public void setItemSize(float itemHeight, float textSize) {
        this.itemHeight = itemHeight;
        this.textSize = textSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (context != null) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context.getApplicationContext()).inflate(itemLayoutId, null);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) (convertView.findViewById(textViewId));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Set the size
            if (viewHolder.textView != null) {
                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, (int)itemHeight);
                viewHolder.textView.setLayoutParams(textViewParams);
                viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
        // convertView is now non-null, so the superclass reuses this row and only sets its text
        // through textViewId.
        return super.getView(position, convertView, parent);
    }
}
