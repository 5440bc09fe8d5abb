/*
 * Shows an error screen whose two buttons each close it with RESULT_OK and an Intent holding the
 * chosen operation type and, when one was passed in, the error URL, so the caller can retry or go
 * back to the main page. The back key needs two presses within two seconds. The first press shows
 * a toast, sets exitPending and posts an ExitPendingReset that clears it. A second press in that
 * window closes every activity registered with AhdpApplication.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.AhdpApplication;

/**
 * This is a window for the prompt information when the load failed.
 */

public class ErrorActivity extends BaseActivity {
    /**
     * Extra keys shared with the caller: KEY_OP_TYPE carries RETRY or BACK_TO_MAIN in the result,
     * and KEY_ERROR_URL is read from the launch Intent and echoed back.
     */
    public static final String KEY_OP_TYPE = "ErrorActivity_OP_TYPE"; // operation
    // type
    public static final String KEY_ERROR_URL = "ErrorActivity_ERROR_URL"; // error
    // URL
    public static final int RETRY = 1;
    public static final int BACK_TO_MAIN = 2;

    private Button retryButton;

    private Button returnMainButton;
    public static final String HDP_ERROR_CODE = "hdp_error_code";

    String errorUrl;

    @Override
    public void onBackPressed() {
        // Only a press made while exitPending is still true falls through to close all activities;
        // any other press just arms the flag.
        if (!exitPending) {
            Toast.makeText(this, R.string.second_exit, Toast.LENGTH_SHORT)
                    .show();
            exitPending = true;
            ExitPendingReset reset = new ExitPendingReset();
            reset.activity = this;
            // After 2000 ms the reset clears exitPending, so a second press after that starts the
            // cycle again.
            new Handler().postDelayed(reset, 2000);
            return;
        }
        AhdpApplication.getInstance().finishActivities();
        finish();

    }

    /**
     * Both buttons end here, and they differ only in opType. The URL extra is left out when none
     * was received.
     */
    private void finishWithResult(int opType) {
        Intent data = new Intent();
        data.putExtra(KEY_OP_TYPE, opType);
        if (errorUrl != null) {
            data.putExtra(KEY_ERROR_URL, errorUrl);
        }

        setResult(RESULT_OK, data);
        finish();
        // prevent the animation
        overridePendingTransition(0, 0);
    }


    /**
     * Written by onBackPressed and by ExitPendingReset on the main thread's handler.
     */
    boolean exitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        // Registers this activity so finishActivities in onBackPressed also closes it.
        AhdpApplication.getInstance().addActivity(this);

        Bundle bundle = getIntent().getExtras();
        bundle.getInt("_id");

        // Defaults to null, which finishWithResult uses to skip the URL extra.
        errorUrl = bundle.getString(KEY_ERROR_URL, null);

        retryButton = (Button) findViewById(R.id.btn_page_retry);
        returnMainButton = (Button) findViewById(R.id.btn_return_main);
        retryButton.setOnClickListener(view -> finishWithResult(RETRY));

        returnMainButton.setOnClickListener(view -> finishWithResult(BACK_TO_MAIN));
    }

}
