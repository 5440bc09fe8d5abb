/*
 * Adds a tracker overlay, made of a status line and a two-level progress bar, to a given container
 * and refreshes it with decoder statistics. The constructor inflates the layout, attaches it and
 * reads the app version name once. updateStatus then formats each report into the text and maps
 * the two timing values onto the bar. Without an activity nothing is inflated and updateStatus
 * does nothing.
 */
package com.huawei.ahdp.session.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.ahdp.core.R;

import java.util.Locale;

public class TrackerTool {
    private boolean initialized = false;
    private Activity activity;
    private FrameLayout container;
    private TextView statusText;
    private ProgressBar trackerBar;
    private String appVersion;

    public TrackerTool(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;

        if (activity == null) {
            initialized = false;
            return;
        }
        if (initialized) {
            return;
        }
        initialized = true;
        LayoutInflater inflater = this.activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.tracker, null);
        statusText = (TextView) v.findViewById(R.id.status);
        trackerBar = (ProgressBar) v.findViewById(R.id.tracker);

        this.container.addView(v);

        try {
            // The version name is looked up once here and appended to every status line; an
            // unknown package yields an empty string.
            appVersion = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }

    }

    public void updateStatus(int t, int s, int p, int r, long ontime, long ontime2, int width, int height) {
        if (!initialized) {
            return;
        }

        String type = "";
        String status = "";
        // Codes other than 0 and 1 leave type (and, below, status) empty, so the line still
        // formats with a blank field.
        switch (t) {
            case 0:
                type = "FFMPEG";
                break;
            case 1:
                type = "MEDIACODEC";
                break;
        }

        switch (s) {
            case 0:
                status = "H264";
                break;
            case 1:
                status = "MPEG2";
                break;
        }

        if (statusText != null) {
            // Times are divided by 1000 for display: ontime 12345 and ontime2 2000 show DEC 12.35
            // CSC 2.00 TOTAL 14.35.
            statusText.setText(
                String.format(Locale.ENGLISH, "%s %s PKT %6d REF %d DEC %5.2f CSC %5.2f TOTAL %5.2f \n@ %-4dx%4d v%s",
                    type, status, p, r, ontime / 1000.0, ontime2 / 1000.0, (ontime + ontime2) / 1000.0, width, height, appVersion));
        }

        if (trackerBar != null) {
            // The bar uses units of 100. With the same values, the secondary level (the sum) is
            // 14345 / 100 = 143 and the primary level is 12345 / 100 = 123.
            trackerBar.setSecondaryProgress((int) (ontime + ontime2) / 100);
            trackerBar.setProgress((int) ontime / 100);
        }
    }
}
