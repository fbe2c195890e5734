/*
 * Runs one sync pass per queued intent on the IntentService worker thread. startSync sets the
 * static scheduled flag and queues an intent that carries a SyncMode. onHandleIntent first applies
 * its gates: a recent-finish guard for NORMAL_SYNC, external storage, and the power condition for
 * modes other than manual. It then handles the unlock-code and app-news flags and calls runSync.
 * runSync holds wifi and CPU locks while it walks the configured SyncFolders, giving each a
 * SyncItemDb and a FolderSyncer, and records a status code in the shared SyncState. The syncState
 * and syncSettings fields are assigned at the start of onHandleIntent, and the other methods read
 * them afterwards.
 */
package com.cylenex.syncapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import common.tools.logging.Logger;

import com.flurry.android.FlurryAgent;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.OneDriveAccount2;
import com.cylenex.onedrive.OneDriveLoginActivity;
import com.cylenex.onesyncv2.R;
import com.cylenex.sync.FileWritabilityChecker;
import com.cylenex.sync.FolderSyncer;
import com.cylenex.sync.LocalFsMonitor;
import com.cylenex.sync.PowerSourceMonitor;
import com.cylenex.sync.ProgressNotifier;
import com.cylenex.sync.StorageChecker;
import com.cylenex.sync.SyncFolder;
import com.cylenex.sync.SyncItemDb;
import com.cylenex.sync.SyncMode;
import com.cylenex.sync.SyncPairStore;
import com.cylenex.sync.SyncState;
import com.cylenex.sync.SyncTracker;
import com.cylenex.util.MessageFormatter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

public class SyncService extends IntentService {
    /**
     * Shared state object, fetched again on every intent; save() persists it, and several steps
     * read its static flags for in-progress, scheduled and cancel.
     */
    private SyncState syncState;
    /**
     * Settings store for sync folders, direction, power and notification modes; assigned in
     * onHandleIntent before runSync or handleRevokedAccess read it.
     */
    private SyncPairStore syncSettings;

    public SyncService() {
        super("SyncService");
    }

