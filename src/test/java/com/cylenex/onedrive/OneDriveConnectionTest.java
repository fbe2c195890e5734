package com.cylenex.onedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.cylenex.autosync.sync.SyncItem;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.remote.AbstractRemoteAuthenticator;
import com.cylenex.autosync.sync.remote.UserCancelException;
import com.cylenex.autosync.sync.remote.RemoteEntry;
import com.cylenex.autosync.util.DocFile;
import com.cylenex.onedrive.stub.GraphStandIn;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** The OneDrive account and connection, signed in through the MSAL stand-in, against the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveConnectionTest {
    private File dir;
    private GraphStandIn graph;
    private OneDriveAccount account;
    private OneDriveConnection connection;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        dir = new File("target/onedrive-tod/" + UUID.randomUUID());
        File sub = new File(dir, "graph/drive/Sub");
        assertTrue(sub.mkdirs());
        Files.write(new File(sub, "seed.txt").toPath(), "0123456789".getBytes("UTF-8"));
        graph = new GraphStandIn(new File(dir, "graph"), 1_000_000_000L, "personal", 0).start();
        graph.pointAppAtIt();
        account = (OneDriveAccount) new OneDriveAccount.Provider().createAccount();
        final boolean[] succeeded = {false};
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AbstractRemoteAuthenticator auth = account.createAuthenticator(activity);
        auth.setListener(new AbstractRemoteAuthenticator.Listener() {
            @Override public void onSucceeded() { succeeded[0] = true; }
        });
        auth.registerLauncher(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("signed in", succeeded[0]);
        account.loadAccountInfo();
        connection = account.connection();
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
        if (graph != null) graph.shutdown();
        FirebaseApp.clearInstancesForTest();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (java.io.IOException ignored) {
        }
    }

    /**
     * One test method: the App from the manifest registers its account types in static state, and a
     * second App in this class failed on it ("types and labels must be unique"); so the groups
     * below run in order on one drive.
     */
    @Test
    public void oneDriveJobs() throws Exception {
        connectReadsNameAndQuota();
        listsFoldersAndCreatesOne();
        uploadsSmallAndChunkedThenDownloadsAndDeletes();
        retriesA503AndKeepsOddNames();
        changeMarkIsNotTheDownloadUrl();
        retries429sAndAPutThroughTheUploader();
        resumesAnInterruptedUploadSession();
    }

    private void connectReadsNameAndQuota() {
        assertTrue(account.isLoggedIn());
        assertEquals("user@example.com", account.getUsername());
        assertEquals("user", account.getNickname());
        assertEquals(1_000_000_000L, account.getTotalSpace());
        assertEquals(10L, account.getUsedSpace());
        assertFalse(account.isBusiness());
        assertTrue(connection.isConnected());
    }

    private void listsFoldersAndCreatesOne() throws Exception {
        assertEquals(List.of("Sub"), names(connection.listFiles("/", false)));
        List<RemoteEntry> sub = connection.listFiles("/Sub", false);
        assertEquals(List.of("seed.txt"), names(sub));
        assertEquals(10L, sub.get(0).getSize());
        OneDriveEntry made = connection.createFolder("/Sub/New/Deeper");
        assertTrue(made.isFolder());
        assertTrue(graph.fileAt("/Sub/New/Deeper").isDirectory());
        assertEquals(List.of("Deeper"), names(connection.listFiles("/Sub/New", false)));
    }

    private void uploadsSmallAndChunkedThenDownloadsAndDeletes() throws Exception {
        OneDriveEntry folder = connection.getEntry("/Up");
        byte[] small = bytes(1000, 1);
        byte[] large = bytes(4 * 1024 * 1024 + 5000, 2);
        RemoteEntry s = connection.upload(folder, new DocFile(local("small.bin", small)), null, null);
        RemoteEntry l = connection.upload(folder, new DocFile(local("large.bin", large)), null, null);
        assertEquals(small.length, s.getSize());
        assertEquals(large.length, l.getSize());
        assertArrayEquals(small, Files.readAllBytes(graph.fileAt("/Up/small.bin").toPath()));
        assertArrayEquals(large, Files.readAllBytes(graph.fileAt("/Up/large.bin").toPath()));

        File back = new File(dir, "back.bin");
        connection.download(connection.findEntry("/Up/large.bin"), back, null);
        assertArrayEquals(large, Files.readAllBytes(back.toPath()));

        connection.delete("/Up/large.bin");
        assertNull(graph.fileAt("/Up/large.bin"));
        assertNull(connection.findEntry("/Up/large.bin"));
        assertNotNull(connection.findEntry("/Up/small.bin"));
    }

    private void retriesA503AndKeepsOddNames() throws Exception {
        int before = graph.getRequestCount();
        graph.failNext(1, 503);
        assertEquals(List.of("New", "seed.txt"), names(connection.listFiles("/Sub", false)));
        assertEquals("look-up answered 503, retried, then listing", 3, graph.getRequestCount() - before);

        String name = "a b #1 100%.txt";
        byte[] data = bytes(300, 3);
        OneDriveEntry folder = connection.getEntry("/Odd dir #%");
        RemoteEntry up = connection.upload(folder, new DocFile(local(name, data)), null, null);
        assertEquals(name, up.getName());
        assertArrayEquals(data, Files.readAllBytes(graph.fileAt("/Odd dir #%/" + name).toPath()));
        assertEquals(List.of(name), names(connection.listFiles("/Odd dir #%", false)));
        File back = new File(dir, "odd.txt");
        connection.download(connection.findEntry("/Odd dir #%/" + name), back, null);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    private void changeMarkIsNotTheDownloadUrl() throws Exception {
        // Each look-up hands out a new pre-authenticated download URL; the file did not change
        OneDriveEntry first = connection.findEntry("/Sub/seed.txt");
        OneDriveEntry again = connection.findEntry("/Sub/seed.txt");
        assertNotEquals(first.getDownloadUrl(), again.getDownloadUrl());
        SyncItem item = new SyncItem();
        item.setFromRemoteEntry(first);
        assertFalse(item.hasRemoteChanged(again));
        assertFalse(item.hasRemoteChanged(connection.listFiles("/Sub", false).get(1)));
    }

    private void retries429sAndAPutThroughTheUploader() throws Exception {
        int before = graph.getRequestCount();
        graph.failNext(2, 429);
        assertEquals(List.of("New", "seed.txt"), names(connection.listFiles("/Sub", false)));
        assertEquals("look-up answered 429 twice, retried, then listing", 4, graph.getRequestCount() - before);

        // The interceptor leaves a PUT alone (its body is spent); the uploader sends it again
        byte[] data = bytes(500, 4);
        graph.failNext(1, 429);
        connection.upload(connection.getEntry("/Up"), new DocFile(local("throttled.bin", data)), null, null);
        assertArrayEquals(data, Files.readAllBytes(graph.fileAt("/Up/throttled.bin").toPath()));
    }

    private void resumesAnInterruptedUploadSession() throws Exception {
        int chunk = 20 * 1024 * 1024;
        byte[] data = bytes(chunk + 300_000, 5);
        DocFile file = new DocFile(local("resumed.bin", data));
        OneDriveEntry folder = connection.getEntry("/Up");
        // The user stops the running sync while the second chunk goes out
        SyncState.setSyncing(true);
        try {
            connection.upload(folder, file, null, bytes -> {
                if (bytes > chunk) SyncState.get().requestStop();
            });
            fail("upload went through");
        } catch (Exception expected) {
            assertTrue(expected.toString(), expected instanceof UserCancelException);
        } finally {
            SyncState.setSyncing(false);
        }
        assertNull(graph.fileAt("/Up/resumed.bin"));

        // The next upload asks the session where it stopped and sends only the rest
        long[] firstReport = {-1};
        RemoteEntry up = connection.upload(folder, file, null, bytes -> {
            if (firstReport[0] < 0) firstReport[0] = bytes;
        });
        assertTrue("resumed after the first chunk: " + firstReport[0], firstReport[0] >= chunk);
        assertEquals(data.length, up.getSize());
        assertArrayEquals(data, Files.readAllBytes(graph.fileAt("/Up/resumed.bin").toPath()));
    }

    private File local(String name, byte[] data) throws Exception {
        File f = new File(dir, "local/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static List<String> names(List<RemoteEntry> entries) {
        List<String> names = new ArrayList<>();
        for (RemoteEntry e : entries) names.add(e.getName());
        return names;
    }
}
