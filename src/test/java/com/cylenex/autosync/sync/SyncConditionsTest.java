package com.cylenex.autosync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.util.AppContext;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** When autosync may run (SyncConditions) and when it runs next (SyncScheduler). */
@RunWith(RobolectricTestRunner.class)
public class SyncConditionsTest {
    private final File base = new File("target/tcond-" + System.nanoTime()).getAbsoluteFile();
    private Application app;
    private GraphStandIn graph;

    @Before
    public void setUp() throws Exception {
        app = TestHost.phone();
        TestHost.freshProcess();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        graph = TestHost.graph(base);
        OneDriveAccount account = TestHost.connect();
        SyncConditions.INSTANCE.setAutosyncEnabled(true);
        network(ConnectivityManager.TYPE_WIFI, 0, false);
        TestHost.savePair(account, new File(base, "local"), new File(base, "graph/drive/Remote"), "/Remote", SyncMethod.TWO_WAY);
    }

    @After
    public void tearDown() {
        TestHost.cleanUp(graph, base);
    }

    @Test
    public void chargingOnlyAndBatteryMinimum() {
        network(ConnectivityManager.TYPE_WIFI, 0, false);
        setting("PREF_AUTOSYNC_CHARGING_ONLY", true);
        battery(false, 90);
        assertBlocked(R.string.reason_not_charging);
        battery(true, 90);
        assertAllowed();

        setting("PREF_AUTOSYNC_CHARGING_ONLY", false); // the minimum is 50 % by default
        battery(false, 49);
        assertBlocked(R.string.reason_battery_low);
        battery(false, 50);
        assertAllowed();
    }

    @Test
    public void networkTypesRoamingAndSlowNetworks() {
        battery(true, 100);
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, false);
        assertBlocked(R.string.reason_waiting_for_wifi); // Wi-Fi only by default
        AppContext.getDefaultPreferences().edit().putString("PREF_AUTOSYNC_NETWORKS", "any").commit();
        assertAllowed();

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        assertBlocked(R.string.reason_roaming);
        setting("PREF_AUTOSYNC_ROAMING_3G", true);
        assertAllowed();

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, false);
        assertAllowed();
        setting("PREF_AUTOSYNC_SLOW_2G", false);
        assertBlocked(R.string.reason_slow_network);

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertBlocked(R.string.reason_no_network);
    }

    @Test
    public void wifiAllowAndDenyLists() {
        battery(true, 100);
        network(ConnectivityManager.TYPE_WIFI, 0, false);
        SyncSettings.getInstance().setWifiAllowlist(new String[] {"Home"});
        ssid("Home");
        assertAllowed();
        ssid("Cafe");
        assertBlocked(R.string.reason_wifi_ssid_not_allowed);
        // One name a line, as the older settings kept their SSID lists
        AppContext.getDefaultPreferences().edit().putString("PREF_AUTOSYNC_WIFI_ALLOWLIST", "Home\nCafe").apply();
        assertAllowed();

        SyncSettings.getInstance().setWifiAllowlist(new String[0]);
        SyncSettings.getInstance().setWifiDenylist(new String[] {"Cafe"});
        assertBlocked(R.string.reason_wifi_ssid_not_allowed);
        ssid("Home");
        assertAllowed();
    }

    @Test
    public void nextSyncTimeByIntervalAndByDaysAndHours() throws Exception {
        SyncSettings settings = SyncSettings.getInstance();
        SyncState state = SyncState.get();
        long end = System.currentTimeMillis() + 10000;
        while (state.getNextAutosyncTime() <= 0 && System.currentTimeMillis() < end) pause(); // the pair's first schedule
        for (int i = 0; i < 50; i++) pause(); // and the rest of that background update

        long now = System.currentTimeMillis();
        state.endTime = now - TimeUnit.MINUTES.toMillis(10);
        state.setResult(0); // the last sync succeeded ten minutes ago
        state.save();
        settings.setAutosyncInterval(TimeUnit.HOURS.toMillis(1));
        assertEquals(state.endTime + TimeUnit.HOURS.toMillis(1), schedule(), 1000);

        // After failures for longer than the interval, it counts from the last (failed) sync.
        state.endTime = now - TimeUnit.MINUTES.toMillis(1);
        state.setResult(1);
        state.retryCount = 0;
        state.save();
        settings.setAutosyncInterval(TimeUnit.MINUTES.toMillis(3));
        assertEquals(state.endTime + TimeUnit.MINUTES.toMillis(3), schedule(), 1000);

        // Custom days and hours (a negative interval): the earliest of them still to come.
        settings.setAutosyncInterval(-1);
        LocalDate today = LocalDate.now();
        settings.setAutosyncDaysOfWeek(Collections.singletonList(today.plusDays(1).getDayOfWeek().getValue()));
        settings.setAutosyncHoursOfDay(Arrays.asList(17, 9));
        assertEquals(millis(today.plusDays(1), 9), schedule(), 1000);
        // Today's hour that has passed comes a week later.
        settings.setAutosyncDaysOfWeek(Collections.singletonList(today.getDayOfWeek().getValue()));
        settings.setAutosyncHoursOfDay(Collections.singletonList(0));
        assertEquals(millis(today.plusDays(7), 0), schedule(), 1000);
        // Without days the negative interval means one hour.
        settings.setAutosyncDaysOfWeek(Collections.emptyList());
        assertEquals(state.getLastSyncTime() + TimeUnit.HOURS.toMillis(1), schedule(), 1000);
    }

    // --- helpers ---

    private void assertBlocked(int reason) {
        assertFalse(SyncConditions.INSTANCE.hasSyncableFolder());
        assertEquals(app.getString(reason), SyncConditions.INSTANCE.getSyncBlockReason());
    }

    private void assertAllowed() {
        assertTrue(SyncConditions.INSTANCE.hasSyncableFolder());
        assertNull(SyncConditions.INSTANCE.getSyncBlockReason());
    }

    private static void setting(String key, boolean value) {
        AppContext.getDefaultPreferences().edit().putBoolean(key, value).commit();
    }

    private void network(int type, int subtype, boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.callInstanceMethod(info, "setRoaming", ReflectionHelpers.ClassParameter.from(boolean.class, roaming));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private void ssid(String name) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The device reports its battery; the app reads it as it does before each automatic sync. */
    private void battery(boolean plugged, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        SyncPreparer.prepare();
    }

    /** Reschedules as the app does after a change, and returns the next autosync time it stored. */
    private static long schedule() throws Exception {
        SyncState state = SyncState.get();
        state.setNextAutosyncTime(Long.MAX_VALUE);
        state.save();
        SyncScheduler.INSTANCE.updateAutosyncScheduleAsync();
        long end = System.currentTimeMillis() + 10000;
        while (state.getNextAutosyncTime() == Long.MAX_VALUE && System.currentTimeMillis() < end) pause();
        return state.getNextAutosyncTime();
    }

    private static void pause() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(20);
    }

    private static long millis(LocalDate date, int hour) {
        return date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
