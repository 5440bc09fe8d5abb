/*
 * Builds a blurred, tinted background from an input bitmap and installs it on a view, using one
 * RenderScript blur script held by a process-wide instance. applyBlur crops and downsamples the
 * input, samples its brightness, and for a near-black image sets a plain dark colour instead of
 * blurring. Otherwise it blurs the small copy, scales it back up, draws it offset to the right in
 * an output bitmap, multiplies a menu tint over it and adds a shadowed rectangle. The blur buffer
 * and output bitmap are fields reused from call to call whenever their size still matches.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.huawei.ahdp.core.R;

/**
 * 弹出菜单高斯模糊层辅助类
 */
public class BlurUtils {
    /**
     * 高斯模糊RenderScript
     **/
    private RenderScript renderScript;

    /**
     * blur processor
     **/
    private ScriptIntrinsicBlur blurScript;

    /**
     * blur bitmap
     **/
    private Bitmap blurBuffer;

    /**
     * input bitmap
     **/
    private Bitmap sourceBitmap;

    /**
     * output bitmap expanded from input bitmap
     **/
    private Bitmap blurredBitmap;

    /**
     * delivered background bitmap
     **/
    private Bitmap outputBitmap;

    /**
     * context
     **/
    private Context appContext;

    /**
     * Created on the first getInstance call; the context of that first call is the one whose
     * application context and RenderScript are kept.
     */
    private static BlurUtils instance;

    /**
     * 构造函数
     */
    private BlurUtils(Context context) {
        // Setting private context
        appContext = context.getApplicationContext();

        // Create RenderScript
        renderScript = RenderScript.create(context);

        // Create blur script
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    }

    /**
     * 获取BlurUtils唯一实例
     */
    public synchronized static BlurUtils getInstance(Context context) {
        if (instance == null) {
            instance = new BlurUtils(context);
        }
        return instance;
    }

