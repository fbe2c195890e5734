package com.cylenex.autosync.sync;

import static com.cylenex.autosync.TestHost.tree;
import static com.cylenex.autosync.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.history.SyncEventDb;
import com.cylenex.autosync.util.AppContext;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** Each sync method, the changes a run carries across, filters and a missing folder, through SyncService. */
@RunWith(RobolectricTestRunner.class)
public class SyncMethodsTest {
    private final File base = new File("target/tsync-" + System.nanoTime()).getAbsoluteFile();
    private final File local = new File(base, "local");
    private final File remote = new File(base, "graph/drive/Remote");
    private GraphStandIn graph;
    private OneDriveAccount account;

    @Before
    public void setUp() throws Exception {
        TestHost.phone();
        TestHost.freshProcess();
        graph = TestHost.graph(base);
        account = TestHost.connect();
    }

    @After
    public void tearDown() {
        SyncSettings.resetDefaults();
        TestHost.cleanUp(graph, base);
    }

    @Test
    public void twoWayCarriesEachChangeAndDeleteOnTheNextRun() throws Exception {
        write(new File(local, "a.txt"), "a");
        write(new File(local, "sub/c.txt"), "c");
        write(new File(remote, "b.txt"), "b");
        write(new File(remote, "d.txt"), "d");
        FolderPair pair = pair(SyncMethod.TWO_WAY);
        sync(pair);
        assertEquals(tree(local), tree(remote));

        write(new File(local, "a.txt"), "a changed on the phone");
        write(new File(remote, "b.txt"), "b changed in the cloud");
        assertTrue(new File(local, "sub/c.txt").delete());
        assertTrue(new File(remote, "d.txt").delete());
        sync(pair);
        TreeMap<String, String> expected = map("a.txt", "a changed on the phone", "b.txt", "b changed in the cloud", "sub", "/");
        assertEquals(expected, tree(local));
        assertEquals(expected, tree(remote));
        SyncState state = SyncState.get();
        assertEquals(0, state.errorCount);
        assertEquals(1, state.uploadCount);
        assertEquals(1, state.downloadCount);
        assertEquals(1, state.localDeleteCount);
        assertEquals(1, state.remoteDeleteCount);
        // The history page reads what the run wrote.
        List<String> events = events();
        assertTrue(events.toString(), events.containsAll(List.of("501 a.txt", "402 b.txt", "601 c.txt", "602 d.txt")));
    }

    @Test
    public void uploadOnlyUploadsAndNeverDownloadsOrDeletes() throws Exception {
        write(new File(local, "a.txt"), "a");
        write(new File(remote, "r.txt"), "r");
        FolderPair pair = pair(SyncMethod.UPLOAD_ONLY);
        sync(pair);
        assertEquals(map("a.txt", "a"), tree(local));
        assertEquals(map("a.txt", "a", "r.txt", "r"), tree(remote));

        write(new File(local, "a.txt"), "a changed");
        write(new File(local, "b.txt"), "b");
        assertTrue(new File(remote, "r.txt").delete());
        sync(pair);
        assertEquals(tree(local), tree(remote));
        assertTrue(new File(local, "a.txt").delete());
        sync(pair);
        assertEquals("a changed", tree(remote).get("a.txt"));
    }

    @Test
    public void uploadMirrorMakesTheCloudEqualToThePhone() throws Exception {
        write(new File(local, "a.txt"), "a");
        write(new File(local, "sub/b.txt"), "b");
        write(new File(remote, "a.txt"), "cloud a");
        write(new File(remote, "r.txt"), "r");
        write(new File(remote, "rsub/x.txt"), "x");
        sync(pair(SyncMethod.UPLOAD_MIRROR));
        assertEquals(tree(local), tree(remote));
        assertEquals("a", tree(local).get("a.txt"));
        assertEquals(3, tree(local).size());
    }

    @Test
    public void uploadThenDeleteMovesPhoneFilesToTheCloud() throws Exception {
        write(new File(local, "a.txt"), "a");
        write(new File(local, "sub/b.txt"), "b");
        write(new File(remote, "r.txt"), "r");
        FolderPair pair = pair(SyncMethod.UPLOAD_THEN_DELETE);
        pair.setWaitBeforeDelete(TimeUnit.DAYS.toMillis(1));
        sync(pair);
        assertEquals(map("a.txt", "a", "sub", "/", "sub/b.txt", "b"), tree(local));
        assertEquals(2, SyncState.get().uploadCount);

        pair.setWaitBeforeDelete(0);
        sync(pair);
        assertEquals(0, SyncState.get().uploadCount);
        assertEquals(2, SyncState.get().localDeleteCount);
        assertFalse(new File(local, "a.txt").exists());
        assertFalse(new File(local, "sub/b.txt").exists());
        assertFalse(new File(local, "r.txt").exists());
        assertEquals("a", tree(remote).get("a.txt"));
        assertEquals("b", tree(remote).get("sub/b.txt"));
        assertEquals("r", tree(remote).get("r.txt"));
    }

    @Test
    public void downloadMirrorMakesThePhoneEqualToTheCloud() throws Exception {
        write(new File(remote, "a.txt"), "a");
        write(new File(remote, "sub/b.txt"), "b");
        write(new File(local, "a.txt"), "phone a");
        write(new File(local, "l.txt"), "l");
        write(new File(local, "lsub/x.txt"), "x");
        sync(pair(SyncMethod.DOWNLOAD_MIRROR));
        assertEquals(tree(remote), tree(local));
        assertEquals("a", tree(remote).get("a.txt"));
        assertEquals(3, tree(remote).size());
    }

