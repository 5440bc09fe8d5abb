/*
 * Integer preference edited in a dialog that holds a single SeekBar. The constructor reads the
 * default and the upper bound from the XML attributes, and onSetInitialValue and setValue seed
 * pendingValue. onCreateDialogView builds the slider at pendingValue, reloading it from storage
 * when persisting, and onBindDialogView then moves it to the committed value. onProgressChanged
 * records only user drags in progress, and onClick copies progress into value, storage and the
 * change listener when the positive button is pressed. Any other button leaves value and storage
 * untouched.
 */
package com.huawei.ahdp.impl.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 自定义SeekBar，用于滑动设置相关的显示
 */
public class SeekBarPreference extends DialogPreference 
implements SeekBar.OnSeekBarChangeListener {
	//当前进度值
    private int progress=0;
    //SeekBar控件
    private SeekBar slider;
    //默认值
    private int defaultValue;
    //最大值
    private int maxValue;
    //当前值
    private int value;
    //待定值
    private int pendingValue;
    //上下文
    private Context context;

    /**
     * Constructor
     * @param context context to be used by super
     * @param attrs attrs to be used by super
     */
    public SeekBarPreference(Context context, AttributeSet attrs) {
        // The attributes are read from the android namespace once, falling back to 0 for
        // defaultValue and 100 for max when the XML omits them.
        super(context, attrs);
        // 上下文
        this.context = context;
        // 获取默认值
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
        		"defaultValue", 0);
        // 获取最大值
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
        		"max", 100);
    }

    /**
     * Returns the committed value: it is set only by setValue or by a positive-button click, is 0
     * before either, and is not reloaded from storage.
     */
    public int getValue() {
        return value;
    }

    /**
     * Updates both the committed and the pending value and moves the slider only if a dialog view
     * exists; unlike onClick it neither persists nor notifies listeners.
     */
    public void setValue(int newValue) {
        // 设置待定值
        pendingValue = newValue;
        // 设置当前值
        value = newValue;
        // 更新SeekBar的进度
        if (slider != null) {
            // A programmatic setProgress reports fromTouch false, so progress is not changed by
            // this call.
            slider.setProgress(value);
        }
    }

    /* (non-Javadoc)
     * @see android.preference.DialogPreference#onBindDialogView(android.view.View)
     */
    @Override
    protected void onBindDialogView(View v) {
        // DialogPreference calls this after onCreateDialogView, so slider is already built here;
        // the slider is then reset to the committed value.
        super.onBindDialogView(v);
        // 设置SeekBar的最大值
        slider.setMax(maxValue);
        // 设置SeekBar的进度值
        slider.setProgress(value);
        // Syncing progress here means pressing OK without dragging commits the value the slider
        // shows.
        progress = slider.getProgress();
    }

    /* (non-Javadoc)
     * @see android.preference.Preference#onBindView(android.view.View)
     */
    @Override
    protected void onBindView(View view) {
        // The superclass binds title and summary first; the summary is then recolored with the
        // system secondary dark text color.
        super.onBindView(view);
        Resources res = view.getResources();
        TextView summary = (TextView) 
        		view.findViewById(android.R.id.summary);
        // 设置文字颜色
        summary.setTextColor(res.
        		getColor(android.R.color.secondary_text_dark)); 
    }

    /* (non-Javadoc)
     * @see android.preference.DialogPreference#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 如果点击了肯定按钮
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // 更新当前值
            value = progress;
            // 持久保存当前值
            if (shouldPersist()) {
                // Stored under this preference's key; shouldPersist is false when there is no key
                // or persistence is off.
                persistInt(value);
            }
            // 更新下变化的值
            callChangeListener(new Integer(value));
        }
        // The superclass still records which button closed the dialog, for every button and not
        // only the positive one.
        super.onClick(dialog, which);
    }

    /* (non-Javadoc)
     * @see android.preference.DialogPreference#onCreateDialogView()
     */
    @Override
    protected View onCreateDialogView() {
        // 线性布局
        LinearLayout layout = new LinearLayout(context);
        // 设置线性布局类型
        layout.setOrientation(LinearLayout.VERTICAL);
        // 设置内边距
        layout.setPadding(6, 6, 6, 6);

        // A new slider is created each time the dialog view is built, with this preference as its
        // listener, so progress follows drags on the current dialog only.
        slider = new SeekBar(context);
        // 设置进度改变侦听器
        slider.setOnSeekBarChangeListener(this);
        // 添加SeekBar到布局中
        layout.addView(slider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

       // 如果需要持久保存数据
        if (shouldPersist()) {
        		// 从之前的存储中获取待定值
            pendingValue = getPersistedInt(defaultValue);
        }

        // The maximum must be set before the progress because SeekBar clamps progress to its
        // current max: with maxValue 200 and pendingValue 150, setting progress first would clamp
        // it to the default max of 100.
        slider.setMax(maxValue);
        slider.setProgress(pendingValue);
        return layout;
    }

    /* (non-Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.
     * SeekBar, int, boolean)
     */
    @SuppressLint("UseValueOf")
	@Override
    public void onProgressChanged(SeekBar seek, 
    		int value, boolean fromTouch) {
        // 如果不是用户手动改变的
        if (!fromTouch) {
            // Changes made by setProgress in this class arrive with fromTouch false and are
            // ignored, so only user input updates progress here.
            return;
        }
        progress = value;
    }

    /* (non-Javadoc)
     * @see android.preference.Preference#onSetInitialValue(boolean, java.lang.Object)
     */
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // The superclass runs first, then pendingValue is seeded for the next dialog.
        super.onSetInitialValue(restore, defaultValue);
        // 如果是从存储中获取的
        if (restore) {
            // Restoring reads the stored int with the XML default as fallback; with persistence
            // off pendingValue becomes 0.
            pendingValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        } else {
            // Otherwise the supplied default object is unboxed as an Integer.
            pendingValue = (Integer) defaultValue;
        }
    }

    /* (non-Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.
     * SeekBar)
     */
    @Override
    public void onStartTrackingTouch(SeekBar seek) {

    }

    /* (non-Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.
     * SeekBar)
     */
    @Override
    public void onStopTrackingTouch(SeekBar seek) {

    }
}
