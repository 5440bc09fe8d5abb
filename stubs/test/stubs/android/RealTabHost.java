// Robolectric shadow that stands in for Robolectric's own built-in TabHost shadow: with it the
// platform's TabHost code runs. The built-in shadow adds tab indicators to the TabHost itself
// instead of its TabWidget, where the desktop list (impl/wi/cs/LocalWIActivity) and the control
// centre (control/DrawerHandler) look them up when the tab changes.
package stubs.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
