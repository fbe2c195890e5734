package com.cylenex.autosync.sync;

import static com.cylenex.autosync.TestHost.tree;
import static com.cylenex.autosync.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.monitor.MonitoringService;
import com.cylenex.autosync.util.AppContext;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Autosync in the background: WorkManager jobs, the conditions they wait for, and what starts them. */
@RunWith(RobolectricTestRunner.class)
public class AutosyncDraft {
    private final File base = new File("target/tauto-" + System.nanoTime()).getAbsoluteFile();
    private final File local = new File(base, "local");
    private final File remote = new File(base, "graph/drive/Remote");
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Application app;
    private GraphStandIn graph;

    @Before
    public void setUp() throws Exception {
        app = TestHost.phone();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        graph = TestHost.graph(base);
    }

    @After
    public void tearDown() {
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
        savePair(account);

        UUID first = awaitWork("AutosyncJob", null);
        assertEquals(0, TestHost.runStartedSyncs()); // not due yet
        runWork(first);
        assertEquals(1, TestHost.runStartedSyncs());
        assertEquals(tree(local), tree(remote));

        awaitWork("AutosyncJob", first);
        SyncState state = SyncState.get();
        assertEquals(state.getLastSuccessfulSyncTime() + TimeUnit.HOURS.toMillis(1), state.getNextAutosyncTime(), 2000);
    }

    @Test
    public void wifiOnlyWaitsOnMobileDataAndRunsOnceWifiComes() throws Exception {
        OneDriveAccount account = TestHost.connect();
        network(ConnectivityManager.TYPE_MOBILE, false);
        SyncConditions.INSTANCE.setAutosyncEnabled(true);
        write(new File(local, "a.txt"), "a");
        savePair(account);
        startMonitoring();
        settle();
        assertNull(enqueued("AutosyncJob", null));

        network(ConnectivityManager.TYPE_WIFI, true);
        runWork(awaitWork("AutosyncJob", null));
        assertEquals(1, TestHost.runStartedSyncs());
        assertEquals(tree(local), tree(remote));
    }

    // --- the host: network, battery, WorkManager's clock, Android starting the monitoring service ---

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

    private FolderPair savePair(OneDriveAccount account) {
        FolderPair pair = new FolderPair(account);
        pair.setLocalFolder(local.getPath());
        pair.setRemoteFolder("/Remote");
        pair.setSyncMethod(SyncMethod.TWO_WAY);
        pair.setEnabled(true);
        FolderPair.Companion.saveFolderPairs(Collections.singletonList(pair));
        return pair;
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
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            WorkInfo info = enqueued(tag, not);
            if (info != null) return info.getId();
            pause(20);
        }
        throw new AssertionError("no " + tag + " enqueued");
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
