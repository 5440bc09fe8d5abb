/*
 * Checks version comparison and the server policy's blacklist and whitelist checks against
 * installed apps. Versions compare part by part as numbers, and checkUpdate is true only for a
 * version newer than the app's own. Each list is name=package entries joined by ';'. The blacklist
 * check returns the names of listed apps that are installed, each followed by a newline. The
 * whitelist check returns the names of listed apps that are missing, and both checks return null
 * for an empty or null list. install registers fake packages with the shadow package manager.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.huawei.ahdp.utils.VersionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the upgrade offer and the server policy's app lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class RunRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionComparison() throws Exception {
        // Parts compare as numbers: 10 > 9 in the second part, so 1.10.0 is newer despite
        // comparing lower as text.
        assertTrue(VersionUtils.compareVersion("1.10.0", "1.9.9") > 0);
        // A version that is a prefix of another is older: 2.0 < 2.0.1.
        assertTrue(VersionUtils.compareVersion("2.0", "2.0.1") < 0);
        assertEquals(0, VersionUtils.compareVersion("1.6.50002", "1.6.50002"));

        String own = VersionUtils.getAppVersionName(context);
        // Adding ".1" to the app's own version makes a newer one, so an update is offered; an
        // equal version or null is not.
        assertTrue(VersionUtils.checkUpdate(context, own + ".1"));
        assertFalse(VersionUtils.checkUpdate(context, own));
        assertFalse(VersionUtils.checkUpdate(context, null));
    }

    @Test
    public void serverPolicyAppLists() {
        install("com.example.chat", "Chat");
        install("com.example.vpn", "Corp VPN");

        // name=package rules; entries without a package or without '=' are skipped
        assertEquals("Chat\n", CheckRunEnvironment.checkWIBlackList("Chat=com.example.chat;Game=com.example.game;x", context));
        // Game is not installed, and "Empty=" has no package, so nothing is reported.
        assertEquals("", CheckRunEnvironment.checkWIBlackList("Game=com.example.game;Empty=", context));
        // The whitelist reports listed apps that are not installed: the VPN is present, Mail is
        // missing.
        assertEquals("Mail\n", CheckRunEnvironment.checkWIWhiteList("VPN=com.example.vpn;Mail=com.example.mail", context));
        assertEquals("", CheckRunEnvironment.checkWIWhiteList("VPN=com.example.vpn", context));
        // An empty or null list gives null, not an empty string.
        assertNull(CheckRunEnvironment.checkWIBlackList("", context));
        assertNull(CheckRunEnvironment.checkWIWhiteList(null, context));
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is set so the package carries the same name the policy entries use.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
