/*
 * A two-button dialog on the base keyboard dialog window: confirm notifies the listener with this
 * dialog and then dismisses it, while cancel and the close button only dismiss.
 */
package com.huawei.ahdp.virtualkeyboard.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.huawei.ahdp.plugins.R;

public class DeleteDialog extends KeyboardDialog implements View.OnClickListener {

    public DeleteDialog(@NonNull Context context, OnAlertDialogListener listener) {
        super(context, listener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm_btn) {
            if (listener != null) {
                listener.onConfirm(this);
            }
            dismiss();
        } else if (id == R.id.cancel_btn || id == R.id.dialog_close_btn) {
            dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content is set before the base onCreate sizes and centres the window, and the buttons
        // are looked up only after both steps, so findViewById can find them in the new content.
        setContentView(R.layout.hw_key_delete_alert_view);
        super.onCreate(savedInstanceState);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.dialog_close_btn).setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
    }
}