    /**
     * Blur background image
     *
     * @param inputBitmap input bitmap
     * @param backView    target view to set blured background
     * @param rate  fraction of the view width covered by the blurred background
     */
    public void applyBlur(Bitmap inputBitmap, View backView, float rate, boolean darker) {
        // With darker set, the image is downsampled by 6 before blurring, so the fixed radius of
        // 10 spreads over about 60 source pixels; otherwise the blur runs at full size.
        final float SCALE_FACTOR = 1.0f;
        final float resampleWeight;
        if(darker)
        {
            resampleWeight = SCALE_FACTOR * 6.0f;
        }
        else
        {
            resampleWeight = SCALE_FACTOR;
        }

        // Check input bitmap and view
        if (inputBitmap == null || backView == null) {
            return;
        }

        // Measure view
        int viewWidth = backView.getMeasuredWidth();
        // Height comes from the input bitmap while width comes from the view, so the result is as
        // tall as the input and as wide as the view.
        int viewHeight = inputBitmap.getHeight();
        // deliverWidth sets where the blur is placed. For example, width 1080 and rate 0.5 give
        // 540, which at weight 6 is 90 downsampled pixels, so the early return below only fires
        // when that strip would shrink below one pixel.
        int deliverWidth = (int) (backView.getMeasuredWidth() * rate);

        // Measure ratio
        int scaledWidth = (int) (viewWidth / resampleWeight);
        int scaledHeight = (int) (viewHeight / resampleWeight);
        if (deliverWidth <= 0 || (int) (deliverWidth / resampleWeight) <= 0) {
            return;
        }

        // Scale input bitmap
        Matrix matrix = new Matrix();
        // The crop below is resized by this matrix, so a 1080x1920 region at weight 6 becomes
        // 180x320.
        matrix.preScale(SCALE_FACTOR / resampleWeight, SCALE_FACTOR / resampleWeight);
        if (sourceBitmap == null || sourceBitmap.getWidth() != scaledWidth
                || sourceBitmap.getHeight() != scaledHeight) {
            sourceBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        }
        // Checking the resource bitmap is valiable or not
        if (inputBitmap.getWidth() < viewWidth) {
            viewWidth = inputBitmap.getWidth();
        }
        if (inputBitmap.getHeight() < viewHeight) {
            viewHeight = inputBitmap.getHeight();
        }
        // Create resource scaled bitmap
        sourceBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, viewWidth, viewHeight, matrix, false);
        // 通过RenderScript工具类将输出Bitmap高斯模糊
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return;
        }

        boolean darkBackground = false;

        if (sourceBitmap != null) {
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();

            double lumincance = 0.0;
            int pixelValue, red, green, blue;

            final int samplingPoint = 5;
            // Brightness is read on a 4 by 4 grid at 1/5 to 4/5 of the width and height; row is
            // the x coordinate passed first to getPixel.
            for (int k = 1; k < samplingPoint; k++) {
                int row = (k * width) / samplingPoint;
                for (int m = 1; m < samplingPoint; m++) {
                    int column = (m * height) / samplingPoint;
                    pixelValue = sourceBitmap.getPixel(row, column);
                    red = Color.red(pixelValue);
                    green = Color.green(pixelValue);
                    blue = Color.blue(pixelValue);
                    // Each sample adds a luma value between 0 and 1 using the usual 0.299, 0.587
                    // and 0.114 channel weights.
                    lumincance += (red * 0.299 + green * 0.587 + blue * 0.114) / 255.0;
                }
            }

            // The sum of the 16 samples is divided by 25, so the image counts as dark when that
            // sum is under 2.5.
            if (lumincance / (samplingPoint * samplingPoint) < 0.1) {
                darkBackground = true;
            }
        }

        // 强烈推荐当背景为纯黑时，高斯模糊，直接设置纯色背景色，提升性能
        if (darkBackground) {
            // Near-black input skips RenderScript entirely and returns with a solid background
            // colour.
            Resources res = backView.getResources();
            int color = res.getColor(R.color.menu_background_dark);
            backView.setBackgroundColor(color);
            return;
        }

        // Checking blur buffer for blur or not.
        if (blurBuffer == null || blurBuffer.getWidth() != sourceBitmap.getWidth()
                || blurBuffer.getHeight() != sourceBitmap.getHeight()) {
            // The blur buffer is reallocated only when the downsampled size changes, so repeated
            // calls at one screen size reuse it.
            blurBuffer = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        // Input blurBuffer
        Allocation input = Allocation.createFromBitmap(renderScript, sourceBitmap);

        // Output blurBuffer
        Allocation output = Allocation.createFromBitmap(renderScript, blurBuffer);

        // Blurring
        blurScript.setInput(input);
        // The radius is in pixels of the downsampled bitmap; ScriptIntrinsicBlur accepts radii
        // above 0 and up to 25.
        blurScript.setRadius(10);
        blurScript.forEach(output);

        // Copy blurring output back to output bitmap
        output.copyTo(blurBuffer);

        // Recreate original background for expand and scale to original blurring bitmap to original dimension
        blurredBitmap = Bitmap.createScaledBitmap(blurBuffer, viewWidth, viewHeight, false);

        // outputBitmap is reused when its size matches, and the drawing below paints over its
        // earlier contents without clearing them first.
        if (outputBitmap == null || outputBitmap.getWidth() != viewWidth || outputBitmap.getHeight() != viewHeight) {
            outputBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        }
        // The blurred image is drawn at x = viewWidth - deliverWidth, so with width 1080 and rate
        // 0.5 it starts at 540 and only its left 540 columns land on the canvas; the menu colour
        // is then multiplied over the whole bitmap.
        Canvas canvas = new Canvas(outputBitmap);

        // Blur
        canvas.drawBitmap(blurredBitmap, viewWidth - deliverWidth, 0, null);
        // Filter menu background color on background
        canvas.drawColor(
                appContext.getResources().getColor(R.color.menu_background), PorterDuff.Mode.MULTIPLY);

        // filter & Set shadow on outputBitmap background
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(appContext.getResources().getColor(R.color.menu_background));
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        // The shadow uses blur radius 8 and a 5,5 offset, and the rectangle starts 5 pixels down
        // and stops 5 pixels short of the right edge, so the offset shadow falls inside the
        // bitmap.
        shadowPaint.setShadowLayer(8.0f, 5.0f, 5.0f,
                appContext.getResources().getColor(R.color.menu_background));
        canvas.drawRect(0, 5, viewWidth - 5, viewHeight, shadowPaint);
        // Set blur output to target view
        backView.setBackground(new BitmapDrawable(appContext.getResources(), outputBitmap));

    }
}
