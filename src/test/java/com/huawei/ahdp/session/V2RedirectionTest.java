/*
 * Drives a V2 desktop session through the portal flow in V2Session.open against a WiStandIn
 * server, and checks the window's file-redirection and clipboard plug-ins. Before each test, setUp
 * registers one user and one desktop with session type 1 and agent version 1.8.10001. Each test
 * drives the plug-ins through ShadowHdpPluginNatives, as the engine would, and answers the grant
 * dialog and document picker through Robolectric shadows. The outcome is then checked on the
 * mounted directories on disk or on the phone's clipboard.
 */
package com.huawei.ahdp.session;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.huawei.ahdp.R;
import com.huawei.ahdp.fdredir.HdpFdRedirPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import stubs.engine.ShadowHdpPluginNatives;
import stubs.storage.ExternalStorageStandIn;
import stubs.storage.ShadowDetachFd;
import stubs.storage.ShadowRemovableVolumes;
import stubs.wi.WiStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.engine.ShadowHdpPluginNatives.fileRequest;

/** The plug-ins of a V2 session window: file redirection and the clipboard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRemovableVolumes.class, ShadowDetachFd.class})
public class V2RedirectionTest {
    // These are the paths of the two volumes that mount() creates in the first test, in the same
    // order, so volumes[0] backs CARD and volumes[1] backs STICK.
    private static final String CARD = "/storage/1A2B-3C4D";
    private static final String STICK = "/storage/5E6F-7A8B";

    private WiStandIn wi;
    private WiStandIn.Desktop office;
    private VmWindow window;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        wi.addUser(V2Session.USER, V2Session.PASSWORD);
        office = wi.addDesktop(V2Session.USER, "vm-1", "Office");
        office.sessionType = 1;
        // Set before the window opens, because V2Session.open writes agentVersion into the hwcloud
        // link it builds.
        office.agentVersion = "1.8.10001";
    }

    @After
    public void tearDown() {
        // The session ends before the server stops, the reverse of the order setUp starts them in.
        V2Session.close();
        wi.stop();
    }

    /**
     * Job: folder redirection. The user grants the desktop the SD card: it creates, writes, renames
     * and deletes a file there; a USB stick the user refuses stays closed to it.
     */
    @Test
    public void grantedCardIsUsedByTheDesktopAndARefusedStickIsNot() throws Exception {
        File[] volumes = ExternalStorageStandIn.mount("1A2B-3C4D", "5E6F-7A8B");
        window = V2Session.open(wi, office);

        // Without a grant the request answers -1 and shows the grant dialog instead.
        assertEquals(-1, fileRequest("onRequestStoragePermission", CARD));
        Intent picker = confirmGrantDialog();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Handing back the card's tree URI as the picker's result is what grants access, so the
        // next request for CARD answers 1 with no dialog.
        shadowOf(window).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ExternalStorageStandIn.volumeTree("1A2B-3C4D")));
        assertEquals(1, fileRequest("onRequestStoragePermission", CARD));

        assertEquals(1, fileRequest("onCreateFile", CARD + "/docs", "dir"));
        assertEquals(1, fileRequest("onCreateFile", CARD + "/docs/a.txt", "file"));
        // The descriptor is opened in "rw" mode and written through the shadow; its content is
        // read from disk only after the rename, which shows the data moved with the file.
        ShadowHdpPluginNatives.writeOpenedFile(fileRequest("onOpenFileDescriptor", CARD + "/docs/a.txt", "rw"), "hello");
        assertEquals(1, fileRequest("onRenameFile", CARD + "/docs/a.txt", CARD + "/docs/b.txt"));
        // volumes[0] is the directory behind CARD, so what the desktop did must show up here.
        File docs = new File(volumes[0], "docs");
        assertArrayEquals(new String[]{"b.txt"}, docs.list());
        assertEquals("hello", new String(Files.readAllBytes(new File(docs, "b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, fileRequest("onDeleteFile", CARD + "/docs/b.txt"));
        assertEquals(0, docs.list().length);

        assertEquals(-1, fileRequest("onRequestStoragePermission", STICK));
        V2Session.idle(100);
        // button2 refuses the grant, so the stick never gets a tree URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // A refused volume still answers -1, and nothing is written to its directory.
        assertEquals(-1, fileRequest("onCreateFile", STICK + "/a.txt", "file"));
        assertEquals(0, volumes[1].list().length);
        // asked for again, the refused stick gets a new grant dialog
        assertEquals(-1, fileRequest("onRequestStoragePermission", STICK));
        V2Session.idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The window's clipboard plug-in: the phone's text reaches the desktop, the desktop's the phone. */
    @Test
    public void clipboardTravelsBothWays() {
        window = V2Session.open(wi, office);
        ClipboardManager clipboard = (ClipboardManager) window.getSystemService(Context.CLIPBOARD_SERVICE);

        // The phone's text holds a non-ASCII letter, and clipboardReceived must return it
        // unchanged.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "copied on the phone 中"));
        ShadowHdpPluginNatives.desktopCopies("copied on the desktop");

        // The desktop's copy replaces the phone's clip on the system clipboard.
        assertEquals("copied on the desktop", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // the desktop's own text is not sent back to it
        assertEquals(Collections.singletonList("copied on the phone 中"), ShadowHdpPluginNatives.clipboardReceived());
    }

    // Idles the main looper 100 ms so the dialog posted by the request is showing, then confirms
    // it with button1. It returns the intent the window started for result under REQ_STORAGE_PERM;
    // the caller reads the document-tree picker from its EXTRA_INTENT.
    private Intent confirmGrantDialog() {
        V2Session.idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(HdpFdRedirPlugin.REQ_STORAGE_PERM, started.requestCode);
        return started.intent;
    }
}
