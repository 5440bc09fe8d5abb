/*
 * Builds LawActivity and checks that its web view loaded ServiceProvision.html from the assets. It
 * then clicks the two ClickableSpans in the agreement text in order and builds each PolicyActivity
 * that was started, checking its service_term_type (0, then 1) and the page it loaded. Agree must
 * finish the screen with RESULT_OK. The helpers check both the loaded URL and that the asset can
 * be opened.
 */
package com.huawei.ahdp.impl.settings;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terms screen shows the service terms; its two links open the user agreement and the privacy
 * policy, each page an asset of the app; agreeing returns OK.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTermsTest {
    @Test
    public void termsLinkToAgreementAndPolicyAndAgreeReturnsOk() throws IOException {
        AppServices.memCache();
        LawActivity law = Robolectric.buildActivity(LawActivity.class).setup().get();
        assertPage(law, R.id.wv_law_content, "ServiceProvision.html");

        TextView terms = (TextView) law.findViewById(R.id.signup_txt_agreeTerms);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        // Exactly two links: the first opens the user agreement (type 0), the second the privacy
        // policy (type 1).
        assertEquals(2, links.length);
        links[0].onClick(terms);
        assertPage(policy(law, 0), R.id.wv_policy_content, "UserAgreement.html");
        links[1].onClick(terms);
        assertPage(policy(law, 1), R.id.wv_policy_content, "PrivacyPolicy.html");

        law.findViewById(R.id.btn_agree).performClick();
        assertTrue(law.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(law).getResultCode());
    }

    private static PolicyActivity policy(LawActivity law, int type) {
        // getNextStartedActivity removes the intent it returns, so each call sees the one the
        // latest link started.
        Intent intent = shadowOf(law).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), intent.getComponent().getClassName());
        // Defaults to -1, so a missing extra fails for both expected types.
        assertEquals(type, intent.getIntExtra("service_term_type", -1));
        // Built from the started intent because Robolectric does not launch it.
        return Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
    }

    /** The screen's web view loaded the page, and the page is in the app's assets. */
    private static void assertPage(Activity screen, int webViewId, String page) throws IOException {
        String url = shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
        assertEquals("file:///android_asset/" + page, url);
        try (InputStream in = screen.getAssets().open(page)) {
            // Needs a first byte above zero, so an empty asset fails as well as a missing one.
            assertTrue(in.read() > 0);
        }
    }
}
