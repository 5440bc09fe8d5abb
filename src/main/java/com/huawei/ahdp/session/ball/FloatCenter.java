/*
 * Shows a delay reading with a quality label inside a layout inflated into this frame, with the
 * text size scaled from the design width. setDelayText rebuilds the whole text on each call.
 * toggleVisibility flips only the inner text view, leaving the frame's background drawable shown.
 */
package com.huawei.ahdp.session.ball;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.ahdp.core.R;

public class FloatCenter extends FrameLayout
{
    private TextView textView = null;
    
    private Context context = null;
    
    /**
     * The text size in pixels is this share of designWidth, so a width of 1200 gives 26.4, which
     * the int cast cuts to 26.
     */
    private float textScale = 0.022f;
    
    private boolean visible = true;
    
    public FloatCenter(Context context, int designWidth)
    {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.float_center, this);
        textView = (TextView) this.findViewById(R.id.float_center_text);
        
        setBackground(getResources().getDrawable(R.drawable.float_center));
        if (null != textView)
        {
            textView.setTextColor(0xFF84ff00);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (designWidth * textScale));
        }
    }
    
    /**
     * There are three levels: up to 100 ms, up to 250 ms, and above; 180 picks the middle one, and
     * a negative value falls in the first. The span covers the whole text, so the number and the
     * label on its second line share the level's color.
     */
    public void setDelayText(int delay)
    {
        if (null == textView)
        {
            return;
        }
        
        String delayStr = String.valueOf(delay) + "ms\r\n";
        String delayLevel;
        ForegroundColorSpan colorSpan;
        if (delay <= 100)
        {
            delayLevel = context.getString(R.string.hdp_net_excellent);
            colorSpan = new ForegroundColorSpan(0xFF00FF00);
        }
        else if (delay <= 250)
        {
            delayLevel = context.getString(R.string.hdp_net_generally);
            colorSpan = new ForegroundColorSpan(0xFFFFFF00);
        }
        else
        {
            delayLevel = context.getString(R.string.hdp_net_bad);
            colorSpan = new ForegroundColorSpan(0xFFFF0000);
        }
        
        String combinedText = delayStr + delayLevel;
        SpannableStringBuilder textViewStr = new SpannableStringBuilder(combinedText);

        textViewStr.setSpan(colorSpan, 0, combinedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(textViewStr);
    }
    
    public void toggleVisibility()
    {
        if (visible)
        {
            textView.setVisibility(View.INVISIBLE);
            visible = false;
        }
        else
        {
            textView.setVisibility(View.VISIBLE);
            visible = true;
        }
    }
}
