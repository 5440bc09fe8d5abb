package com.huawei.ahdp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.WindowManager;

import com.huawei.ahdp.core.R;

/**
 * Customerized ProgressDialog
 */
public class CustomProgressDialog extends ProgressDialog implements DialogInterface.OnCancelListener {

    private CustomProgressListener progressListener = null;
    private boolean cancelable = false;

    /**
     * Constructor
     *
     * @param context application context
     */
    public CustomProgressDialog(Context context) {
        super(context);
    }

    /**
     * @param listener on cancel listener
     */
    public void setProgressListener(CustomProgressListener listener) {
        this.progressListener = listener;
    }

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (progressListener != null) {
            progressListener.onCustomProgressCancel();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.ProgressDialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置setContentView
        this.setContentView(R.layout.dialog_progressbar);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setOnCancelListener(this);
        // The field is applied here, so changes made after the dialog is created are not seen.
        setCancelable(cancelable);

        // Setting canceled on touch outside
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        // Keep the dialog window from taking focus
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        super.show();
    }

    /**
     * Constructor
     *
     * @param context application context
     * @param cancel is cancelable
     * @param listener on cancel listener
     */
    public CustomProgressDialog(Context context, boolean cancel,
            CustomProgressListener listener) {
        super(context);
        cancelable = cancel;
        progressListener = listener;
    }

    /**
     * Progress bar cancel listener
     */
    @Keep
    public interface CustomProgressListener {
        /**
         * Calling deleagte on progress bar cancel event
         */
        void onCustomProgressCancel();
    }
}
