package com.huawei.ahdp.impl.wi.cs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code. Robolectric's built-in TabHost shadow adds tab indicators to the
 * TabHost instead of its TabWidget, where LocalWIActivity looks them up when the page changes.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** The tab spec's own code too (the built-in shadow keeps the indicator to itself). */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
