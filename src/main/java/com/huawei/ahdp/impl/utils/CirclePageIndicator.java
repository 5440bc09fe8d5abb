/*
 * Draws one circle per page of a bound ViewPager and fills the current page's circle. It registers
 * itself as the pager's page change listener, and each event updates currentPage, redraws, then
 * goes on to the listener set through setOnPageChangeListener. setViewPager must come first, since
 * setCurrentItem throws while no pager is bound.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.ahdp.impl.wi.cs.PageIndicator;

/**
 * A row of circles under a ViewPager, one per page, the current page's circle filled. It takes
 * the pager's page change listener and passes the events on.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    /**
     * Inside of the circles that are not current. Its colour has zero alpha, so only their outline
     * shows.
     */
    private final Paint pageFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint pageStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint currentFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;

    private ViewPager.OnPageChangeListener listener;

    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageFill.setStyle(Paint.Style.FILL);
        pageFill.setColor(0x00000000);
        pageStroke.setStyle(Paint.Style.STROKE);
        // Every circle gets this outline; the current one is also filled in the same colour by
        // currentFill.
        pageStroke.setColor(0xFF1A77C4);
        currentFill.setStyle(Paint.Style.FILL);
        currentFill.setColor(0xFF1A77C4);
    }

    /**
     * Count from the bound pager's adapter. It is 0 with no pager or no adapter, and then onDraw
     * draws nothing.
     */
    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Pulls back a position left over from a larger adapter, so the last circle is the filled
        // one.
        if (currentPage >= count) {
            currentPage = count - 1;
        }
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Size follows the content height, with a radius of at least 2. Height 24 gives radius 6,
        // centres 18 apart and an outline width of 2. With width 200 and 3 pages, the centres land
        // at 82, 100 and 118.
        float radius = Math.max(2f, height / 4f);
        float step = radius * 3;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - step * (count - 1)) / 2f;
        float cy = getPaddingTop() + height / 2f;
        pageStroke.setStrokeWidth(radius / 3);
        for (int i = 0; i < count; i++) {
            float cx = left + i * step;
            // The fill is drawn before the outline, so the outline stays on top.
            canvas.drawCircle(cx, cy, radius, i == currentPage ? currentFill : pageFill);
            canvas.drawCircle(cx, cy, radius, pageStroke);
        }
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        // Binding the same pager again only moves it to the position and does not register the
        // listener a second time.
        if (viewPager == view) {
            setCurrentItem(initialPosition);
            return;
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        // Takes the pager's page change listener slot, so other code must get its events through
        // setOnPageChangeListener here.
        viewPager.setOnPageChangeListener(this);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only redraws, because onDraw reads the page count from the adapter each time.
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
