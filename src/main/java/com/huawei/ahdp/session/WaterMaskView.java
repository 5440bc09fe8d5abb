/*
 * Draws text watermarks over this view's content. Callers register entries with addWaterMask, set
 * clamping limits with setBounds, and toggle painting with showWaterMask and hideWaterMask, which
 * request a redraw. Entries sit in a map keyed by id and guarded by lock, so onDraw first
 * snapshots them under the lock and then paints each one rotated around its anchor, line by line.
 * When the counter from incrementWaterMaskCount is exactly 1, the anchor is first moved inside the
 * bounds and that position is written back into the stored entry.
 */
package com.huawei.ahdp.session;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import app.util.text.StringLogUtils;

import com.huawei.ahdp.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class WaterMaskView extends View
{
    /**
     * Keyed by the caller's id; addWaterMask writes it and onDraw copies it, both under lock.
     */
    private Map<Integer, WaterMaskData> waterMasks;

    /**
     * One Paint is shared by all entries; color and text size are reset per entry in onDraw.
     * Center alignment means an entry's x is the horizontal middle of each line.
     */
    private Paint paint = null;

    private Rect textBounds = null;

    private boolean drawEnabled = false;

    /**
     * These limits come from setBounds and are read only by the single-watermark clamp in onDraw;
     * they stay 0 until setBounds is called.
     */
    private int maxWidth = 0;
    
    private int maxHeight = 0;
    
    private int minY = 0;
    
    private int padding = 0;
    
    public class WaterMaskData
    {
        public int x;
        
        public int y;
        
        public int textSize;
        
        public int color;
        
        public double angle;
        
        public String text;
    }
    
    /**
     * This counter only ever increases. onDraw clamps positions only while it equals exactly 1, so
     * a second increment turns the clamping off.
     */
    private int waterMaskCount = 0;
    
    private final Object lock = new Object();

    public WaterMaskView(Context context)
    {
        super(context);
        paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textBounds = new Rect();
        waterMasks = new HashMap<Integer, WaterMaskView.WaterMaskData>();
        setWillNotDraw(false);
    }
    
    public void incrementWaterMaskCount()
    {
        ++waterMaskCount;
        StringLogUtils.logInfoAppendInt(StringLogUtils.newBuilderWith("mWaterMaskCount: "), waterMaskCount, "WMV");
    }
    
    public void hideWaterMask()
    {
        drawEnabled = false;
        invalidate();
    }
    
    public void setBounds(int maxWidth, int maxHeight, int minY, int padding)
    {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minY = minY;
        this.padding = padding;
    }
    
    public void showWaterMask()
    {
        drawEnabled = true;
        invalidate();
    }
    
    /**
     * A text size of zero or below is rejected before the lock is taken. An id of 0 clears all
     * earlier entries, so it starts a new set; any other id adds an entry or replaces the one with
     * that id. Nothing is invalidated here, so new entries appear on the next draw, for example
     * after showWaterMask.
     */
    public void addWaterMask(int id, int x, int y, int textSize, int color, double angle,
            String text)
    {
        if (textSize <= 0)
        {
            Log.w("WMV", "font size is less then 0.");
            return;
        }
        
        synchronized (lock)
        {
            if (id == 0 && !waterMasks.isEmpty())
            {
                waterMasks.clear();
            }
            WaterMaskData waterMask = new WaterMaskData();
            waterMask.x = x;
            waterMask.y = y;
            waterMask.textSize = textSize;
            waterMask.color = color;
            waterMask.angle = angle;
            waterMask.text = text;
            waterMasks.put(id, waterMask);
        }
    }
    
    /**
     * Masks to the lowest 8 bits and pads to two hex digits, so 5 gives "05" and -1 gives "ff".
     * The fixed width keeps the four pieces of the color string aligned.
     */
    private static String toHexByte(int value)
    {
        String hex = Integer.toHexString(value & 0xFF);
        if (hex.length() == 1)
        {
            hex = "0" + hex;
        }
        return hex;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        if (drawEnabled)
        {
            // The map is copied under the lock so drawing doesn't hold it. The copy shares the
            // same WaterMaskData objects, though.
            Map<Integer, WaterMaskData> copy = new HashMap<Integer, WaterMaskView.WaterMaskData>();
            synchronized (lock)
            {
                for (Map.Entry<Integer, WaterMaskData> entry : waterMasks.entrySet())
                {
                    copy.put(entry.getKey(), entry.getValue());
                }
            }
            
            for (Map.Entry<Integer, WaterMaskData> entry : copy.entrySet())
            {
                WaterMaskData waterMask = entry.getValue();
                // Example: 0x11223344 becomes "44112233". The string is parsed as a long because
                // strings such as "ff…" are out of int range, and the cast back to int keeps all
                // 32 bits.
                int color = waterMask.color;
                // The lowest byte of the color is moved in front of the other three bytes before parsing.
                paint.setColor((int)Long.parseLong(toHexByte(color)
                        + toHexByte((color & ~0xFFFFFF) >> 24)
                        + toHexByte((color & 0xFF0000) >> 16)
                        + toHexByte((color & 0xFF00) >> 8), 16));
                paint.setTextSize(waterMask.textSize);
                if (null != waterMask.text)
                {
                    // Finds the widest line by measured width. If no line is wider than 0, as with
                    // empty text, maxStr stays null and the clamp is skipped, but the lines are
                    // still drawn.
                    String maxStr = null;
                    Rect bounds = new Rect();
                    String[] tmp = waterMask.text.split("\n");
                    int maxLineWidth = 0;
                    for (String str : tmp)
                    {
                        paint.getTextBounds(str, 0, str.length(), bounds);
                        if (bounds.width() > maxLineWidth)
                        {
                            maxLineWidth = bounds.width();
                            maxStr = str;
                        }
                    }
                    if (null == maxStr)
                    {
                        Log.w("WMV", "maxStr is null.");
                    }
                    else
                    {
                        paint.getTextBounds(maxStr, 0, maxStr.length(), textBounds);
                        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                        int textHeight = fontMetricsInt.bottom - fontMetricsInt.top;
                        if (waterMaskCount == 1)
                        {
                            int x = waterMask.x;
                            int y = waterMask.y;
                            // With no rotation, the anchor is pushed inside the bounds. Example:
                            // with maxWidth 1000, a widest line of 200, padding 2 and x 950, 950 +
                            // 100 > 1000, so x becomes 1000 - 100 - 10 = 890. The right and bottom
                            // checks read the stored x and y and run last, so they win when both
                            // sides apply.
                            if (waterMask.angle == 0.0)
                            {
                                if ((x - textBounds.width() / 2) < 0)
                                {
                                    x = textBounds.width() / 2 + padding * 5;
                                }
                                if (waterMask.x + textBounds.width() / 2 > maxWidth)
                                {
                                    x = maxWidth - textBounds.width() / 2 - padding * 5;
                                }
                                if ((y - textHeight) < minY)
                                {
                                    y = padding * 5 + minY + textHeight;
                                }
                                if ((waterMask.y + textHeight) > maxHeight)
                                {
                                    y = maxHeight - 2 * textHeight - padding * 6;
                                }
                            }
                            else
                            {
                                // Any nonzero angle ignores the requested position and centers the
                                // anchor in the bounds.
                                x = maxWidth / 2;
                                y = maxHeight / 2;
                            }
                            
                            // Written back into the shared entry, so later draws and the rotation
                            // below use the adjusted anchor.
                            waterMask.x = x;
                            waterMask.y = y;
                        }
                    }
                }

                // Each entry rotates around its own anchor and the canvas is restored afterwards,
                // so rotations don't add up across entries.
                canvas.save();
                canvas.rotate((float)waterMask.angle, waterMask.x, waterMask.y);
                
                int x = waterMask.x;
                int y = waterMask.y;
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                String[] strArray = null != waterMask.text ? waterMask.text.split("\n") : new String[0];
                for (String str : strArray)
                {
                    canvas.drawText(str, x, y, paint);
                    y += fontMetricsInt.bottom - fontMetricsInt.top;
                }
                canvas.restore();
            }
        }
    }
}
