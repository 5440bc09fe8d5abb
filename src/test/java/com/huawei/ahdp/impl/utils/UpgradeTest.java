package com.huawei.ahdp.impl.utils;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A server announcing a newer client offers the upgrade when the user logs in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final byte[] apk = "a newer client package".getBytes(StandardCharsets.UTF_8);
    private WiStandIn wi;
    private UserLoginActivity form;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        wi.addUser("alice", "secret");
        wi.addDesktop("alice", "vm-1", "Office");
        wi.setServerInfo("androidClientVersion", "99.0.0");
        wi.setServerInfo("downloadFlag", 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks for the external storage directory, so
        // StatFs queries on it return these sizes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        form = Login.form(wi);
    }

    @After
    public void tearDown() {
        wi.stop();
    }

    @Test
    public void acceptingDownloadsAndInstalls() throws Exception {
        // The upgrade file must be set before the offer is accepted, because accepting starts the
        // download.
        wi.setUpgradeFile(apk);
        Dialog offer = offer();
        assertEquals("99.0.0", ((TextView) offer.findViewById(R.id.upgrade_version)).getText().toString());
        offer.findViewById(R.id.button1).performClick();
        // The form finishes only after it has started the install intent, so this wait orders the
        // checks below.
        Login.waitFor(form::isFinishing);

        Intent install = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download is written to FusionAccess/aHDP.apk under external storage, and its bytes
        // must match the served ones.
        File downloaded = new File(Environment.getExternalStorageDirectory(), "FusionAccess/aHDP.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        // The install intent carries a content URI from the com.huawei.ahdp.fileprovider
        // authority, not a file path.
        assertEquals(FileProvider.getUriForFile(form, "com.huawei.ahdp.fileprovider", downloaded), install.getData());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        // With the file set to null the download fails, which the expected download_notfinish
        // toast below confirms.
        wi.setUpgradeFile(null);
        offer().findViewById(R.id.button1).performClick();
        String notFinished = form.getString(R.string.download_notfinish);
        Login.waitFor(() -> notFinished.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void decliningContinuesTheLogin() throws Exception {
        offer().findViewById(R.id.button2).performClick();
        Login.waitFor(() -> {
            // Peeking leaves the intent queued, so repeated polls see the same started activity.
            Intent next = shadowOf(form).peekNextStartedActivity();
            return next != null && LocalWIActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    private Dialog offer() throws Exception {
        Login.submit(form, "secret");
        // Both checks are needed, because the latest dialog may be another one, or an upgrade
        // dialog that is not yet showing.
        Login.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
