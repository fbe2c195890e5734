package com.cylenex.autosync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.cylenex.autosync.app.AbstractSyncService;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.sync.remote.AbstractRemoteAuthenticator;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

/**
 * The host's part of the tests: what a phone gives the app (storage, granted permissions), the
 * Graph stand-in, the sign-in a user does, and the running of a started SyncService as Android
 * runs an IntentService. The app's own code does the rest.
 */
public final class TestHost {
    private TestHost() {
    }

    /** A phone with mounted external storage and the storage permissions granted. */
    public static Application phone() {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** The Graph stand-in keeping its drive under base/graph/drive, with the app pointed at it. */
    public static GraphStandIn graph(File base) throws Exception {
        GraphStandIn graph = new GraphStandIn(new File(base, "graph"), 5L << 30, "personal", 0).start();
        graph.pointAppAtIt();
        return graph;
    }

    /** Signs in through the account's own authenticator (MSAL stand-in) and stores the account. */
    public static OneDriveAccount connect() throws Exception {
        OneDriveAccount account = (OneDriveAccount) new OneDriveAccount.Provider().createAccount();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AbstractRemoteAuthenticator auth = account.createAuthenticator(activity);
        final boolean[] succeeded = {false};
        auth.setListener(new AbstractRemoteAuthenticator.Listener() {
            @Override public void onSucceeded() { succeeded[0] = true; }
        });
        auth.registerLauncher(null);
        ShadowLooper.idleMainLooper();
        assertTrue("signed in", succeeded[0]);
        account.loadAccountInfo();
        return account;
    }

    /** Runs each SyncService start the app has asked for, as the IntentService would; returns how many. */
    public static int runStartedSyncs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getClassName().equals(SyncService.class.getName())) {
                runSync(intent);
                count++;
            }
        }
        return count;
    }

    /** Runs one intent through SyncService.onHandleIntent on a worker thread (Room refuses the main thread). */
    public static void runSync(Intent intent) throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        Method handle = AbstractSyncService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        final Throwable[] failure = {null};
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, intent);
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "SyncService");
        worker.start();
        while (worker.isAlive()) {
            ShadowLooper.idleMainLooper();
            worker.join(20);
        }
        ShadowLooper.idleMainLooper();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    public static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Relative path -> content ("/" for folders), hidden files left out. */
    public static TreeMap<String, String> tree(File root) throws Exception {
        TreeMap<String, String> map = new TreeMap<>();
        if (!root.exists()) {
            return map;
        }
        for (File f : Files.walk(root.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
            String rel = root.toPath().relativize(f.toPath()).toString();
            if (rel.isEmpty() || f.getName().startsWith(".")) continue;
            map.put(rel, f.isDirectory() ? "/" : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * As after a restart of the app's process: drops the sync state, the account list and the
     * history database that an earlier test left in the shared JVM (each test has its own app files, but these singletons
     * would still hold the earlier test's run).
     */
    public static void freshProcess() throws Exception {
        java.lang.reflect.Field state = com.cylenex.autosync.sync.SyncState.class.getDeclaredField("theInstance");
        state.setAccessible(true);
        state.set(null, null);
        java.lang.reflect.Field accounts = com.cylenex.autosync.sync.remote.RemoteAccountFactory.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        accounts.set(null, null);
        com.cylenex.autosync.history.SyncEventDb.companion.closeAndDelete();
    }

    /**
     * As after a restart of the app's process: SyncSettings reads this test's app preferences (the
     * singleton keeps those of the first app that the shared JVM started).
     */
    public static void freshSettings() throws Exception {
        java.lang.reflect.Field prefs = com.cylenex.autosync.sync.SyncSettings.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(com.cylenex.autosync.sync.SyncSettings.getInstance(), com.cylenex.autosync.util.AppContext.getDefaultPreferences());
    }

    /** After each test: stops the stand-in, clears Firebase's static apps, removes the test's files. */
    public static void cleanUp(GraphStandIn graph, File base) {
        ShadowLooper.idleMainLooper();
        if (graph != null) graph.shutdown();
        FirebaseApp.clearInstancesForTest();
        kotlin.io.FilesKt.deleteRecursively(base);
    }
}
