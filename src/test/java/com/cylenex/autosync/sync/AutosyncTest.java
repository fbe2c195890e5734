package com.cylenex.autosync.sync;

import static com.cylenex.autosync.TestHost.tree;
import static com.cylenex.autosync.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.firebase.FirebaseMessageService;
import com.cylenex.autosync.monitor.MonitoringService;
import com.cylenex.autosync.util.AppContext;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Autosync in the background: WorkManager jobs, the conditions they wait for, and what starts them. */
@RunWith(RobolectricTestRunner.class)
public class AutosyncTest {
    private final File base = new File("target/tauto-" + System.nanoTime()).getAbsoluteFile();
    private final File local = new File(base, "local");
    private final File remote = new File(base, "graph/drive/Remote");
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Application app;
    private GraphStandIn graph;

    @Before
    public void setUp() throws Exception {
        app = TestHost.phone();
        TestHost.freshProcess();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        graph = TestHost.graph(base);
    }

    @After
    public void tearDown() throws Exception {
        settle(); // the app's scheduling after the last sync, before the next test starts
        for (ServiceController<?> service : services) service.destroy();
        TestHost.cleanUp(graph, base);
    }

    @Test
    public void scheduledAutosyncRunsWhenDueAndSchedulesTheNext() throws Exception {
        OneDriveAccount account = TestHost.connect();
        network(ConnectivityManager.TYPE_WIFI, false);
        SyncConditions.INSTANCE.setAutosyncEnabled(true);
        SyncSettings.getInstance().setAutosyncInterval(TimeUnit.HOURS.toMillis(1));
        write(new File(local, "a.txt"), "a");
        TestHost.savePair(account, local, remote, "/Remote", SyncMethod.TWO_WAY);

        UUID first = awaitWork("AutosyncJob", null);
        assertEquals(0, TestHost.runStartedSyncs()); // not due yet
        runWork(first);
        assertEquals(1, TestHost.runStartedSyncs());
        assertEquals(tree(local), tree(remote));

        awaitWork("AutosyncJob", first);
        long due = SyncState.get().getLastSuccessfulSyncTime() + TimeUnit.HOURS.toMillis(1);
        assertEquals(due, awaitNextAutosyncTime(due), 2000);
    }

    @Test
    public void wifiOnlyWaitsOnMobileDataAndRunsOnceWifiComes() throws Exception {
        OneDriveAccount account = TestHost.connect();
        network(ConnectivityManager.TYPE_MOBILE, false);
        autosyncWaitsUntil(account, () -> network(ConnectivityManager.TYPE_WIFI, true));
    }

    @Test
    public void chargingOnlyWaitsForTheCharger() throws Exception {
        OneDriveAccount account = TestHost.connect();
        network(ConnectivityManager.TYPE_WIFI, false);
        battery(false, 90);
        AppContext.getDefaultPreferences().edit().putBoolean("PREF_AUTOSYNC_CHARGING_ONLY", true).commit();
        autosyncWaitsUntil(account, () -> battery(true, 90));
    }

    /** With autosync on and a new file, no autosync job is queued until conditionMet; then one run syncs the pair. */
    private void autosyncWaitsUntil(OneDriveAccount account, Runnable conditionMet) throws Exception {
        SyncConditions.INSTANCE.setAutosyncEnabled(true);
        write(new File(local, "a.txt"), "a");
        TestHost.savePair(account, local, remote, "/Remote", SyncMethod.TWO_WAY);
        startMonitoring();
        settle();
        assertNull(enqueued("AutosyncJob", null));

        conditionMet.run();
        runWork(awaitWork("AutosyncJob", null));
        assertEquals(1, TestHost.runStartedSyncs());
        assertEquals(tree(local), tree(remote));
    }

    @Test
    public void instantUploadSendsANewFileWithoutAFullSync() throws Exception {
        OneDriveAccount account = TestHost.connect();
        network(ConnectivityManager.TYPE_WIFI, false);
        SyncConditions.INSTANCE.setAutosyncEnabled(true); // instant upload is on by default
        TestHost.savePair(account, local, remote, "/Remote", SyncMethod.TWO_WAY);
        startMonitoring();
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        assertEquals(1, TestHost.runStartedSyncs());
        settle();

        write(new File(remote, "r.txt"), "remote"); // a full sync would bring this down
        File photo = new File(local, "photo.jpg");
        write(photo, "jpg");
        mediaStoreIndexes(photo);
        runWork(awaitWork("InstantUploadJob", null));
        assertEquals(1, TestHost.runStartedSyncs());
        assertEquals("jpg", TestHost.tree(remote).get("photo.jpg"));
        assertFalse(new File(local, "r.txt").exists());
        assertEquals(1, SyncState.get().uploadCount);
    }

