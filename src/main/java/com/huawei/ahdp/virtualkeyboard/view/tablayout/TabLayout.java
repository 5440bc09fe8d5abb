/*
 * Turns a Builder's titles into equal-width text tabs for a ViewPager, colouring the current
 * page's tab white and the others grey. setupWithViewPager builds the tabs, marks the pager's
 * current page and registers one page listener on the pager. That listener recolours the tabs when
 * a page is selected, then forwards all three page callbacks to the listener set by
 * setOnPagerChangeListener. The forwarding target is read on each callback, so it may be set
 * before or after setup.
 */
package com.huawei.ahdp.virtualkeyboard.view.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of title tabs bound to a ViewPager: a tap on a tab shows its page, and a page change marks
 * its tab and is passed on to the OnPagerChangeListener.
 */
public class TabLayout extends LinearLayout {
    private static final int SELECTED_COLOR = Color.WHITE;

    private static final int NORMAL_COLOR = Color.GRAY;

    /**
     * Tabs in title order: index i stands for page i, which both the click listeners and selectTab
     * rely on.
     */
    private final List<TextView> tabs = new ArrayList<>();

    private ViewPager viewPager;

    private OnPagerChangeListener pagerChangeListener;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(Builder builder, ViewPager pager) {
        viewPager = pager;
        // Old tab views and references are cleared first, so a repeated call replaces the tabs
        // instead of appending to them.
        removeAllViews();
        tabs.clear();
        for (int i = 0; i < builder.titles.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(builder.titles.get(i));
            tab.setGravity(Gravity.CENTER);
            // A final copy of the loop index, so each click listener keeps its own index; a tap on
            // the third tab calls setCurrentItem(2).
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 shares the row evenly, so four titles give each tab a quarter
            // of the width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tabs.add(tab);
        }
        // Marks the page that is current at setup time, since onPageSelected only reports later
        // changes.
        selectTab(pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pagerChangeListener != null) {
                    pagerChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The tabs are recoloured before the outside listener is told, so it already sees
                // the new tab marked.
                selectTab(position);
                if (pagerChangeListener != null) {
                    pagerChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pagerChangeListener != null) {
                    pagerChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public void setOnPagerChangeListener(OnPagerChangeListener listener) {
        pagerChangeListener = listener;
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            // A position outside 0 to size-1 leaves every tab grey.
            tabs.get(i).setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    /**
     * Tab titles, in page order.
     */
    public static class Builder {
        /**
         * Empty until setTitles is called, so a Builder without titles yields no tabs. setTitles
         * keeps the given list itself, not a copy.
         */
        private List<String> titles = new ArrayList<>();

        public Builder setTitles(List<String> titles) {
            this.titles = titles;
            return this;
        }
    }
}
