package com.huawei.ahdp.fdredir;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.huawei.ahdp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.engine.ShadowHdpPluginNatives;
import stubs.storage.ExternalStorageStandIn;
import stubs.storage.ShadowDetachFd;
import stubs.storage.ShadowRemovableVolumes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.engine.ShadowHdpPluginNatives.fileRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRemovableVolumes.class, ShadowDetachFd.class})
public class FileRedirectionTest {
    private static final String CARD = "/storage/1A2B-3C4D";

    private Activity activity;
    private HdpFdRedirPlugin plugin;
    private File card;

    @Before
    public void setUp() {
        card = ExternalStorageStandIn.mount("1A2B-3C4D");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new HdpFdRedirPlugin();
        plugin.init(activity);
    }

    @Test
    public void grantedCardIsUsedByTheDesktop() throws Exception {
        assertEquals(-1, fileRequest("onRequestStoragePermission", CARD));
        Intent picker = confirmGrantDialog();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        plugin.grantPermission(activity, new Intent().setData(ExternalStorageStandIn.volumeTree("1A2B-3C4D")));
        assertEquals(1, fileRequest("onRequestStoragePermission", CARD));

        assertEquals(1, fileRequest("onCreateFile", CARD + "/docs", "dir"));
        assertEquals(1, fileRequest("onCreateFile", CARD + "/docs/a.txt", "file"));
        ShadowHdpPluginNatives.writeOpenedFile(fileRequest("onOpenFileDescriptor", CARD + "/docs/a.txt", "rw"), "hello");
        assertEquals(1, fileRequest("onRenameFile", CARD + "/docs/a.txt", CARD + "/docs/b.txt"));
        File docs = new File(card, "docs");
        assertArrayEquals(new String[]{"b.txt"}, docs.list());
        assertEquals("hello", new String(Files.readAllBytes(new File(docs, "b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, fileRequest("onDeleteFile", CARD + "/docs/b.txt"));
        assertEquals(0, docs.list().length);
    }

    @Test
    public void refusedGrantLeavesTheCardClosed() {
        assertEquals(-1, fileRequest("onRequestStoragePermission", CARD));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertEquals(-1, fileRequest("onCreateFile", CARD + "/a.txt", "file"));
        assertEquals(0, card.list().length);
        // the refused path stays queued: a new request opens no second dialog
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(-1, fileRequest("onRequestStoragePermission", CARD));
        idle();
        assertTrue(first == ShadowDialog.getLatestDialog());
    }

    private Intent confirmGrantDialog() {
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HdpFdRedirPlugin.REQ_STORAGE_PERM, started.requestCode);
        return started.intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
