package com.cylenex.autosync.sync;

import static com.cylenex.autosync.TestHost.tree;
import static com.cylenex.autosync.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** "Sync now": a TWO_WAY pair of a signed-in OneDrive account, run through SyncService. */
@RunWith(RobolectricTestRunner.class)
public class SyncNowTest {
    private final File base = new File("target/tsync-" + System.nanoTime()).getAbsoluteFile();
    private GraphStandIn graph;

    @After
    public void tearDown() {
        TestHost.cleanUp(graph, base);
    }

    @Test
    public void twoWaySyncMakesBothSidesEqualAndSecondRunTransfersNothing() throws Exception {
        TestHost.phone();
        graph = TestHost.graph(base);
        OneDriveAccount account = TestHost.connect();

        // Both sides hold files and a subfolder.
        File local = new File(base, "local");
        write(new File(local, "a.txt"), "local a");
        write(new File(local, "sub/b.txt"), "local b");
        File remote = new File(new File(base, "graph"), "drive/Remote");
        write(new File(remote, "c.txt"), "remote c");
        write(new File(remote, "rsub/d.txt"), "remote d");

        TestHost.savePair(account, local, remote, "/Remote", SyncMethod.TWO_WAY);

        SyncService.startSync(SyncMode.MANUAL_SYNC);
        assertEquals(1, TestHost.runStartedSyncs());
        assertEquals(tree(local), tree(remote));
        assertEquals(6, tree(local).size()); // 4 files, 2 folders
        assertNotNull(graph.fileAt("/Remote/sub/b.txt"));
        assertEquals(0, SyncState.get().errorCount);
        assertEquals(2, SyncState.get().uploadCount);
        assertEquals(2, SyncState.get().downloadCount);

        SyncService.startSync(SyncMode.MANUAL_SYNC);
        assertEquals(1, TestHost.runStartedSyncs());
        assertEquals(tree(local), tree(remote));
        assertEquals(0, SyncState.get().errorCount);
        assertEquals(0, SyncState.get().uploadCount + SyncState.get().downloadCount);
        assertEquals(0, SyncState.get().localDeleteCount + SyncState.get().remoteDeleteCount);
    }
}
