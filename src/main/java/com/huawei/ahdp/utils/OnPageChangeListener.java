package com.huawei.ahdp.utils;

/**
 * Page and mode changes of a {@link DraggableGridViewPager}: the ViewPager-style scroll callbacks,
 * plus the switch into and out of edit mode (entered by a long press on an item).
 */
public interface OnPageChangeListener {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /**
     * True on entering edit mode, false on leaving it.
     */
    void onModeChange(boolean edit);
}
