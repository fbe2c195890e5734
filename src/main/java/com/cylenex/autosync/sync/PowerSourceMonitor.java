package com.cylenex.autosync.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import c.t.t.op;

import com.cylenex.autosync.app.AppInitializer;

/**
 * Keeps a battery-change receiver registered for as long as the service lives. The static helpers
 * store the plug state and battery level in SyncSettings.
 */
public class PowerSourceMonitor extends Service {

    private BroadcastReceiver batteryReceiver;

    @Override
    public void onCreate() {
        // intent in callback is sticky Intent ACTION_BATTERY_CHANGED
        batteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                AppInitializer.init(context);
                op.a("Power source status changed");
                onPowerChanged(context, intent);
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so onReceive also runs once right after registration,
        // with the current state.
        registerReceiver(batteryReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(batteryReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // return_sticky states that the service will be restarted if killed
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    ///////////////////////////////////////

    private static boolean keepRunning = false;

    public static void setKeepRunning(boolean keepRunning) {
        PowerSourceMonitor.keepRunning = keepRunning;
    }

    private static void ensureServiceRunning(Context context) {
        SyncSettings settings = SyncSettings.getInstance();

        // if power source check is enabled start service
        if (settings.isPowerSourceCheckEnabled()) {
            op.a("Ensure power source monitoring service is running");
            try {
                // Starting a service that is already running does not create a second instance.
                // startService can throw, for example when background starts are not allowed, and
                // the failure is only logged.
                context.startService(new Intent(context, PowerSourceMonitor.class));
            } catch (Exception e) {
                op.e("Unexpected exception while starting PowerSourceMonitor service", e);
            }
        }
    }

    private static void stopServiceIfUnneeded(Context context) {
        SyncSettings settings = SyncSettings.getInstance();

        // This is reached only when the power source check is disabled. keepRunning defaults to
        // false, so the service stops unless setKeepRunning(true) was called.
        if (!settings.isAutoSyncEnabled() || !keepRunning) {
            // stop service if:
            //  - automatic sync is disabled; or
            //  - the service need not keep running
            op.a("Stop power source monitoring service");
            context.stopService(new Intent(context, PowerSourceMonitor.class));
        }
    }

    ///////////////////////////////////////

    public static void checkPowerSource(Context context) {
        updatePowerState(context, false);
    }

    public static void onPowerChanged(Context context, Intent intent) {
        // With automatic sync disabled the broadcast is ignored: the settings are not updated and
        // the service is neither started nor stopped.
        if (SyncSettings.getInstance().isAutoSyncEnabled()) {
            // start local filesystem monitor if automatic sync is enabled
            LocalFsMonitor.startMonitor();

            // store the power state carried by the intent
            readBatteryState(context, intent, false);

            // These run after readBatteryState, so the stored power state is already current.
            SyncTrigger.start();
            SyncTrigger.schedule();

            // keep monitoring service running if power source check is enabled
            ensureServiceRunning(context);
        }
    }

    public static void updatePowerState(Context context, boolean quiet) {
        // no intent given: the battery state is read from the sticky intent
        readBatteryState(context, null, quiet);
    }

    private static void readBatteryState(Context context, Intent intent, boolean quiet) {
        SyncSettings settings = SyncSettings.getInstance();

        // When the check is disabled, the previously stored plug state and level are left as they
        // were.
        if (settings.isPowerSourceCheckEnabled()) {
            // read battery state
            if (intent == null) {
                // request sticky battery Intent ACTION_BATTERY_CHANGED
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                try {
                    // A null receiver registers nothing and returns the current sticky intent, or
                    // null if there is none.
                    intent = context.getApplicationContext().registerReceiver(null, filter);
                } catch (IllegalArgumentException e) {
                    op.d("Unexpected exception", e);
                    intent = null;
                }
            }

            if (intent != null) {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // quiet only suppresses logging; the settings are still updated.
                if (!quiet)
                    op.a("Power source: Intent.ACTION_BATTERY_CHANGED EXTRA_PLUGGED = {}, EXTRA_LEVEL = {}, EXTRA_SCALE = {}", plugged, level, scale);

                // Any nonzero value counts as plugged in, including -1 when the extra is missing.
                settings.setPluggedIn(plugged != 0);
                // Percent, truncated: level 45 with scale 50 gives 90. A missing level, or a
                // missing or nonpositive scale, gives 100.
                settings.setBatteryLevel(scale <= 0 || level < 0 ? 100 : level * 100 / scale);
            } else {
                // read failed: assume plugged in and fully charged
                if (!quiet)
                    op.e("Power source: cannot obtain Intent.ACTION_BATTERY_CHANGED");

                settings.setPluggedIn(true);
                settings.setBatteryLevel(100);
            }
        } else {
            if (!quiet)
                op.a("Power source: user disabled power source check");

            // stop service if it is no longer needed
            stopServiceIfUnneeded(context);
        }
    }
}
