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
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncMethod;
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
        return graph(base, 5L << 30);
    }

    /** The same with a drive of driveBytes. */
    public static GraphStandIn graph(File base, long driveBytes) throws Exception {
        GraphStandIn graph = new GraphStandIn(new File(base, "graph"), driveBytes, "personal", 0).start();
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
        idleBackground();
        return account;
    }

    /**
     * Waits (10 s at most) until the app's AsyncExec work is done, as it is by the time a user who
     * just signed in does the next thing (sign-in updates the autosync schedule in the background).
     */
    public static void idleBackground() throws Exception {
        java.lang.reflect.Field executor = com.cylenex.autosync.util.AsyncExec.class.getDeclaredField("executor");
        executor.setAccessible(true);
        Object async = executor.get(null);
        if (async == null) return;
        java.lang.reflect.Field pool = org.greenrobot.eventbus.util.AsyncExecutor.class.getDeclaredField("threadPool");
        pool.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor threads = (java.util.concurrent.ThreadPoolExecutor) pool.get(async);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (threads.getActiveCount() == 0 && threads.getQueue().isEmpty()) return;
        }
    }

    /** Stores the account's pair of local and remote folder (made on both sides) as the only pair. */
    public static FolderPair savePair(OneDriveAccount account, File local, File remote, String remoteFolder, SyncMethod method) throws Exception {
        local.mkdirs();
        remote.mkdirs();
        FolderPair pair = new FolderPair(account);
        pair.setLocalFolder(local.getPath());
        pair.setRemoteFolder(remoteFolder);
        pair.setSyncMethod(method);
        pair.setEnabled(true);
        FolderPair.Companion.saveFolderPairs(java.util.Collections.singletonList(pair));
        idleBackground();
        return pair;
    }

    /**
     * A user past setup, signed in on the stand-in's drive under base, with one TWO_WAY pair
     * Sync (on the phone's storage) <=> /Remote; returns the local folder.
     */
    public static File pastSetupWithPair(File base) throws Exception {
        OneDriveAccount account = connect();
        com.cylenex.autosync.sync.SyncSettings.getInstance().setFirstTime(false);
        // The pair's phone folder on the phone's storage, where the app's FileProvider serves files from
        File local = new File(Environment.getExternalStorageDirectory(), "Sync");
        savePair(account, local, new File(base, "graph/drive/Remote"), "/Remote", SyncMethod.TWO_WAY);
        return local;
    }

    /** Waits (10 s at most, the main looper running) until done; fails with what's message. */
    public static void await(java.util.function.Supplier<String> what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what.get(), System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs each SyncService start the app has asked for, as the IntentService would; returns how many. */
    public static int runStartedSyncs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getClassName().equals(SyncService.class.getName())) {
                runSync(intent);
                idleBackground();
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
        // While it handles the intent, Android lists the started service as running (SyncScheduler asks)
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(service, SyncService.class);
        org.robolectric.shadows.ShadowActivityManager activityManager =
                shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE));
        activityManager.setServices(java.util.Collections.singletonList(running));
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
        activityManager.setServices(java.util.Collections.emptyList());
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
     * As after a restart of the app's process, for a test's @Before: the app's singletons follow this
     * test's Application (the shared JVM keeps them from the first app it started), and the sync
     * state, account list and history database of an earlier test are dropped.
     */
    public static void freshProcess() throws Exception {
        forgetProcess();
        com.cylenex.autosync.util.AppContext.init(RuntimeEnvironment.getApplication());
    }

    /** Empties the singletons so that the next Application's start fills them anew. */
    private static void forgetProcess() throws Exception {
        java.lang.reflect.Field initialized = com.cylenex.autosync.util.AppContext.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // SyncSettings keeps the preferences it was made with: it reads the current app's from now on
        java.lang.reflect.Field prefs = com.cylenex.autosync.sync.SyncSettings.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(com.cylenex.autosync.sync.SyncSettings.getInstance(), java.lang.reflect.Proxy.newProxyInstance(
                android.content.SharedPreferences.class.getClassLoader(), new Class<?>[] {android.content.SharedPreferences.class},
                (proxy, method, args) -> {
                    try {
                        return method.invoke(com.cylenex.autosync.util.AppContext.getDefaultPreferences(), args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        java.lang.reflect.Field state = com.cylenex.autosync.sync.SyncState.class.getDeclaredField("theInstance");
        state.setAccessible(true);
        state.set(null, null);
        java.lang.reflect.Field accounts = com.cylenex.autosync.sync.remote.RemoteAccountFactory.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        accounts.set(null, null);
        com.cylenex.autosync.history.SyncEventDb.companion.closeAndDelete();
        com.cylenex.autosync.applock.AppLocker.INSTANCE.lock();
        // The default EventBus of a new process, installed by the app: none of the old screens' subscribers,
        // and a main-thread poster that the main looper's reset between tests can't leave waiting for a
        // dropped message. (The lock is getDefault()'s, so no other thread makes a plain one meanwhile.)
        synchronized (org.greenrobot.eventbus.EventBus.class) {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            java.lang.reflect.Field busInstalled = com.cylenex.autosync.app.SyncApp.class.getDeclaredField("eventBusInitialized");
            busInstalled.setAccessible(true);
            busInstalled.set(null, false);
            Method initEventBus = com.cylenex.autosync.app.SyncApp.class.getDeclaredMethod("initEventBus");
            initEventBus.setAccessible(true);
            initEventBus.invoke(RuntimeEnvironment.getApplication());
        }
        java.lang.reflect.Field executor = com.cylenex.autosync.util.AsyncExec.class.getDeclaredField("executor");
        executor.setAccessible(true);
        executor.set(null, null);
    }

    /** A fresh install again: no settings and no account, also where a screen is still open. */
    public static void freshInstall() {
        empty(com.cylenex.autosync.util.AppContext.getDefaultPreferences());
        com.cylenex.autosync.sync.remote.RemoteAccountFactory.Companion.storeAccounts(java.util.Collections.emptyList());
    }

    /** Key by key: clear() would hand the listeners of screens still open a null key. */
    private static void empty(android.content.SharedPreferences prefs) {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * After each test: clears Firebase's static apps, stops the stand-in, removes the test's files and
     * empties the app's singletons, which the shared JVM would keep for the next test's app.
     */
    public static void cleanUp(GraphStandIn graph, File base) {
        try {
            // The test's background work ends here, not in the next test's app
            idleBackground();
            FirebaseApp.clearInstancesForTest();
            if (graph != null) graph.shutdown();
            kotlin.io.FilesKt.deleteRecursively(base);
            forgetProcess();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
