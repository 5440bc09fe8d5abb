package com.huawei.ahdp.impl.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.FileProvider;

import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.wi.cs.GetServerInfoRsp;
import com.huawei.ahdp.wi.cs.WIInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A newer client the server announces is downloaded from it and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final byte[] apk = "a newer client package".getBytes(StandardCharsets.UTF_8);
    private final List<Integer> progress = new ArrayList<>();
    private WiStandIn wi;
    private Activity activity;
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        wi.setServerInfo("androidClientVersion", "99.0.0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progress.add(msg.what);
            }
        };
    }

    @After
    public void tearDown() {
        wi.stop();
    }

    @Test
    public void downloadsAndInstalls() throws Exception {
        wi.setUpgradeFile(apk);
        download();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File downloaded = new File(Environment.getExternalStorageDirectory(), "FusionAccess/aHDP.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        assertEquals(FileProvider.getUriForFile(activity, "com.huawei.ahdp.fileprovider", downloaded), install.getData());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        wi.setUpgradeFile(null);
        download();

        assertTrue(progress.contains(14));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /** Asks the server for its client version as the login does, then downloads what it offers. */
    private void download() throws Exception {
        AtomicReference<GetServerInfoRsp> info = new AtomicReference<>();
        WIInterface.checkVersion(wi.url(), info::set);
        waitFor(() -> info.get() != null);
        assertTrue(VersionUtils.checkUpdate(activity, info.get().getAndroidClientVersion()));

        new UpdateUtil(activity).startDownload(handler,
                wi.url() + info.get().getClientDownloadPath() + "aHDP.apk", () -> false);
        waitFor(() -> progress.contains(13));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
