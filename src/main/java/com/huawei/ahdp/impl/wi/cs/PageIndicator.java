package com.huawei.ahdp.impl.wi.cs;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is current. It becomes the pager's page change
 * listener and passes the events on to the listener set here.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    /**
     * The indicator takes the pager's own listener slot, so this is how other code still gets page
     * events.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
