/*
 * Drives the settings screen to its about screen and checks that the version line starts with the
 * label and the package's versionName. It then follows each policy link and checks the URL the
 * opened policy screen's web view last loaded. The page helper both returns that URL and opens the
 * asset it names, so a passing URL check also proves the file exists and has at least one byte.
 */
package com.huawei.ahdp.impl.settings;

import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings' about screen shows the version and opens the two policy pages from the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class AboutPolicyTest {
    @Before
    public void setUp() {
        // Called before any screen is built, as TestDevice.setUp also does before the screens it
        // prepares.
        AppServices.memCache();
    }

    @Test
    public void versionAndPolicyPages() throws Exception {
        UserIntSettings settings = Robolectric.buildActivity(UserIntSettings.class).setup().get();
        Screens.tap(settings, "About");
        AboutActivity about = Screens.next(settings, AboutActivity.class);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        String shown = ((TextView) about.findViewById(R.id.aboutEnd)).getText().toString();
        // Only the prefix "label: versionName" is checked, so any text after the version does not
        // fail the test.
        assertTrue(shown, shown.startsWith(about.getString(R.string.aboutVersion) + ": " + version));

        assertEquals("file:///android_asset/PrivacyPolicy.html", page(about, R.id.privacypolicy));
        assertEquals("file:///android_asset/UserAgreement.html", page(about, R.id.tv_user_agreement));
    }

    /** Touches the link and returns the page the policy screen it opens loads, checking it is in the assets. */
    private static String page(AboutActivity about, int link) throws IOException {
        Screens.touch(about.findViewById(link));
        PolicyActivity policy = Screens.next(about, PolicyActivity.class);
        WebView web = policy.findViewById(R.id.wv_policy_content);
        String url = shadowOf(web).getLastLoadedUrl();
        try (InputStream page = policy.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(page.read() >= 0);
        }
        return url;
    }
}
