/*
 * Check box preference that, after the standard binding, recolors its summary text with the
 * platform's secondary_text_dark color.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyCheckBoxPreference extends CheckBoxPreference {
    public MyCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        final Resources res = view.getResources();
        // The lookup is not null-checked, so the bound layout must contain android.R.id.summary or
        // the next line throws.
        final TextView summaryTextView = (TextView) view.findViewById(android.R.id.summary);
        summaryTextView.setTextColor(res.getColor(android.R.color.secondary_text_dark));
    }
}
