package com.cylenex.autosync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.cylenex.autosync.app.AbstractSyncService;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.onedrive.AuthListener;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TreeMap;

/** "Sync now": a TWO_WAY pair of a signed-in OneDrive account, run through SyncService. */
@RunWith(RobolectricTestRunner.class)
public class SyncNowTest {
    private final File base = new File("target/tsync-" + System.nanoTime()).getAbsoluteFile();
    private GraphStandIn graph;

    @After
    public void tearDown() {
        if (graph != null) graph.shutdown();
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        kotlin.io.FilesKt.deleteRecursively(base);
    }

    @Test
    public void twoWaySyncMakesBothSidesEqualAndSecondRunTransfersNothing() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        graph = new GraphStandIn(new File(base, "graph"), 5L << 30, "personal", 0).start();
        graph.pointAppAtIt();

        // Sign in through the MSAL stand-in as the login screen would, then store the account.
        OneDriveAccount account = new OneDriveAccount();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final boolean[] signedIn = {false};
        account.connection().login(activity, new AuthListener() {
            @Override public void onAuthChanged(boolean authenticated) { signedIn[0] = authenticated; }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(signedIn[0]);
        account.loadAccountInfo();

        // Both sides hold files and a subfolder.
        File local = new File(base, "local");
        write(new File(local, "a.txt"), "local a");
        write(new File(local, "sub/b.txt"), "local b");
        File remote = new File(new File(base, "graph"), "drive/Remote");
        write(new File(remote, "c.txt"), "remote c");
        write(new File(remote, "rsub/d.txt"), "remote d");

        FolderPair pair = new FolderPair(account);
        pair.setLocalFolder(local.getPath());
        pair.setRemoteFolder("/Remote");
        pair.setSyncMethod(SyncMethod.TWO_WAY);
        pair.setEnabled(true);
        FolderPair.Companion.saveFolderPairs(Collections.singletonList(pair));

        runSyncNow(app);
        assertEquals(tree(local), tree(remote));
        assertEquals(6, tree(local).size()); // 4 files, 2 folders
        assertNotNull(graph.fileAt("/Remote/sub/b.txt"));
        assertEquals(0, SyncState.get().errorCount);
        assertEquals(2, SyncState.get().uploadCount);
        assertEquals(2, SyncState.get().downloadCount);

        runSyncNow(app);
        assertEquals(tree(local), tree(remote));
        assertEquals(0, SyncState.get().errorCount);
        assertEquals(0, SyncState.get().uploadCount + SyncState.get().downloadCount);
        assertEquals(0, SyncState.get().localDeleteCount + SyncState.get().remoteDeleteCount);
    }

    /** What SyncService.startSync(MANUAL_SYNC) hands to the service, run as the service runs it. */
    private static void runSyncNow(Application app) throws Exception {
        Intent intent = new Intent(app, SyncService.class).putExtra("mode", SyncMode.MANUAL_SYNC);
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        Method handle = AbstractSyncService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // IntentService runs onHandleIntent on its worker thread (Room refuses the main thread).
        final Throwable[] failure = {null};
        Thread worker = new Thread(() -> {
            try { handle.invoke(service, intent); } catch (Throwable t) { failure[0] = t; }
        }, "SyncService");
        worker.start();
        while (worker.isAlive()) { ShadowLooper.idleMainLooper(); worker.join(20); }
        ShadowLooper.idleMainLooper();
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Relative path -> content ("/" for folders), hidden files left out. */
    private static TreeMap<String, String> tree(File root) throws Exception {
        TreeMap<String, String> map = new TreeMap<>();
        for (File f : Files.walk(root.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
            String rel = root.toPath().relativize(f.toPath()).toString();
            if (rel.isEmpty() || f.getName().startsWith(".")) continue;
            map.put(rel, f.isDirectory() ? "/" : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return map;
    }
}
