/*
 * Runs as a sticky Android service holding one recursive file observer for each watchable sync
 * pair's local folder, plus a content observer on Android M and later. A file event that passes
 * the pair's include rules flags a local scan in SyncStatusStore and, with instant upload on, also
 * queues the path and requests a sync. Watchers are rebuilt on a background thread whenever a
 * WatchersRefreshEvent is posted, which both onStartCommand and relevant preference changes do.
 * Static fields record whether the service runs, which foreground notification to use and whether
 * the probe file from verifyNewFileDetection was seen.
 */
package com.cylenex.autosync.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.FileObserver;
import android.os.IBinder;
import android.preference.PreferenceManager;

import c.t.t.AppLog;

import com.cylenex.autosync.app.AppInitializer;
import com.cylenex.autosync.util.AppContext;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Watches the local folders of sync pairs and records local changes for syncing.
 */
public class LocalFsMonitor extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Asks the service to tear down and rebuild its watchers; updateWatchers handles it.
     */
    public static class WatchersRefreshEvent {
    }

    /**
     * Inner, not static, so onEvent can reach the service's settings, status store and
     * acceptsPath.
     */
    class DirectoryWatcher extends RecursiveFileObserver {
        private String rootPath;

        DirectoryWatcher(String root, FileFilter filter) {
            super(root, RecursiveFileObserver.EVENT_MASK, filter);
            this.rootPath = root;
        }

        @Override
        public void onEvent(int event, String path) {
            // Events without a path carry nothing to record and are dropped.
            if (path == null) {
                return;
            }
            // 0x40000000 is the inotify flag marking events on directories
            boolean isDirectory = ((event & 0x40000000) != 0);
            AppLog.debug("{} {} {}", isDirectory ? "Dir" : "File", RecursiveFileObserver.eventName(event), path);
            if (isDirectory) {
                // Keeping the low 16 bits drops the directory flag so the value matches the
                // FileObserver constants; the second switch below sees this masked value too.
                event &= 0xffff;
                switch (event) {
                    case FileObserver.MOVED_FROM:
                    case FileObserver.MOVED_TO:
                    case FileObserver.CREATE:
                    case FileObserver.DELETE:
                        // the directory tree has changed, re-register the watches
                        stopWatching();
                        startWatching();
                        break;
                    default:
                        break;
                }
            }

            switch (event) {
                case FileObserver.CLOSE_WRITE:
                case FileObserver.MOVED_TO:
                    // The probe file only sets the flag for verifyNewFileDetection and is never
                    // recorded as a change.
                    if (".#sync_test.dat".equalsIgnoreCase(new File(path).getName())) {
                        synchronized (LocalFsMonitor.class) {
                            testFileDetected = true;
                        }
                        break;
                    }
                    // A file excluded at any level between itself and the pair root is ignored.
                    if (!acceptsPath(rootPath, new File(path))) {
                        break;
                    }
                    // With instant upload on, the path is queued and a sync requested at once; a
                    // local scan is flagged either way.
                    if (syncSettings.isInstantUploadEnabled()) {
                        statusTracker.addInstantUploadPath(path);
                        SyncTrigger.requestSync();
                    }
                    statusTracker.setLocalScanNeeded(true);
                    break;

                // Creations, deletions and moves out never trigger instant upload, only a later
                // local scan.
                case FileObserver.MOVED_FROM:
                case FileObserver.CREATE:
                case FileObserver.DELETE:
                    if (".#sync_test.dat".equalsIgnoreCase(new File(path).getName())) {
                        break;
                    }
                    if (!acceptsPath(rootPath, new File(path))) {
                        break;
                    }
                    statusTracker.setLocalScanNeeded(true);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Walks from the path up through its parents until it reaches the root, compared ignoring
     * case, and rejects the path if syncSettings.isIncluded refuses any level. Example: root
     * /sdcard/A and file /sdcard/A/b/c.txt checks c.txt, then b, then stops at A. A path outside
     * the root is checked up to the filesystem root, after which getParentFile gives null and the
     * loop ends.
     */
    private boolean acceptsPath(String rootPath, File path) {
        while (path != null && !path.getPath().equalsIgnoreCase(rootPath)) {
            if (!syncSettings.isIncluded(path)) {
                return false;
            }
            path = path.getParentFile();
        }
        return true;
    }

    /**
     * Set before startService so repeated startMonitor calls send no duplicate starts; onDestroy
     * clears it.
     */
    private static boolean running = false;
    /**
     * Replaced as a whole through setWatchers and read through the copy that getWatchers returns,
     * so loops over it see a stable list.
     */
    private List<DirectoryWatcher> watchers;
    private SyncSettings syncSettings;
    private SyncStatusStore statusTracker;
    private ContentObserver contentObserver;

    /**
     * Supplied from outside through setForegroundNotification; if it is missing, or the id is zero
     * or below, the service stays in the background.
     */
    private static Notification foregroundNotification;
    private static int notificationId;

    /**
     * Guarded by the LocalFsMonitor class lock: a watcher sets it, and verifyNewFileDetection
     * resets and reads it.
     */
    private static boolean testFileDetected;

    // This service doesn't support binding
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AppInitializer.ensureInitialized(this);

        AppLog.debug("LocalFsMonitor.onCreate");
        syncSettings = SyncSettings.get();
        statusTracker = SyncStatusStore.get();

        // Registration lets updateWatchers receive the WatchersRefreshEvent that onStartCommand
        // posts.
        EventBus.getDefault().register(this);
        // register ourselves as OnSharedPreferenceChangeListener
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        AppLog.debug("LocalFsMonitor.onDestroy");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        // Watchers are stopped before the list is dropped; setWatchers(null) stores an empty list,
        // not null.
        for (DirectoryWatcher watcher : getWatchers()) {
            watcher.stopWatching();
        }
        setWatchers(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (contentObserver != null) {
                ContentObserverRegistry.unregister(this, contentObserver);
                contentObserver = null;
            }
        }
        EventBus.getDefault().unregister(this);
        // Clearing the flag lets a later startMonitor start the service again.
        setRunning(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppInitializer.ensureInitialized(this);
        // Also set here because the system can restart the sticky service without startMonitor
        // being called.
        setRunning(true);

        boolean isForeground = syncSettings.isAutosyncEnabled() && syncSettings.isInstantUploadEnabled() && syncSettings.isMonitorInForeground();
        updateForeground(isForeground);

        EventBus.getDefault().post(new WatchersRefreshEvent());
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, and this method does not read it.
        return START_STICKY;
    }

    public static void startMonitor() {
        if (!isRunning()) {
            setRunning(true);
            // Uses the application context from AppContext, so callers need no Activity.
            Context context = AppContext.get();
            Intent intent = new Intent(context, LocalFsMonitor.class);
            context.startService(intent);
        }
    }

    public static void setForegroundNotification(int id, Notification n) {
        notificationId = id;
        foregroundNotification = n;
    }

    private static synchronized void setRunning(boolean run) {
        running = run;
    }

    private static synchronized boolean isRunning() {
        return running;
    }

    private synchronized List<DirectoryWatcher> getWatchers() {
        // Returns a copy or an empty list, so callers can stop watchers without holding the lock.
        return watchers == null ? Collections.<DirectoryWatcher>emptyList() : new ArrayList<>(watchers);
    }

    private synchronized void setWatchers(List<DirectoryWatcher> newWatchers) {
        if (newWatchers == null) {
            watchers = Collections.emptyList();
        } else {
            watchers = new ArrayList<>(newWatchers);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if ("PREF_AUTOSYNC_ENABLED".equals(key) || "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key)
            || "PREF_LOCAL_FS_MONITOR_FOREGROUND".equals(key)) {
            // Foreground mode needs all three settings on: autosync, instant upload and the
            // foreground-monitor option.
            boolean isForeground = syncSettings.isAutosyncEnabled() && syncSettings.isInstantUploadEnabled() && syncSettings.isMonitorInForeground();
            updateForeground(isForeground);
        }

        if ("PREF_SYNC_PAIRS".equals(key)
                || "PREF_AUTOSYNC_ENABLED".equals(key) || "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key)
                || "PREF_EXCLUDE_PATTERNS".equals(key) || "PREF_UPLOAD_MAX_FILE_SIZE".equals(key)
                || "PREF_UPLOAD_SKIP_HIDDEN".equals(key)) {
            // These keys change which folders or files are watched or accepted, so a scan is
            // flagged and the watchers rebuilt; the autosync and instant upload keys trigger both
            // blocks.
            statusTracker.setLocalScanNeeded(true);
            EventBus.getDefault().post(new WatchersRefreshEvent());
        }
    }

    private void updateForeground(boolean isForeground) {
        AppLog.debug("LocalFsMonitor.runInForeground: {}", isForeground);
        // Any other case calls stopForeground(true), which also removes the notification.
        if (isForeground && foregroundNotification != null && notificationId > 0) {
            startForeground(notificationId, foregroundNotification);
        } else {
            stopForeground(true);
        }
    }

    // Writes a probe file into the first watched folder and restarts the service if no watcher reports it
    public static void verifyNewFileDetection() {
        Context context = AppContext.get();
        // Only the first watchable pair is probed: after the isWatchable check, every path through
        // the loop body either returns or breaks.
        for (SyncPair sp : SyncPair.getAll()) {
            if (!isWatchable(sp)) {
                continue;
            }
            File file = new File(sp.getLocalFolder(), ".#sync_test.dat");
            AppLog.debug("LocalFsMonitor: test if we can detect new file {}", file.getPath());
            try {
                // The flag is cleared before the file exists, so only an event for this probe can
                // set it.
                synchronized (LocalFsMonitor.class) {
                    testFileDetected = false;
                }
                FileOperations.createFile(context, file);
                // Gives the watcher two seconds to report CLOSE_WRITE or MOVED_TO before the probe
                // is deleted; the calling thread blocks meanwhile.
                Thread.sleep(2000);
                FileOperations.deleteFile(context, file);

                synchronized (LocalFsMonitor.class) {
                    if (testFileDetected) {
                        AppLog.debug("LocalFsMonitor: new file detected");
                        return;
                    }
                }
            } catch(Exception e) {
                AppLog.debug("LocalFsMonitor: new file test failed: {}", e.toString());
                if (e instanceof InterruptedException) {
                    // Restores the interrupt status that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
                // Best-effort removal of the probe; errors here are ignored, and no restart
                // follows a failed test.
                try {
                    FileOperations.deleteFile(context, file);
                } catch (Exception ignored) {
                }
                return;
            }

            AppLog.debug("LocalFsMonitor: failed to detect a new file, restart LocalFsMonitor");
            // Stopping and starting the service runs onStartCommand again, which posts a
            // WatchersRefreshEvent.
            context.stopService(new Intent(context, LocalFsMonitor.class));
            context.startService(new Intent(context, LocalFsMonitor.class));
            break;
        }
    }

    /**
     * ThreadMode.BACKGROUND keeps this setup work off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void updateWatchers(WatchersRefreshEvent e) {
        boolean watchEnabled = syncSettings.isAutosyncEnabled() && syncSettings.isInstantUploadEnabled();
        // Old watchers and the content observer are always removed first, so a refresh with
        // watching disabled leaves nothing registered.
        for (DirectoryWatcher watcher : getWatchers()) {
            watcher.stopWatching();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (contentObserver != null) {
                ContentObserverRegistry.unregister(this, contentObserver);
                contentObserver = null;
            }
        }

        if (!watchEnabled) {
            setWatchers(null);
            return;
        }

        List<DirectoryWatcher> newWatchers = new ArrayList<>();
        for (SyncPair sp : SyncPair.getAll()) {
            if (!isWatchable(sp)) {
                continue;
            }
            final String path = sp.getLocalFolder();
            // The filter reuses acceptsPath with this pair's folder as root, so watched paths
            // follow the same include rules as the events.
            DirectoryWatcher watcher = new DirectoryWatcher(path, new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return acceptsPath(path, file);
                }
            });
            watcher.startWatching();
            newWatchers.add(watcher);
        }
        setWatchers(newWatchers);

        // A scan is flagged after every rebuild, since the new watchers report only changes made
        // from now on.
        statusTracker.setLocalScanNeeded(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentObserver = ContentObserverRegistry.register(this);
        }
    }

    /**
     * True for enabled pairs whose sync method is 0, 10, 11, 12 or 22; other pairs get neither a
     * watcher nor a probe.
     */
    private static boolean isWatchable(SyncPair sp) {
        return (sp.isEnabled() && (sp.getSyncMethod() == 0
                || sp.getSyncMethod() == 10
                || sp.getSyncMethod() == 11
                || sp.getSyncMethod() == 12
                || sp.getSyncMethod() == 22));
    }
}