    @Test
    public void bootRestoresTheSchedule() throws Exception {
        OneDriveAccount account = TestHost.connect();
        network(ConnectivityManager.TYPE_WIFI, false);
        SyncConditions.INSTANCE.setAutosyncEnabled(true);
        TestHost.savePair(account, local, remote, "/Remote", SyncMethod.TWO_WAY);
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        TestHost.runStartedSyncs();
        long due = SyncState.get().getLastSuccessfulSyncTime() + SyncSettings.getInstance().getAutosyncInterval();

        settle();
        // The device restarts: no work and no service survives.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        awaitWork("AutosyncJob", null);
        assertEquals(due, awaitNextAutosyncTime(due), 2000);
        assertNotNull(startMonitoring());
    }

    @Test
    public void automationSyncsWithTheRightSecretOnly() throws Exception {
        OneDriveAccount account = TestHost.connect();
        write(new File(local, "a.txt"), "a");
        TestHost.savePair(account, local, remote, "/Remote", SyncMethod.TWO_WAY);
        SyncSettings.getInstance().setAutomationSecret("s3cret");
        SyncSettings.getInstance().setAutomationEnabled(true);
        TestHost.runStartedSyncs();

        automation("syncNow", "wrong");
        assertEquals(0, TestHost.runStartedSyncs());
        automation("syncNow", "s3cret"); // within the automation trial
        assertEquals(1, TestHost.runStartedSyncs());
        assertEquals(tree(local), tree(remote));

        // Once the trial is over (and nothing was bought), even the right secret does nothing.
        AppContext.getDefaultPreferences().edit()
                .putLong("TrialStart", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365)).commit();
        automation("syncNow", "s3cret");
        assertEquals(0, TestHost.runStartedSyncs());
        assertFalse(SyncSettings.getInstance().isAutomationEnabled());
    }

    @Test
    public void pushMessageStartsASync() throws Exception {
        OneDriveAccount account = TestHost.connect();
        write(new File(local, "a.txt"), "a");
        TestHost.savePair(account, local, remote, "/Remote", SyncMethod.TWO_WAY);
        TestHost.runStartedSyncs();

        FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("action", "sync").build());
        assertEquals(1, TestHost.runStartedSyncs());
        assertEquals(tree(local), tree(remote));

        service.onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences("appconf", Context.MODE_PRIVATE).getString("pushToken", null));
    }

    // --- the host: network, battery, WorkManager's clock, Android starting the monitoring service ---

    /** Another app sends an automation broadcast. */
    private void automation(String action, String secret) {
        app.sendBroadcast(new Intent(action).putExtra("secret", secret));
        ShadowLooper.idleMainLooper();
    }

    /** The media scanner indexes a new file and notifies its observers. */
    private void mediaStoreIndexes(File file) throws Exception {
        ContentProvider media = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
                cursor.addRow(new Object[] {file.getPath()});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no MediaStore observer");
            pause(20);
        }
        app.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
    }

    private void network(int type, boolean broadcast) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        if (broadcast) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
        }
    }

    private void battery(boolean plugged, int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Android starts the monitoring service the app asked for. */
    @SuppressWarnings("unchecked")
    private Service startMonitoring() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                if (intent.getComponent() == null) continue;
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (MonitoringService.class.isAssignableFrom(cls)) {
                    ServiceController<? extends Service> controller =
                            Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
                    services.add(controller);
                    return controller.get();
                }
            }
            pause(20);
        }
        throw new AssertionError("monitoring service not started");
    }

    private WorkInfo enqueued(String tag, UUID not) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(tag).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED && !info.getId().equals(not)) return info;
        }
        return null;
    }

    /** Waits for the app's background scheduling to enqueue work with this tag (other than `not`). */
    private UUID awaitWork(String tag, UUID not) throws Exception {
        settle(); // each reschedule replaces the pending work: take the last one
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            WorkInfo info = enqueued(tag, not);
            if (info != null) return info.getId();
            pause(20);
        }
        throw new AssertionError("no " + tag + " enqueued");
    }

    /** Waits (a while) for the app's scheduling to store this next autosync time; returns the one stored. */
    private static long awaitNextAutosyncTime(long expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Math.abs(SyncState.get().getNextAutosyncTime() - expected) > 2000 && System.currentTimeMillis() < end) {
            pause(20);
        }
        return SyncState.get().getNextAutosyncTime();
    }

    /** Its time has come and the device is online: WorkManager runs the work. */
    private void runWork(UUID id) {
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(id);
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(id);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's background tasks finish. */
    private void settle() throws Exception {
        pause(1000);
    }

    private static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