    /**
     * The scheduled flag is set before the intent is queued, so it is already true while the
     * intent waits behind a running pass; the mode travels as a Serializable extra under "mode".
     */
    public static void startSync(Context context, SyncMode syncMode) {
        SyncState.setSyncScheduled(true);

        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("mode", syncMode);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // This analytics session is ended with onEndSession only on the path that goes through
        // runSync.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        App app = (App) getApplication();
        // The application object is initialized on every intent, before the settings and state
        // singletons are fetched with this context.
        app.initialize();

        syncSettings = SyncPairStore.getInstance(this);
        syncState = SyncState.getInstance(this);

        SyncMode syncMode = (SyncMode) intent.getSerializableExtra("mode");
        Logger.info("=== Sync requested: mode = {}", syncMode);

        if (syncMode == SyncMode.NORMAL_SYNC) {
            // Sony stamina bug? - skip autosync triggered too soon after the last sync
            Logger.info("SyncService: check stamina bug");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Logger.info("SyncService: syncState.endTime = {}", sdf.format(new Date(syncState.endTime)));
            // Example: the last pass ended 7000 ms ago, and 7000 < 10000, so this autosync returns
            // before the in-progress flag is touched. While a pass is running, runSync has set
            // endTime to 0, so the difference is large and the guard passes.
            if (System.currentTimeMillis() - syncState.endTime < 10*1000) {
                Logger.error("SyncService: Autosync scheduled to run too soon after last sync. Sony stamina bug?");
                Logger.error("=== Sync aborted: mode = {}", syncMode);
                return;
            }
        }

        // The in-progress flag is set and persisted before the remaining checks, so each early
        // exit below has to clear it and save again.
        SyncState.setSyncInProgress(true);
        syncState.save();

        // Folder monitoring is refreshed on every request, including requests that are aborted
        // afterwards.
        LocalFsMonitor.updateMonitoredFolders(this);
        LocalFsMonitor.updateInstantUploadFolders(this);

        // Check if the SD card is writable
        if (!StorageChecker.isExternalStorageWritable()) {
            Logger.error("External storage is not mounted writeable");
            SyncState.setSyncInProgress(false);
            syncState.save();
            Logger.error("=== Sync aborted: mode = {}", syncMode);
            return;
        }

        // Do not start autosync or instant upload if power requirements not met
        if (syncMode != SyncMode.MANUAL_SYNC) {
            // Manual syncs bypass this gate; autosync and instant upload both stop here when
            // isPowerConditionMet is false after checkPowerSource.
            PowerSourceMonitor.checkPowerSource(this);
            if (!syncSettings.isPowerConditionMet()) {
                Logger.info("Power conditions are not met, don't autosync/instant upload");
                SyncState.setSyncInProgress(false);
                syncState.save();
                Logger.info("=== Sync aborted: mode = {}", syncMode);
                PowerSourceMonitor.update(this, null);
                return;
            }
        }

        if (syncMode != SyncMode.INSTANT_UPLOAD_SYNC) {
            // Notify listeners; not sent for instant upload
            sendBroadcast(new Intent("com.cylenex.dropsync.FULL_SYNC_STARTED"));
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // After trim, a blank or whitespace-only code becomes "", and the length test below then
        // excludes it.
        String unlockCode = preferences.getString("PREF_UNLOCK_CODE", "").trim();
        AppNews appNews = AppNews.getAppNews();
        boolean unlockCodeCleared = false;
        long currentTime = System.currentTimeMillis();

        // Reset unlock code if app news marks it as invalid - only if checked more than 1 hour ago
        if (currentTime - app.getAppNewsCheckTime() > 60*60*1000 && appNews != null) {
            if (unlockCode.length() > 0 && unlockCode.equals(appNews.unlockCode) && "INVALID".equals(appNews.unlockCodeValidity)) {
                // remove invalid unlock code
                SharedPreferences.Editor editor = preferences.edit();
                // Writing null removes the key, so later reads fall back to the "" default.
                editor.putString("PREF_UNLOCK_CODE", null);
                editor.commit();
                unlockCodeCleared = true;
            }
        }

        // check for nuke stored in app news - only if checked more than 1 hour ago
        LicenseManager lm = LicenseManager.getInstance(this);
        // The install ID is compared ignoring case. nukeNow is set before the sync; the same test
        // with a 90-minute window sets nukeLater after the sync.
        if (currentTime - app.getAppNewsCheckTime() > 60*60*1000 && appNews != null && appNews.nukeId != null && appNews.nukeId.equalsIgnoreCase(lm.installId) && "nuke".equals(appNews.nukeIt)) {
            SyncState.getInstance(this).nukeNow = true;
        }

        SyncTracker.clearPendingSyncs(this);
        // Instant upload clears only the general pending list; every other mode also clears the
        // full-sync list.
        if (syncMode != SyncMode.INSTANT_UPLOAD_SYNC) {
            SyncTracker.clearPendingFullSyncs(this);
        }

        // The boolean result is ignored here; the outcome reaches listeners through SyncState and
        // the progress notifier.
        runSync(syncMode);

        SyncState.setSyncInProgress(false);
        syncState.save();

        if (syncMode != SyncMode.INSTANT_UPLOAD_SYNC) {
            sendBroadcast(new Intent("com.cylenex.dropsync.FULL_SYNC_FINISHED"));
        }
        Logger.info("=== Sync ended: mode = {}", syncMode);

        // This update call is also made on the power-gate abort path, so the power monitor is
        // refreshed on both paths.
        PowerSourceMonitor.update(this, null);

        lm = LicenseManager.getInstance(this);   // license status may have changed during sync
        if (!lm.isPro()) {  // remind to rate the app (if not Pro version)
            AppUtils.remindRating(this);
        }

        FlurryAgent.onEndSession(this);

        // do not show "invalid unlock code" if upgraded to pro
        if (unlockCodeCleared && !lm.isPro()) {
            showNotification(301, getString(R.string.notification_invalid_unlock_code), UpgradeActivity.class);
        }

        // trigger nuke to be processed later - only if checked more than 1.5 hours ago
        lm = LicenseManager.getInstance(this);   // license status may have changed during sync
        // 90*60*1000 = 5400000 ms; with news checked 80 minutes ago (4800000 ms), nukeLater stays
        // unset.
        if (currentTime - app.getAppNewsCheckTime() > 90*60*1000 && appNews != null && appNews.nukeId != null && appNews.nukeId.equalsIgnoreCase(lm.installId) && "nuke".equals(appNews.nukeIt)) {
            SyncState.getInstance(this).nukeLater = true;
        }
    }

    // Returns true if the sync ran without an exception, false otherwise
    private boolean runSync(SyncMode syncMode) {
        // An instant upload is dropped when another pass is not idle; it returns before any lock
        // or notification is created.
        if (syncMode == SyncMode.INSTANT_UPLOAD_SYNC && !syncState.isIdle()) {
            return false;
        }

        SyncNotification syncNotification;
        Notification notification;
        WifiManager.WifiLock wifiLock;
        PowerManager.WakeLock cpuWakeLock;
        ProgressNotifier progressNotifier = null;
        boolean ok = true;
        // -1 means not yet decided. A skipped folder sets 1, an exception sets 1, 2 or 3, and a
        // loop that ends with -1 turns it into 0.
        int lastStatus = -1;
        boolean unlinked = false;
        String lastErrorMsg = null;

        OneDriveAccount2 oneDriveAccount2 = OneDriveAccount2.getInstance(this);
        // This return happens before the foreground notification and the locks, so there is
        // nothing to release, and the timing fields stay unchanged.
        if (!oneDriveAccount2.isLinked()) {
            Logger.warn("Device not linked with remote account");
            return false;
        }

        // The start time is captured before reset() runs, so the resume-window check below still
        // sees the last start.
        long previousStartTime = syncState.startTime;
        if (syncState.resetRequested) {
            syncState.reset();
        }

        syncNotification = new SyncNotification(this);
        notification = syncNotification.createNotification();

        if (notification != null) {
            // Id 100 puts the service in the foreground for the pass; syncNotification.cancel()
            // runs after the results are saved.
            startForeground(100, notification);
        }

        AppUtils.removeApkFiles(this);
        AppUtils.removePreviewFiles(this);
        AppUtils.removeLogFiles(this);

        syncState.startTime = System.currentTimeMillis();
        // Keep the previous start time if the last sync has not ended and started at most 15 seconds ago
        if (syncState.endTime <= 0L && (syncState.startTime - previousStartTime) <= 15 * 1000) {
            syncState.startTime = previousStartTime;
        }
        // endTime 0 marks a pass as running; both the NORMAL_SYNC guard and the window check above
        // depend on it.
        syncState.endTime = 0L;
        syncState.lastUpdateTime = 0L;

        if (syncMode == SyncMode.INSTANT_UPLOAD_SYNC) {
            syncState.statusMessage = getString(R.string.message_instant_uploading_starts);
        } else {
            syncState.statusMessage = getString(R.string.message_sync_starts);
        }
        syncState.save();

        // WIFI_MODE_FULL_HIGH_PERF is not available on every device
        int WIFI_MODE_FULL_HIGH_PERF = WifiManager.WIFI_MODE_FULL;
        try {
            WIFI_MODE_FULL_HIGH_PERF = WifiManager.class.getField("WIFI_MODE_FULL_HIGH_PERF").getInt(null);
            Logger.info("Device supports WIFI_MODE_FULL_HIGH_PERF ({})", WIFI_MODE_FULL_HIGH_PERF);
        }
        catch (Exception ignored) {}
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WIFI_MODE_FULL_HIGH_PERF, "DropsyncWifiLock");

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DropsyncWakeLock");

        // The locks are acquired inside the try, so the finally releases them on both the success
        // path and the exception path.
        try {
            wifiLock.acquire();
            cpuWakeLock.acquire();

            String remoteAccountId = oneDriveAccount2.getAccountId();

            // Check cache dir is writable
            if (!StorageChecker.isCacheDirWritable(this)) {
                throw new IOException("Cache dir on SD card is not writeable");
            }

            // Check free space in cache dir
            long cacheFreeSize = StorageChecker.getFreeSpace(StorageChecker.getCacheDirectory(this).getAbsolutePath());
            // Less free space than this in the cache directory ends the pass through the catch
            // below, normally with status 1.
            if (cacheFreeSize < 26843545L) {
                throw new IOException("SD card is full");
            }

            progressNotifier = ProgressNotifier.getInstance(this);
            progressNotifier.setNotificationMode(syncSettings.getNotificationMode());

            switch (syncMode) {
            case MANUAL_SYNC:
                // The first progress value depends on the mode: 50 for manual, 70 for instant
                // upload, 40 for all others.
                progressNotifier.update(50, null, null, -1, null);
                break;
            case INSTANT_UPLOAD_SYNC:
                progressNotifier.update(70, null, null, -1, null);
                break;
            default:
                progressNotifier.update(40, null, null, -1, null);
            break;
            }

            List<SyncFolder> syncFolders = syncSettings.getSyncFolders();

            List<String> syncFolderObjPaths = new ArrayList<String>();
            for (SyncFolder sf : syncFolders) {
                if (sf.isEnabled()) {
                    syncFolderObjPaths.add(sf.getRemoteRoot().toLowerCase(Locale.getDefault()));
                }
            }

            int syncDirection = syncSettings.getSyncDirection();
            // The sync direction is stored as the sync code. For modes other than instant upload
            // it is set to -1 before the folders run, and it becomes the final status afterwards.
            syncState.setSyncCode(syncDirection);

            // This call is paired with endSession in the outer finally.
            oneDriveAccount2.beginSession();

            if (syncMode != SyncMode.INSTANT_UPLOAD_SYNC) {
                // A previous status of 1, from a failed or partly skipped pass, rotates the list
                // so that the folder recorded in lastSyncFolder runs first.
                if (syncState.getPreviousStatus() == 1) {
                    syncFolders = resumeFromLastFolder(syncFolders);
                }

                // The field is cleared once the rotation has used it. The loop sets it for each
                // folder and clears it after a completed folder, so an interruption leaves the
                // unfinished folder's path for the next pass.
                syncState.lastSyncFolder = null;

                if (syncState.isRetryScheduled() && syncSettings.isPowerConditionMet() &&
                        syncSettings.isAutosyncEnabled() && 9999L == 0L) {
                    if (syncState.getPreviousStatus() == 0 && !syncState.hasErrors()) {
                        syncFolders = Collections.emptyList();
                    }
                }

                // clear cancel-sync flag before sync starts
                syncState.setCancelRequested(false);

                syncState.setSyncCode(-1);

                syncState.publish();
            }

            // A folder that is disabled, missing or unwritable is skipped and the loop continues;
            // the last two cases set lastStatus to 1. An exception from any folder ends the whole
            // loop through the outer catch.
            for (SyncFolder syncFolder : syncFolders) {
                if (!syncFolder.isEnabled()) {
                    continue;
                }

                String folderPath = syncFolder.getLocalRoot();
                String remoteParent = syncFolder.getRemoteRoot();
                int folderType = syncFolder.getType();

                if (syncMode != SyncMode.INSTANT_UPLOAD_SYNC) {
                    syncState.lastSyncFolder = folderPath;   // next time this folder is synced first
                }

                // Cancellation is checked once per folder here. Breaking leaves lastStatus
                // untouched, so a cancel with no earlier skips still ends as 0.
                if (SyncState.isCancelRequested()) {
                    break;
                }

                List<String> changedFolders = syncState.getQueuedPaths(syncFolder.getLocalRoot());
                if (syncMode == SyncMode.INSTANT_UPLOAD_SYNC) {
                    // Instant upload only touches folder types 0, 10, 11 and 12, and only those
                    // with queued paths.
                    if (folderType != 0 && folderType != 10 && folderType != 11 && folderType != 12) {
                        continue;
                    }
                    if (changedFolders.isEmpty()) {
                        continue;
                    }
                }

                File folderDir = new File(folderPath);

                // Skip nonexisting folder
                if (!folderDir.exists() || !folderDir.isDirectory()) {
                    Logger.error("Local folder {} doesn't exist, skip", folderPath);
                    progressNotifier.addError(String.format(getString(R.string.message_fail_to_sync_nonexistent_folder), folderPath));
                    lastStatus = 1;
                    continue;
                }

                // Types 10, 11 and 12 skip the writability test; every other type must pass
                // FileWritabilityChecker.
                if (folderType != 10 && folderType != 12
                        && folderType != 11
                        && !FileWritabilityChecker.isWritable(this, folderDir)) {
                    Logger.error("Cannot sync unwriteable folder {}, skip", folderPath);
                    progressNotifier.addError(String.format(getString(R.string.message_fail_to_sync_unwriteable_folder), folderPath));
                    lastStatus = 1;
                    continue;
                }

                SyncItemDb syncedItems = null;
                try {
                    syncedItems = new SyncItemDb(this, folderPath);
                    syncedItems.open();

                    // Reset databases older than version 140523
                    if (syncedItems.getSchemaVersion() < 140523) {
                        syncedItems.recreate();
                        syncedItems.open();
                    }

                    // Reset the database when the account, remote root, local root or folder ID changed
                    String dbRemoteAccountId = syncedItems.getRemoteAccountId();
                    String dbRemoteRootFolder = syncedItems.getRemoteRoot();
                    String dbLocalRootFolder = syncedItems.getLocalRoot();
                    // Empty stored values are filled from the current settings first, so a fresh
                    // database never counts as changed; only a stored value that differs, or a
                    // failed folder-ID match, forces a rebuild.
                    if (dbRemoteAccountId == null || dbRemoteAccountId.length() == 0) {
                        syncedItems.setRemoteAccountId(remoteAccountId);
                        dbRemoteAccountId = remoteAccountId;
                    }
                    if (dbRemoteRootFolder == null || dbRemoteRootFolder.length() == 0) {
                        syncedItems.setRemoteRoot(remoteParent);
                        dbRemoteRootFolder = remoteParent;
                    }
                    if (dbLocalRootFolder == null || dbLocalRootFolder.length() == 0) {
                        syncedItems.setLocalRoot(folderPath);
                        dbLocalRootFolder = folderPath;
                    }
                    // Example: same account and local root, but remote root "/A" stored and "/B"
                    // configured. The database is recreated and reopened, and the new account,
                    // remote root and local root are written into it.
                    if (!remoteAccountId.equals(dbRemoteAccountId) || !remoteParent.equals(dbRemoteRootFolder) || !folderPath.equals(dbLocalRootFolder) || !syncedItems.matchesFolderId(folderPath)) {
                        Logger.warn("Remote accountId, remoteRoot, localRoot, or folderId changed {} => {}, {} => {}, {} => {}, {} => {}", dbRemoteAccountId, remoteAccountId, dbRemoteRootFolder, remoteParent, dbLocalRootFolder, folderPath);
                        Logger.warn("Reset SyncItemDb for {}", folderPath);
                        syncedItems.recreate();
                        syncedItems.open();
                        syncedItems.setRemoteAccountId(remoteAccountId);
                        syncedItems.setRemoteRoot(remoteParent);
                        syncedItems.resetLocalRoot(folderPath);
                    }

                    FolderSyncer folderSyncer = new FolderSyncer(this, oneDriveAccount2, syncedItems, progressNotifier, syncFolder, syncMode);

                    // Instant upload syncs each queued path on its own, as a file or a folder; a
                    // path that is now neither is passed over.
                    if (syncMode == SyncMode.INSTANT_UPLOAD_SYNC) {
                        for (String path : changedFolders) {
                            File dir = new File(path);
                            if (dir.isFile()) {
                                folderSyncer.syncFile(dir);
                            } else if (dir.isDirectory()) {
                                folderSyncer.syncFolder(dir);
                            }
                        }
                    } else {
                        folderSyncer.sync(folderPath, remoteParent);
                        // Cleared only after a full folder sync returns normally, so an exception
                        // keeps this folder as the resume point.
                        syncState.lastSyncFolder = null;
                    }
                }
                catch (SQLiteException sqlException) {
                    // For corrupt-database or disk-IO errors, an analytics event with both roots
                    // and the stack trace is logged and the database is recreated. Every
                    // SQLiteException is rethrown and ends the pass.
                    if (sqlException instanceof SQLiteDatabaseCorruptException || sqlException instanceof SQLiteDiskIOException) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("localRoot", syncFolder.getLocalRoot());
                        params.put("remoteRoot", syncFolder.getRemoteRoot());
                        params.put("exception", Log.getStackTraceString(sqlException));
                        AppUtils.logEvent(this, "sqlite-io-exc", params);

                        syncedItems.recreate();
                    }
                    throw sqlException;
                }
                finally {
                    // Runs after success or failure: passes other than instant upload update
                    // syncState from this folder's database, and cleanup() runs in every case.
                    if (syncedItems != null) {
                        if (syncMode != SyncMode.INSTANT_UPLOAD_SYNC) {
                            syncState.updateFrom(syncedItems);
                        }
                        syncedItems.cleanup();
                    }
                }
            }

            if (lastStatus == -1) {
                lastStatus = 0;
            }
        }
        catch (Exception e) {
            Logger.warn("Sync failed with exception:", e);
            ok = false;
            String errMsg = e.getMessage();
            // A message ending in "401" marks the link as revoked; handleRevokedAccess runs only
            // after the results are saved.
            if (errMsg != null && errMsg.endsWith("401")) {
                unlinked = true;
            }
            // Network errors give 3 plus a message for the notifier; otherwise a pending cancel
            // gives 2, and anything else gives 1.
            if (AppUtils.isNetworkError(e)) {
                lastStatus = 3;
                lastErrorMsg = getString(R.string.message_network_connection_error);
            } else {
                lastStatus = SyncState.isCancelRequested() ? 2 : 1;
            }
        }
        finally {
            oneDriveAccount2.endSession();
            wifiLock.release();
            cpuWakeLock.release();
        }

