package com.huawei.ahdp.session;

import android.view.View;
import android.widget.FrameLayout;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.core.R;

/**
 * The V1 session screen (impl/session/SessionActivity extends it).
 */
public class VmActivity extends BaseAppCompatActivity {
    /* 1: the portal's UI style (no app drawer, the wait picture on the surface) */
    protected int mUiStyle = 0;

    /**
     * Hides the "connecting" layer over the session view.
     */
    public void hideOverlayFrame() {
        FrameLayout waitLayout = (FrameLayout) findViewById(R.id.layout_vm_wait_layout);
        if (waitLayout != null) {
            waitLayout.setVisibility(View.INVISIBLE);
        }
    }
}
