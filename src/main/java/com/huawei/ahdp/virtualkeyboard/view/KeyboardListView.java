/*
 * Container that inflates keyboard_list_view_layout into itself and lays its RecyclerView out as a
 * three-column grid; items appear only once a RecyclerViewAdapter is passed to setAdapter.
 */
package com.huawei.ahdp.virtualkeyboard.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.adapter.RecyclerViewAdapter;

public class KeyboardListView extends FrameLayout {
    private Context context;
    private LayoutInflater layoutInflater;
    private RecyclerView recyclerView;
    public KeyboardListView(@NonNull Context context) {
        super(context);
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.keyboard_list_view_layout,this);
        recyclerView = findViewById(R.id.hw_keyboard_rv);
        // The second argument is the span count: items fill rows of three, so seven items give
        // rows of 3, 3 and 1.
        recyclerView.setLayoutManager(new GridLayoutManager(this.context, 3));
    }


    public void setAdapter(RecyclerViewAdapter adapter) {
        recyclerView.setAdapter(adapter);
    }
}
