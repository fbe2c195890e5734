/*
 * Runs an AutosyncMonitor inside a long-lived service and, unless Autosync says to skip them,
 * receivers for battery and connectivity changes. startMonitoring binds to whichever service class
 * matches the wifi-name setting. onBind hands the instance and the bind intent to a LocalBinder,
 * and the connection callback then asks that instance to start itself through launchService before
 * unbinding. onStartCommand sets the static flags running and wifiNameAccessActive, which both
 * service classes share and which startMonitoring and stopMonitoring read; onDestroy clears them.
 * Below API 26, preference changes move the service into or out of the foreground.
 */
package com.cylenex.autosync.sync;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.cylenex.autosync.app.SyncApp;
import com.cylenex.autosync.app.SyncNotifications;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import tt.AppGlobals;
import tt.AppLog;
import tt.ContextUtils;
import tt.NetworkStateReceiver;

public class AutosyncMonitorService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static, so it is shared with the wifi-name subclass. It is set in onStartCommand and cleared
     * only in onDestroy, so it stays true between a stop request and the actual teardown.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Records which flavor started last: onStartCommand here sets it false, and the subclass then
     * sets it true. startMonitoring compares it with the current setting.
     */
    protected static AtomicBoolean wifiNameAccessActive = new AtomicBoolean(false);

    private String tag = this.getClass().getSimpleName();
    private final LocalBinder binder = new LocalBinder();
    private AutosyncMonitor monitor;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver connectivityReceiver;

    public static boolean isRunning() {
        return running.get();
    }

    private void launchService(Intent intent) {
        AppLog.debug("{}.launchService: intent={}", tag, intent);

        boolean started = ContextUtils.startService(this, intent);
        if (!started) {
            return;
        }

        SyncSettings settings = SyncSettings.get();

        // On API 26 and above the service always goes to the foreground. Below that it does so
        // only when monitoring is active, autosync is enabled and the foreground setting is on,
        // the same test and notification id 200 that onSharedPreferenceChanged uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || (Autosync.isMonitoringActive() && settings.isAutosyncEnabled() && settings.isMonitorInForeground())) {
            // start as foreground service
            Notification notification = SyncNotifications.createMonitorNotification();
            startForeground(200, notification);
        }
    }

    static void startMonitoring() {
        AppLog.debug("AutosyncMonitorService.startMonitoring");

        SyncSettings settings = SyncSettings.get();
        // Example: if the plain flavor is running (wifiNameAccessActive false) while the setting
        // now requires wifi-name access, the two values differ, so the old service is stopped and
        // the subclass is bound below.
        if (running.get()) {
            // it's already running - does it have the correct service type?
            if (settings.isWifiNameAccessRequired() == wifiNameAccessActive.get()) {
                // monitoring is already running - nothing to do
                return;
            }
            // we are switching between regular and wifi-name flavor - stop old one
            stopMonitoring();
        }

        // bind to the service and let it launch itself
        try {
            final Context context = Objects.requireNonNull(AppGlobals.getContext());

            Class<?> serviceClass = AutosyncMonitorService.class;
            if (settings.isWifiNameAccessRequired()) {
                serviceClass = AutosyncMonitorServiceWithWifiNameAccess.class;
            }

            Intent bindIntent = new Intent(context, serviceClass);
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The instanceof check skips any binder that is not a LocalBinder, and
                    // getService is null once the weak reference is cleared.
                    if (service instanceof LocalBinder) {
                        LocalBinder serviceBinder = (LocalBinder) service;
                        AutosyncMonitorService monitor = serviceBinder.getService();
                        if (monitor != null) {
                            monitor.launchService(serviceBinder.getIntent());
                        }
                    }

                    // Unbinding happens whether or not the launch ran; after that, the service
                    // stays alive only if launchService managed to start it.
                    context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            AppLog.error("Unexpected exception while starting AutosyncMonitorService", ex);
        }
    }

    static void stopMonitoring() {
        AppLog.debug("AutosyncMonitorService.stopMonitoring");

        // running is set only in onStartCommand, so a service that was bound but never started is
        // not stopped here.
        if (!running.get()) {
            return;
        }

        try {
            final Context context = Objects.requireNonNull(AppGlobals.getContext());

            // stop both flavors of the service
            context.stopService(new Intent(context, AutosyncMonitorService.class));
            context.stopService(new Intent(context, AutosyncMonitorServiceWithWifiNameAccess.class));
        } catch (Exception ex) {
            AppLog.error("Unexpected exception while stopping AutosyncMonitorService", ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.debug("{}.onBind", tag);
        // The bind intent is kept with the instance so that the connection callback can hand it
        // back to launchService, which starts the service with it.
        binder.attach(this, intent);
        return binder;
    }

    @Override
    public void onCreate() {
        AppLog.debug("{}.onCreate", tag);
        SyncApp.ensureInitialized(this);
        super.onCreate();

        // When the receivers are skipped, their fields stay null, which is why onDestroy checks
        // them before unregistering.
        if (!Autosync.skipStateReceivers()) {
            batteryReceiver = new BatteryStateReceiver();
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            connectivityReceiver = new NetworkStateReceiver();
            registerReceiver(
                    connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            );
        }

        monitor = new AutosyncMonitor();
        monitor.start();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        AppLog.debug("{}.onDestroy", tag);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext());
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        monitor.stop();

        running.set(false);
        wifiNameAccessActive.set(false);

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // in SDK version 26+, the foreground service state is set by AutosyncMonitorService
            return;
        }
        if ("PREF_AUTOSYNC_ENABLED".equals(key) ||
                "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key) ||
                "PREF_LOCAL_FS_MONITOR_FOREGROUND".equals(key)) {
            SyncSettings settings = SyncSettings.get();
            if (Autosync.isMonitoringActive() && settings.isAutosyncEnabled() && settings.isMonitorInForeground()) {
                // start as foreground service
                Notification notification = SyncNotifications.createMonitorNotification();
                startForeground(200, notification);
            } else {
                // stop foreground service
                stopForeground(true);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug("{}.onStartCommand", tag);
        // This is set here rather than in onCreate, so a service that is only bound never counts
        // as running.
        running.set(true);
        // It is reset to false for the plain flavor; the subclass sets it back to true after this
        // method returns.
        wifiNameAccessActive.set(false);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and sets running again.
        return START_STICKY;
    }

    public static class LocalBinder extends Binder {
        /**
         * Held weakly so the binder does not keep a destroyed service reachable; getService
         * returns null before attach or after the service has been collected.
         */
        private WeakReference<AutosyncMonitorService> serviceRef;
        private Intent intent;

        Intent getIntent() {
            return intent;
        }

        public AutosyncMonitorService getService() {
            return serviceRef == null ? null : serviceRef.get();
        }

        void attach(AutosyncMonitorService service, Intent intent) {
            serviceRef = new WeakReference<>(service);
            this.intent = intent;
        }
    }
}
