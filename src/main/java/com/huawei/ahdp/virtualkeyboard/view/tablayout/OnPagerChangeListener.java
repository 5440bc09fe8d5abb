package com.huawei.ahdp.virtualkeyboard.view.tablayout;

import android.support.v4.view.ViewPager;

/**
 * Page changes of the pager a TabLayout is set up with, passed on after the tabs are updated.
 */
public interface OnPagerChangeListener extends ViewPager.OnPageChangeListener {
}
