/*
 * Wraps a Toast whose view is inflated from toast_layout with the message placed in its TextView;
 * makeText only builds it and show() displays it.
 */
package com.huawei.ahdp.virtualkeyboard.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.plugins.R;

public class CustomToast {
    private Toast toast;

    private CustomToast(Context context, CharSequence message, int duration) {
        //获取LayoutInflater对象
        LayoutInflater inflater = LayoutInflater.from(context);
        //由layout文件创建一个View对象
        View layout = inflater.inflate(R.layout.toast_layout, null);
        //获取TextView对象
        TextView textView = layout.findViewById(R.id.textView);
        textView.setText(message);
        toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);
    }

    public static CustomToast makeText(Context context, CharSequence message, int duration) {
      return new CustomToast(context, message, duration);
    }

    public void show(){
        if (toast != null) {
            toast.show();
        }
    }
}