        syncState.endTime = System.currentTimeMillis();

        // The news is refreshed after each pass; onHandleIntent still uses the appNews it fetched
        // before runSync.
        AppNews.checkAppNews(this);

        syncState.setStatus(lastStatus);
        syncState.statusMessage = null;
        syncState.statusDetail = null;

        // Instant upload schedules a follow-up, scheduleSync after a cancel and scheduleNextSync
        // otherwise; only the other modes update lastSyncTime and the sync code.
        if (syncMode == SyncMode.INSTANT_UPLOAD_SYNC) {
            if (SyncState.isCancelRequested()) {
                syncState.scheduleSync();
            } else {
                syncState.scheduleNextSync(this);
            }
        } else {
            syncState.lastSyncTime = syncState.endTime;
            syncState.setSyncCode(lastStatus);
        }

        syncState.save();
        syncState.publish();
        syncNotification.cancel();

        if (progressNotifier != null) {
            int pct = 100;
            // Final progress values: status 0 → 80, 2 → 90, 3 → 105, and a failure (1) falls
            // through to 100.
            switch (lastStatus) {
            case 0:
                pct = 80;
                break;
            case 2:
                pct = 90;
                break;
            case 3:
                pct = 105;
                break;
            }
            progressNotifier.update(pct, null, null, -1, lastErrorMsg);
        }