    @Test
    public void downloadThenDeleteMovesCloudFilesToThePhone() throws Exception {
        write(new File(remote, "a.txt"), "a");
        write(new File(remote, "sub/b.txt"), "b");
        write(new File(local, "l.txt"), "l");
        sync(pair(SyncMethod.DOWNLOAD_THEN_DELETE));
        assertFalse(new File(remote, "a.txt").exists());
        assertFalse(new File(remote, "sub/b.txt").exists());
        assertFalse(new File(remote, "l.txt").exists());
        assertEquals("a", tree(local).get("a.txt"));
        assertEquals("b", tree(local).get("sub/b.txt"));
        assertEquals("l", tree(local).get("l.txt"));
    }

    @Test
    public void aFileChangedOnBothSidesKeepsTheNewerCopy() throws Exception {
        write(new File(local, "p.txt"), "p");
        write(new File(local, "c.txt"), "c");
        long now = System.currentTimeMillis();
        // First meeting of two copies of the same size: the newer one is kept too.
        write(new File(local, "m.txt"), "m phone");
        new File(local, "m.txt").setLastModified(now - 3_000_000L);
        write(new File(remote, "m.txt"), "m cloud");
        FolderPair pair = pair(SyncMethod.TWO_WAY);
        sync(pair);
        assertEquals("m cloud", tree(local).get("m.txt"));

        write(new File(local, "p.txt"), "p newer on the phone");
        write(new File(remote, "p.txt"), "p older in the cloud");
        new File(remote, "p.txt").setLastModified(now - 3_000_000L);
        write(new File(local, "c.txt"), "c older on the phone");
        new File(local, "c.txt").setLastModified(now - 3_000_000L);
        write(new File(remote, "c.txt"), "c newer in the cloud");
        sync(pair);
        assertEquals(tree(local), tree(remote));
        assertEquals("p newer on the phone", tree(local).get("p.txt"));
        assertEquals("c newer in the cloud", tree(local).get("c.txt"));
        List<String> events = events();
        assertTrue(events.toString(), events.containsAll(List.of("712 p.txt", "732 c.txt")));
    }

    @Test
    public void excludedAndOversizedFilesStayPut() throws Exception {
        SyncSettings.getInstance().setUploadMaxFileSize(10);
        SyncSettings.getInstance().setUploadMaxFileSize3g(10);
        AppContext.getDefaultPreferences().edit().putLong("PREF_DOWNLOAD_MAX_FILE_SIZE", 10).apply(); // as the settings screen does
        SyncSettings.getInstance().setDownloadMaxFileSize3g(10);
        write(new File(local, "a.txt"), "a");
        write(new File(local, "skip.tmp"), "t");
        write(new File(local, "big.txt"), "more than ten bytes");
        write(new File(remote, "r.txt"), "r");
        write(new File(remote, "cloud.tmp"), "t");
        write(new File(remote, "huge.txt"), "more than ten bytes");
        FolderPair pair = pair(SyncMethod.TWO_WAY);
        pair.setExcludeNamePatterns("*.tmp");
        sync(pair);
        assertEquals(0, SyncState.get().errorCount);
        assertEquals(map("a.txt", "a", "r.txt", "r", "skip.tmp", "t", "big.txt", "more than ten bytes"), tree(local));
        assertEquals(map("a.txt", "a", "r.txt", "r", "cloud.tmp", "t", "huge.txt", "more than ten bytes"), tree(remote));
    }

    @Test
    public void aPairWithoutItsLocalFolderFailsWithoutTouchingTheCloud() throws Exception {
        write(new File(remote, "r.txt"), "r");
        FolderPair pair = pair(SyncMethod.DOWNLOAD_MIRROR);
        pair.setLocalFolder(new File(base, "gone").getPath());
        sync(pair);
        assertEquals(1, SyncState.get().getStatus());
        assertFalse(new File(base, "gone").exists());
        assertEquals(map("r.txt", "r"), tree(remote));
        assertEquals(0, SyncState.get().downloadCount + SyncState.get().remoteDeleteCount);
        assertTrue(events().toString(), events().contains(
                "102 Can't sync, the folder " + new File(base, "gone").getPath() + " doesn't exist"));
    }

    private FolderPair pair(SyncMethod method) {
        local.mkdirs();
        remote.mkdirs();
        FolderPair pair = new FolderPair(account);
        pair.setLocalFolder(local.getPath());
        pair.setRemoteFolder("/Remote");
        pair.setSyncMethod(method);
        pair.setEnabled(true);
        return pair;
    }

    /** Stores the pair as the only one and runs "sync now" through SyncService. */
    private static void sync(FolderPair pair) throws Exception {
        FolderPair.Companion.saveFolderPairs(Collections.singletonList(pair));
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        assertEquals(1, TestHost.runStartedSyncs());
    }

    private static TreeMap<String, String> map(String... pairs) {
        TreeMap<String, String> result = new TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put(pairs[i], pairs[i + 1]);
        return result;
    }

    /** "type name" of the sync events this test's files wrote ("type message" for messages). */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        Thread reader = new Thread(() -> {
            try (Cursor c = SyncEventDb.getDb().query("SELECT type, localPath, remotePath, message FROM SyncEvent ORDER BY id", null)) {
                while (c.moveToNext()) {
                    String path = c.isNull(1) ? c.getString(2) : c.getString(1);
                    if (path != null && path.startsWith(base.getPath())) {
                        events.add(c.getInt(0) + " " + new File(path).getName());
                    } else if (!c.isNull(3) && c.getString(3).contains(base.getPath())) {
                        events.add(c.getInt(0) + " " + c.getString(3));
                    }
                }
            }
        });
        reader.start();
        reader.join();
        return events;
    }
}
