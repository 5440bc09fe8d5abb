// Robolectric shadow that stands in for Robolectric's own built-in TabHost.TabSpec shadow, which
// keeps a tab's indicator to itself: with it the platform's TabSpec code runs (see RealTabHost).
package stubs.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
