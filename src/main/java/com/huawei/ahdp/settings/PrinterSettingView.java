/*
 * Provides a number stepper with plus and minus buttons around an editable field, keeping an
 * integer count between 1 and 9999. A button press changes count and writes the new number into
 * the field. Every text change, from a press or from typing, passes through onTextChanged, which
 * parses the whole field, clamps it to the range, stores it in count and rewrites the field when
 * it was out of range. afterTextChanged and onClick together decide when the buttons are enabled,
 * and getCount reads the result.
 */
package com.huawei.ahdp.settings;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.core.R;

import java.util.Locale;

/**
 * 共享打印机设置界面布局
 */
public class PrinterSettingView extends LinearLayout
        implements View.OnClickListener, TextWatcher {
    /**
     * count mirrors the number shown in the field and is held within minValue..maxValue (1 to
     * 9999) by onTextChanged; nothing in this class changes the bounds.
     */
    private int count = 1, maxValue = 9999, minValue = 1;

    private TextView plusButton, minusButton;

    private EditText inputEditText;

    public PrinterSettingView(Context context, @Nullable AttributeSet attrs) {
        // Parse XML, default layout in LinearLayout
        super(context, attrs, 0);

        // Setup layout
        LayoutInflater.from(context).inflate(R.layout.add_sub_layout, this);

        plusButton = (TextView) findViewById(R.id.ic_plus);

        minusButton = (TextView) findViewById(R.id.ic_minus);

        inputEditText = (EditText) findViewById(R.id.et_input);

        plusButton.setOnClickListener(this);

        minusButton.setOnClickListener(this);

        inputEditText.clearFocus();

        inputEditText.addTextChangedListener(this);

        // The text watcher is registered before this call, so the initial "1" is parsed by
        // onTextChanged like any typed value.
        inputEditText.setText(formatNumber(minValue));
    }

    /**
     * 数字转字符
     */
    private String formatNumber(int count) {
        return String.format(Locale.getDefault(), "%d", count);
    }

    public int getCount() {
        return count;
    }

    /**
     * Re-enable the plus and minus buttons while the count is inside the range
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Make sure under the control of max and min range
        if (count > minValue) {
            // Buttons are only re-enabled here. Disabling happens in onClick when a press lands on
            // a bound, so a plus button that has just reached 9999 stays enabled until it is
            // pressed once more.
            minusButton.setEnabled(true);
        }
        if (count < maxValue) {
            plusButton.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * 加减号点击时间监听
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ic_plus) {
            // The text set below triggers onTextChanged, which stores the same value again; for
            // example, 41 becomes 42 and the field then reads "42".
            if (count < maxValue) {
                count++;
                inputEditText.setText(formatNumber(count));
            } else {
                plusButton.setEnabled(false);
            }
        } else if (id == R.id.ic_minus) {
            if (count > minValue) {
                count--;
                inputEditText.setText(formatNumber(count));
            } else {
                minusButton.setEnabled(false);
            }
        } else if (id == R.id.et_input) {
            inputEditText.setSelection(inputEditText.getText().toString().length());
        }
    }

    /**
     * 输入框文本变化时间监听
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        int value;
        try {
            // The whole field is parsed, not the changed range. The parameter named count shadows
            // the field, which is why the field is written as this.count below.
            value = Integer.parseInt(inputEditText.getText().toString());
        } catch (NumberFormatException e) {
            // Empty text, a lone minus sign, or digits beyond int range such as 99999999999 all
            // land here and reset the value to minValue, not maxValue.
            Toast.makeText(getContext(), "exception", Toast.LENGTH_SHORT).show();
            // setText inside the watcher re-enters onTextChanged; the reset text parses cleanly,
            // so the nested call ends in the in-range branch.
            inputEditText.setText("" + minValue);
            value = minValue;
        }

        // Make sure under the control of max and min range
        if (value < minValue) {
            this.count = minValue;
            inputEditText.setText("" + minValue);
        } else if (value > maxValue) {
            // Typing 12345 stores 9999 and rewrites the field, which re-enters this method once
            // with an in-range value.
            this.count = maxValue;
            inputEditText.setText("" + this.count);
        } else {
            this.count = value;
        }
    }

    /**
     * Enable or disable the view and its controls
     *
     * @param enabled view status
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Unlike afterTextChanged, enabling turns both buttons on even when the count sits at a
        // bound; disabled controls are drawn at 30% opacity.
        super.setEnabled(enabled);
        plusButton.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        inputEditText.setEnabled(enabled);
        plusButton.setAlpha(enabled ? 1.0f : 0.3f);
        minusButton.setAlpha(enabled ? 1.0f : 0.3f);
        inputEditText.setAlpha(enabled ? 1.0f : 0.3f);
    }
}
