/*
 * Feeds a fixed list of ready-made tile views to a ViewPager, adding and removing those same views
 * instead of creating new ones. Each page's key is its own view, and no state is saved or
 * restored.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class DesktopPagerAdapter extends PagerAdapter {
    //界面列表
    private List<View> pageViews;

    public DesktopPagerAdapter(List<View> pageViews) {
        super();
        this.pageViews = pageViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position,
            Object object) {
        // Removes by position, so the list must not change while this adapter is attached.
        container.removeView(pageViews.get(position));
    }

    @Override
    public void finishUpdate(ViewGroup container) {

    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews.get(position),0);
        return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches by identity because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {

    }
}
