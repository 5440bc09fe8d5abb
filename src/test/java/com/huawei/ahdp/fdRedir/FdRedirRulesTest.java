/*
 * Uses shadows for removable volumes and document queries, with ExternalStorageStandIn mounting a
 * card named 1A2B-3C4D. The first test registers the card's and the primary volume's granted trees
 * with StorageInfo, registering the card twice. It checks that file paths map to the right base
 * path and tree, and that FileHelper creates and lists entries that then exist in the mounted
 * folder. The second test checks writes at an offset, and the third checks ObjectSerializer's byte
 * text and object round trips.
 */
package com.huawei.ahdp.fdRedir;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import stubs.storage.ExternalStorageStandIn;
import stubs.storage.ShadowDocumentsQuery;
import stubs.storage.ShadowRemovableVolumes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRemovableVolumes.class, ShadowDocumentsQuery.class})
public class FdRedirRulesTest {
    // The volume path under which files on the mounted card are addressed.
    private static final String CARD = "/storage/1A2B-3C4D";

    /** A granted tree serves the paths of its volume; FileHelper walks them down the tree. */
    @Test
    public void volumePathsMapToTheGrantedTree() {
        File card = ExternalStorageStandIn.mount("1A2B-3C4D")[0];
        // Primary storage is placed at DEFAULT_BASE_PATH, so paths under it resolve to the primary
        // tree.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StorageInfo.DEFAULT_BASE_PATH));
        Application app = RuntimeEnvironment.getApplication();
        // The context is set before any tree is registered.
        StorageInfo.initContext(app);
        Uri cardTree = ExternalStorageStandIn.volumeTree("1A2B-3C4D");
        Uri primaryTree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        // Read and write access to the card tree is taken as a persistable grant before the tree
        // is registered.
        app.getContentResolver().takePersistableUriPermission(cardTree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        StorageInfo.addStorageInfos(cardTree);
        StorageInfo.addStorageInfos(primaryTree);
        // The card tree is added a second time; the count of 2 below shows that a duplicate is not
        // stored again.
        StorageInfo.addStorageInfos(cardTree);

        assertEquals(2, StorageInfo.getStorageInfos().size());
        assertEquals("/storage/1A2B-3C4D", StorageInfo.getBasePath(CARD + "/docs/a.txt"));
        assertEquals(StorageInfo.DEFAULT_BASE_PATH, StorageInfo.getBasePath(StorageInfo.DEFAULT_BASE_PATH + "/Download"));
        assertEquals(cardTree, StorageInfo.getBaseUriByPath(CARD + "/docs/a.txt"));
        assertEquals(primaryTree, StorageInfo.getBaseUriByPath(StorageInfo.DEFAULT_BASE_PATH + "/Download/a.txt"));
        // A path on a volume with no registered tree yields null.
        assertNull(StorageInfo.getBaseUriByPath("/storage/9999-0000/a.txt"));

        assertTrue(FileHelper.createDirectory(CARD + "/docs/inner"));
        assertTrue(FileHelper.createFile(CARD + "/docs/a.txt"));
        // The names are sorted so the check does not depend on the order of the listing.
        assertArrayEquals(new String[]{"a.txt", "inner"}, sorted(FileHelper.getFileList(CARD + "/docs")));
        assertTrue(new File(card, "docs/inner").isDirectory());
    }

    /** A write at an offset replaces the bytes there and keeps the rest of the file. */
    @Test
    public void dataIsWrittenAtItsOffset() throws Exception {
        File card = ExternalStorageStandIn.mount("1A2B-3C4D")[0];
        Application app = RuntimeEnvironment.getApplication();
        StorageInfo.initContext(app);
        Uri cardTree = ExternalStorageStandIn.volumeTree("1A2B-3C4D");
        app.getContentResolver().takePersistableUriPermission(cardTree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        StorageInfo.addStorageInfos(cardTree);

        // Arguments are the data, its length and the file offset, and the call returns the bytes
        // written: 11 for "hello world", then 5 for "HELLO" at offset 0. That turns "hello" into
        // "HELLO" and leaves " world" in place.
        assertEquals(11, FileHelper.writeFileData(CARD + "/a.txt", "hello world".getBytes(), 11, 0));
        assertEquals(5, FileHelper.writeFileData(CARD + "/a.txt", "HELLO".getBytes(), 5, 0));
        assertEquals("HELLO world", new String(Files.readAllBytes(new File(card, "a.txt").toPath())));
    }

    @Test
    public void serializedObjectsRoundTrip() throws Exception {
        // Three bytes become six characters, two per byte, and decodeBytes turns them back into
        // the same bytes.
        assertEquals("aappbk", ObjectSerializer.encodeBytes(new byte[]{0x00, (byte) 0xFF, 0x1A}));
        assertArrayEquals(new byte[]{0x00, (byte) 0xFF, 0x1A}, ObjectSerializer.decodeBytes("aappbk"));
        ArrayList<String> list = new ArrayList<>();
        list.add("/storage/1A2B-3C4D");
        assertEquals(list, ObjectSerializer.deserialize(ObjectSerializer.serialize(list)));
        // A null object serializes and comes back as null.
        assertNull(ObjectSerializer.deserialize(ObjectSerializer.serialize(null)));
    }

    // Sorts the array in place and returns that same array.
    private static String[] sorted(String[] names) {
        java.util.Arrays.sort(names);
        return names;
    }
}
