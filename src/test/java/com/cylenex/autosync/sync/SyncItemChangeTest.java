package com.cylenex.autosync.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cylenex.autosync.util.DocFile;
import com.cylenex.onedrive.OneDriveEntry;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The change-detection rules that every sync decision rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncItemChangeTest {
    private static final long T = 1_700_000_000_000L;

    @After
    public void firebase() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void localFileChangesByTimeOrSizeButNotByWholeQuarterHourShifts() throws Exception {
        File file = new File(Files.createTempDirectory("item").toFile(), "a.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        file.setLastModified(T);
        SyncItem item = new SyncItem();
        item.setFromLocalFile(new DocFile(file));
        assertFalse(item.hasLocalChanged(new DocFile(file)));

        file.setLastModified(T + 3_600_000L); // a time-zone or daylight-saving shift
        assertFalse(item.hasLocalChanged(new DocFile(file)));
        file.setLastModified(T + 5_000L);
        assertTrue(item.hasLocalChanged(new DocFile(file)));

        Files.write(file.toPath(), "hello!".getBytes(StandardCharsets.UTF_8));
        file.setLastModified(T);
        assertTrue(item.hasLocalChanged(new DocFile(file)));
        assertTrue(file.delete());
        assertTrue(item.hasLocalChanged(new DocFile(file)));
    }

    @Test
    public void remoteEntryComparesHashFirstThenTimeAndSize() {
        SyncItem item = new SyncItem();
        item.setFromRemoteEntry(entry("h1", 1000, 5));
        assertFalse(item.hasRemoteChanged(entry("h1", 99_000, 5)));
        assertTrue(item.hasRemoteChanged(entry("h2", 1000, 5)));

        item.setFromRemoteEntry(entry(null, 1000, 5));
        assertFalse(item.hasRemoteChanged(entry(null, 9_000, 5)));
        assertTrue(item.hasRemoteChanged(entry(null, 12_000, 5)));
        assertTrue(item.hasRemoteChanged(entry(null, 1000, 6)));
    }

    private static OneDriveEntry entry(String hash, long modified, long size) {
        return new OneDriveEntry.Builder().setName("a.txt").setType("file").setSize(size)
                .setLastModified(modified).setHash(hash).build();
    }
}