        // Integer division gives whole seconds, e.g. 125400 ms → 125.
        Logger.info("--- Sync {}, duration {} seconds", ok ? "completed" : (SyncState.isCancelRequested() ? "was cancelled by user" : "failed"), (syncState.endTime - syncState.startTime)/1000);

        Map<String, String> params = new HashMap<String, String>();
        params.put("startTime", Long.toString(syncState.startTime));
        params.put("endTime", Long.toString(syncState.endTime));
        params.put("duration", Long.toString(syncState.endTime - syncState.startTime));
        params.put("status", Integer.toString(syncState.getStatus()));
        AppUtils.logEvent(this, "sync", params);
        // Every pass logs a "sync" event, and each of the three named modes also logs one
        // mode-specific event with the same parameters.
        switch (syncMode) {
        case MANUAL_SYNC:
            AppUtils.logEvent(this, "sync-manual", params);
            break;
        case INSTANT_UPLOAD_SYNC:
            AppUtils.logEvent(this, "sync-instant-upload", params);
            break;
        case NORMAL_SYNC:
            AppUtils.logEvent(this, "sync-auto", params);
            break;
        }

        if (unlinked) {
            handleRevokedAccess();
        }

        return ok;
    }

    private List<SyncFolder> resumeFromLastFolder(List<SyncFolder> syncFolders) {
        // Sync starts from last folder if sync is interrupted
        // => reorder syncFolders if any folder's localRoot equals lastSyncFolder
        if (syncState.lastSyncFolder == null) {
            return syncFolders;
        }
        // Example: folders [A, B, C] with lastSyncFolder equal to B's local root gives index 1 and
        // the new list [B, C, A]. When nothing matches, the original list is returned as it is.
        int index = -1;
        ListIterator<SyncFolder> iterator = syncFolders.listIterator();
        while (iterator.hasNext()) {
            int nextIndex = iterator.nextIndex();
            SyncFolder syncFolder = iterator.next();
            if (syncState.lastSyncFolder.equals(syncFolder.getLocalRoot())) {
                index = nextIndex;
                break;
            }
        }
        if (index >= 0 && index < syncFolders.size()) {
            List<SyncFolder> folders = new ArrayList<SyncFolder>();
            for (int i = index; i < syncFolders.size(); i++) {
                folders.add(syncFolders.get(i));
            }
            for (int i = 0; i < index; i++) {
                folders.add(syncFolders.get(i));
            }
            syncFolders = folders;   // replace syncFolders with folders
        }
        return syncFolders;
    }

    private void handleRevokedAccess() {
        // Logs out the current account, clears and persists the older account's credentials, and
        // saves every sync folder as disabled, so later passes have nothing to sync until the
        // folders are enabled again.
        Logger.error("User probably revoked OAuth permission via dropbox web interface");

        OneDriveAccount2 oneDriveAccount2 = OneDriveAccount2.getInstance(this);
        oneDriveAccount2.logout();

        OneDriveAccount oneDriveAccount = OneDriveAccount.getInstance(this);
        oneDriveAccount.clearCredentials();
        oneDriveAccount.persist();

        List<SyncFolder> syncFolders = syncSettings.getSyncFolders();
        for (SyncFolder syncFolder : syncFolders) {
            syncFolder.setEnabled(false);
        }
        syncSettings.setSyncFolders(syncFolders);

        if (MainActivity.isActive()) {
            Intent loginIntent = new Intent(this, OneDriveLoginActivity.class);
            // NEW_TASK is required to start an activity from a service context.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
        } else {
            // When the main screen is not active, the user gets notification 300 instead; it names
            // the cloud through the cloud_name placeholder.
            showNotification(300, MessageFormatter.from(this, R.string.notification_you_were_logged_out_of_dropbox_account).put("cloud_name", getString(R.string.cloud_name)).format().toString(), OneDriveLoginActivity.class);
        }
    }

    private void showNotification(int notificationId, String message, Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // Request code 0 with flags 0; the intents differ only by target class, which keeps one
        // notice's tap target separate from another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notice; the notice opens cls when
        // tapped and auto-cancels.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

}
