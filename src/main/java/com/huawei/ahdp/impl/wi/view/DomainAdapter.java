/*
 * Backs a dropdown list that hides the currently selected entry. getCount reports one fewer than
 * the list, getItem skips over selectedPosition, and getRawItem indexes the full list directly.
 * Rows are TextViews inflated from spinner_list_item and reused through ViewHolder.
 */
package com.huawei.ahdp.impl.wi.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.ahdp.R;

import java.util.List;

public class DomainAdapter<T> extends BaseAdapter {
    private List<T> items;
    /**
     * An index into the full list, written by DomainSpinner.onItemClick; it defaults to 0.
     */
    int selectedPosition;

    public DomainAdapter(Context context, List<T> items) {
        this.items = items;
    }

    public T getRawItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        // Hides the selected entry; an empty list gives -1.
        return items.size() - 1;
    }

    @Override
    public T getItem(int position) {
        // 跳过选中的项目后返回其他后续的项目
        if (position >= selectedPosition) {
            return items.get(position + 1);
        } else {
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            Context context = parent.getContext();
            convertView = View.inflate(context, R.layout.spinner_list_item, null);
            textView = convertView.findViewById(R.id.text_view_spinner);
            convertView.setTag(new ViewHolder(textView));
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            textView = holder.textView;
        }
        textView.setText(getItem(position).toString());
        return convertView;
    }

    static class ViewHolder {
        TextView textView;

        ViewHolder(TextView textView) {
            this.textView = textView;
        }
    }
}
