/*
 * An error page inflated from activity_error whose retry and return buttons are forwarded to an
 * ErrorPageViewListener. It also has a progress dialog that is created on first use and shown at
 * most once at a time.
 */
package com.huawei.ahdp.impl.wi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.CustomProgressDialog;

public class ErrorPageView extends RelativeLayout {
    private Button retryButton, returnButton;
    private CustomProgressDialog progressDialog;

    public interface ErrorPageViewListener {
        void onRetryClick(View view);
        void onReturnClick(View view);
    }

    public ErrorPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.activity_error, this);
        this.retryButton = findViewById(R.id.btn_page_retry);
        this.returnButton = findViewById(R.id.btn_return_main);
    }

    public void dismissProgressDialog() {
        // A dialog that exists but is not showing is kept; a dismissed one is dropped, so the next
        // show creates a new dialog.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    public void setOnButtonClickListener(ErrorPageViewListener listener) {
        // The listener is called without a null check, so callers pass a non-null one; each
        // callback receives its own button.
        this.retryButton.setOnClickListener(view -> {
            listener.onRetryClick(retryButton);
        });

        this.returnButton.setOnClickListener(view -> {
            listener.onReturnClick(returnButton);
        });
    }

    public void showProgressDialog(Context context) {
        // The context is used only when a dialog is created; while one exists, later calls reuse
        // it whatever context they pass.
        if (this.progressDialog == null) {
            this.progressDialog = new CustomProgressDialog(context);
        }

        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }
}
