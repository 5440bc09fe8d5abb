/*
 * Serves page views that DesktopFragment built in advance. instantiateItem adds the stored view to
 * the container and returns that view as the page key, which is why isViewFromObject compares by
 * identity; destroyItem removes it. The list is held, not copied, and no page state is saved.
 */
package com.huawei.ahdp.wi;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class DesktopPagerAdapter extends PagerAdapter {
	private List<View> mListView ;

	public DesktopPagerAdapter(List<View> listView) {
		mListView = listView ;
	}

	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewGroup) arg0).removeView(mListView.get(arg1));
	}


	@Override
	public int getCount() {
		return mListView.size();
	}

	@Override
	public Object instantiateItem(View arg0, final int arg1) {
		((ViewGroup) arg0).addView(mListView.get(arg1), 0);
		return mListView.get(arg1);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {

	}

}
