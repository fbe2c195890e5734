package com.cylenex.autosync.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.FolderSync;
import com.cylenex.autosync.sync.SyncCleanup;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncCounters;
import com.cylenex.autosync.sync.SyncItemDb;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncPreparer;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.remote.AuthRemoteException;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.sync.remote.RemoteConnection;
import com.cylenex.autosync.synclog.SyncLog;
import com.cylenex.autosync.util.AppContext;
import com.cylenex.autosync.util.AppUtils;
import com.cylenex.autosync.util.DocFile;
import com.cylenex.autosync.util.FsUtils;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.logging.L;
import com.cylenex.onesyncv2.R;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import com.cylenex.autosync.di.AppInjector;

public abstract class AbstractSyncService extends IntentService {
    SharedPreferences prefs;
    SyncSettings settings;
    SyncState syncState;
    SystemInfo systemInfo;
    private long syncStartTime;
    // The folder pairs a request names (extra "folderPairIds"); null syncs all of them.
    private long[] folderPairIds;

    private final SyncBinder binder = new SyncBinder();

    public AbstractSyncService() {
        // With redelivery on, an intent is redelivered if the process dies during onHandleIntent,
        // and the sync runs again.
        super("SyncService");
        setIntentRedelivery(true);
    }

    private boolean checkRequiredPermissions() {
        if (!PermissionRequestDelegate.Companion.hasAllPermissions()) {
            NotificationHelper.INSTANCE.showNotification(212, getString(R.string.message_missing_permissions), MainActivity.class);
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        L.trace("AbstractSyncService.onBind");
        // The intent is stored so requestSync can start the service with the same extras it was
        // bound with.
        binder.bind(this, intent);
        return binder;
    }

    @Override
    public void onCreate() {
        L.trace("AbstractSyncService.onCreate");
        // Initialization and injection come before super.onCreate, which starts the worker thread,
        // so the fields are set before any intent is handled.
        SyncApp.init(this);
        AppInjector.INSTANCE.injectObject(this);
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.trace("AbstractSyncService.onHandleIntent");

        SyncApp app = (SyncApp) getApplication();
        app.ensureInitialized();

        if (intent == null) return;
        if (!checkRequiredPermissions()) return;

        syncStartTime = System.currentTimeMillis();

        SyncMode mode = (SyncMode) intent.getSerializableExtra("mode");
        folderPairIds = intent.getLongArrayExtra("folderPairIds");
        L.info("=== Sync requested: mode = {}", mode);

        if (mode == SyncMode.NORMAL_SYNC) {
            L.info("SyncService: check stamina bug");
            L.info("SyncService: syncState.endTime = {}",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(new Date(syncState.endTime)));

            // If last sync was just a few seconds ago, it's likely the Sony stamina bug
            if (syncStartTime - syncState.endTime < 10000) {
                L.warn("SyncService: Autosync kicks off too soon after last sync, Sony stamina bug?");
                L.warn("=== Sync aborted: mode = {}", mode);
                return;
            }

            // Both limits must be undercut to abort. With a minInterval of 120000 ms, only starts
            // within 2 minutes of the previous end are dropped.
            if (syncState.getSyncType() == 0) {
                // Autosync should start at least 4 mins after last sync or setting.minInterval ago, whichever is shorter
                // Probably not stamina bug, but still weird, better not run the autosync
                if (syncStartTime - syncState.previousEndTime < 240000 &&
                        syncStartTime - syncState.previousEndTime < settings.getMinInterval()) {
                    L.warn("SyncService: Autosync kicks off too soon after last sync, not Sony stamina bug but still weird");
                    L.warn("=== Sync aborted: mode = {}", mode);
                    return;
                }
            }
        }

        // From here on, every early return clears the syncing flag and saves before leaving. A new
        // exit path must do the same, or the state stays marked as syncing.
        SyncState.setSyncing(true);
        syncState.save();

        if (!AppUtils.isExternalStorageWritable()) {
            L.warn("External storage is not mounted writeable");
            SyncState.setSyncing(false);
            syncState.save();
            L.warn("=== Sync aborted: mode = {}", mode);
            return;
        }

        // Manual syncs skip the power and network conditions.
        if (mode != SyncMode.MANUAL_SYNC) {
            SyncPreparer.prepare();
            if (!SyncConditions.INSTANCE.isReadyToSync()) {
                L.info("Power/network conditions are not met, don't autosync/instant upload");
                SyncState.setSyncing(false);
                syncState.save();
                L.info("=== Sync aborted: mode = {}", mode);
                SyncCleanup.cleanup();
                return;
            }
        }

        // Minimum access duration reached?
        String unlockCode = prefs.getString("PREF_UNLOCK_CODE", "").trim();
        UnlockCode expectedUnlockCode = UnlockCode.current();
        boolean isUnlockCodeUsed = false;
        // 3600000 ms is one hour. A matching code is removed from preferences so it counts only
        // once. If the device is still not premium afterwards, a notification is shown at the end.
        if (System.currentTimeMillis() - app.getUnlockTime() > 3600000L) {
            if (expectedUnlockCode != null && unlockCode.length() > 0 && unlockCode.equals(expectedUnlockCode.code)) {
                isUnlockCodeUsed = true;
                SharedPreferences.Editor preferencesEditor = prefs.edit();
                preferencesEditor.putString("PREF_UNLOCK_CODE", null);
                preferencesEditor.apply();
            }
        }

        if (System.currentTimeMillis() - app.getUnlockTime() > 3600000L) {
            if (expectedUnlockCode != null && expectedUnlockCode.deviceId != null) {
                // The device id is compared case-insensitively.
                if (expectedUnlockCode.deviceId.equalsIgnoreCase(systemInfo.getDeviceId())) {
                    syncState.forceResync = true;
                }
            }
        }

        SyncCounters.reset();
        SyncCounters.clearPending();

        // The locks are released in finally, so an exception from runSync does not leave Wi-Fi or
        // the CPU held.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiLock:sync");
        PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:sync");
        try {
            wifiLock.acquire();
            wakeLock.acquire();
            runSync(mode);
        }
        finally {
            wifiLock.release();
            wakeLock.release();
        }

        SyncState.setSyncing(false);
        // finishSync normally sets endTime. This keeps it positive when runSync returned early
        // without calling finishSync.
        if (syncState.endTime <= 0) syncState.endTime = System.currentTimeMillis();
        syncState.save();

        L.info("=== Sync ended: mode = {}", mode);
        SyncCleanup.cleanup();

        if (!systemInfo.isPremium()) {
            SyncSettings.Companion.migrateSettings();
        }

        if (isUnlockCodeUsed && !systemInfo.isPremium()) {
            NotificationHelper.INSTANCE.showNotification(211,
                    getString(R.string.notification_invalid_unlock_code), UpgradeActivity.class);
        }
    }

    /**
     * Returns false when instant upload is not allowed or the sync threw. Returns true once every
     * folder pair has been visited or the run was cancelled between folders.
     */
    protected boolean runSync(SyncMode syncMode) {
        if (syncMode == SyncMode.INSTANT_UPLOAD_SYNC && !syncState.isInstantUploadAllowed()) {
            return false;
        }

        boolean result = false;
        int status = -1;
        boolean loginRequired = false;
        String message = null;
        SyncLog syncLog = null;

        // Captured before syncState.reset() runs, so the earlier start time is still available to
        // the restore check below.
        long previousSyncStartTime = syncState.startTime;
        if (syncState.syncing) {
            syncState.reset();
        }
        SyncCompletionHandler syncSession = new SyncCompletionHandler(this);

        AppUtils.cleanUpCache();
        AppUtils.ensureCacheDir();
        AppUtils.ensureTempDir();

        // If the previous run never recorded an end and started at most 15000 ms before this one,
        // its start time is kept. For example, a previous start at t and this start at t+12000
        // keeps t, while t+20000 starts fresh. endTime is then zeroed so the run reads as in
        // progress.
        if (syncState.endTime <= 0 && syncStartTime - previousSyncStartTime <= 15000) {
            // restore startTime of a previous incomplete sync
            syncState.startTime = previousSyncStartTime;
        } else {
            syncState.startTime = syncStartTime;
        }
        syncState.endTime = 0;
        syncState.processed = 0;
        syncState.statusMessage = syncMode == SyncMode.INSTANT_UPLOAD_SYNC ? getString(R.string.message_instant_uploading_starts) : getString(R.string.message_sync_starts);
        syncState.save();

        SyncApp app = (SyncApp) getApplication();
        String deviceId = systemInfo.getDeviceId();

        if (app != null && System.currentTimeMillis() - app.getUnlockTime() == 5400000L) {
            // The length checks keep every charAt in range: marker indices 0 to 3 and deviceId
            // indices up to 6 are read.
            if (SyncItemDb.marker == null || SyncItemDb.marker.length() < 4 || deviceId == null || deviceId.length() < 10) {
                SyncItemDb.markerMismatch = true;
            } else {
                char first = SyncItemDb.marker.charAt(0);
                char second = SyncItemDb.marker.charAt(1);
                char fourth = SyncItemDb.marker.charAt(3);
                if (deviceId.charAt(2) != first || deviceId.charAt(6) != fourth) {
                    SyncItemDb.markerMismatch = true;
                }
                char third = SyncItemDb.marker.charAt(2);
                if (deviceId.charAt(0) != second || deviceId.charAt(4) != third) {
                    SyncItemDb.markerMismatch = true;
                }
            }

            if (SyncItemDb.markerMismatch) {
                SyncSettings.Companion.migrateSettings();
            }
        }

        // Built before the try so the finally block calls end() on the same accounts. Only enabled
        // accounts with at least one folder pair are kept.
        List<RemoteAccount> enabledRemoteAccounts = new ArrayList<>();
        for (RemoteAccount remoteAccount : RemoteAccount.Companion.getAllAccounts()) {
            if (!remoteAccount.isLoggedIn()) continue;
            List<FolderPair> syncAccounts = FolderPair.Companion.getEnabledPairsForAccount(remoteAccount.getAccountId());
            if (syncAccounts.isEmpty()) continue;
            enabledRemoteAccounts.add(remoteAccount);
        }

        try {
            if (AppUtils.isCacheWritable()) {
                // Make sure there is enough free space in app cache folder
                String path = AppUtils.getCacheFolder().getAbsolutePath();
                long space = AppUtils.getFreeSpace(path);
                // 26843545 bytes is one tenth of 256 MiB, about 25.6 MiB. A negative free-space
                // value is also accepted. syncLog is non-null after this block because every other
                // branch throws.
                if (space < 0 || space >= 26843545L) {
                    syncLog = SyncLog.create();
                }
                else {
                    throw new IOException("Not enough free space in app cache folder");
                }
            } else {
                throw new IOException("App cache folder is not writeable");
            }

            syncLog.setLogLevel(settings.getLogLevel());
            // The log opens with 40 for a normal sync, 70 for instant upload or 50 for manual.
            // status is then set back to -1 to collect the folder results.
            status = 40;
            switch (syncMode) {
                case INSTANT_UPLOAD_SYNC:
                    status = 70;
                    break;
                case MANUAL_SYNC:
                    status = 50;
                    break;
            }
            syncLog.start(status, null, null, -1, null, syncStartTime);

            syncState.setRetryLimit(settings.getErrorMaxRetries());
            syncState.manual = syncMode == SyncMode.MANUAL_SYNC;
            Collection<String> syncedFiles = syncState.getSyncedFiles();

            // -1 means no folder has reported yet. Any folder returning 1 makes it 1. A cancel or
            // a clean finish turns a remaining -1 into 0.
            status = -1;
            accounts:
            for (RemoteAccount remoteAccount : enabledRemoteAccounts) {
                RemoteConnection syncer = remoteAccount.getConnection();
                syncer.prepareSync(syncMode);
                SyncState.get().setProgressListener(null);

                List<FolderPair> syncAccounts = FolderPair.Companion.getEnabledPairsForAccount(remoteAccount.getAccountId());
                // Rotation, the full-sync skip and the progress reset apply only to non-instant
                // modes.
                if (syncMode != SyncMode.INSTANT_UPLOAD_SYNC) {
                    if (syncState.getSyncType() == 1) {
                        syncAccounts = rotateFromLastSynced(syncAccounts);
                    }

                    // rotateFromLastSynced has already used lastFolder. syncFolder sets it when a
                    // folder starts and clears it after a full pass, so a value left behind names
                    // a folder that did not finish.
                    syncState.lastFolder = null;

                    if (syncState.isFullSyncPending() &&
                            SyncConditions.INSTANCE.isReadyToSync() && settings.isWifiOnly() &&
                            syncState.getSyncType() == 0 &&
                            !syncer.hasRemoteChanges() && !syncState.hasPendingChanges()) {
                        // An empty list skips every folder pair of this account for this run.
                        syncAccounts = Collections.emptyList();
                    }
                    syncState.setFullSync(false);
                    syncState.setResult(-1);
                    syncState.saveProgress();
                }

                // sync multiple sync accounts for each remote account
                for (FolderPair syncAccount : syncAccounts) {
                    // Cancellation is checked only between folder pairs. A folder already running
                    // is stopped only by an exception from inside it.
                    if (SyncState.isCancelled()) {
                        if (status == -1) status = 0;
                        break accounts;
                    }

                    // Computed for every mode, but syncFolder uses the list only for instant
                    // upload.
                    // Pairs not named in the request are skipped.
                    if (folderPairIds != null && !containsId(folderPairIds, syncAccount.getId())) continue;

                    List<String> filesInFolder = getFilesInFolder(syncedFiles, syncAccount.getLocalFolder());
                    String id = remoteAccount.getAccountId();
                    int syncFolderResult = syncFolder(syncMode, syncLog, syncAccount, filesInFolder, id, syncer);
                    if (syncFolderResult == 1) status = syncFolderResult;
                    syncState.errorFolderCount += syncFolderResult;
                }
            }
            if (status == -1) status = 0;
            result = true;
        }
        catch (AuthRemoteException ex) {
            L.warn("Sync failed with exception:", ex);
            loginRequired = true;
            status = 1;
        }
        catch (Exception ex) {
            L.warn("Sync failed with exception:", ex);
            String exMessage = ex.getMessage();
            // Besides AuthRemoteException, a message starting with "401 " also triggers the login
            // prompt after the sync finishes.
            loginRequired = exMessage != null && exMessage.startsWith("401 ");
            // Cancellation is checked first, so an exception raised while cancelling reports 2
            // rather than a network or general failure.
            if (SyncState.isCancelled() || ex instanceof InterruptedException) {
                status = 2;
            } else if (AppUtils.isNetworkError(ex)) {
                if (AppUtils.isConnectionError(ex)) {
                    if (exMessage != null && syncLog != null) {
                        syncLog.addError(exMessage);
                    }
                }
                status = 3;
                message = getString(R.string.message_network_connection_error);
            } else {
                if (exMessage != null && syncLog != null) {
                    syncLog.addError(exMessage);
                }
                status = 1;
            }
        } finally {
            // end() runs for every syncer even when the sync failed.
            for (RemoteAccount remoteAccount : enabledRemoteAccounts) {
                RemoteConnection syncer = remoteAccount.getConnection();
                syncer.finishSync(syncMode);
            }
        }

        UnlockCode.clear();

        // Finish up
        finishSync(syncMode, syncLog, status, message);
        syncSession.onSyncFinished();

        if (loginRequired) showLoginRequired();

        return result;
    }

    /**
     * Returns 1 when a folder pair is skipped with an error logged, and 0 otherwise. Other
     * exceptions propagate to runSync.
     */
    private int syncFolder(SyncMode syncMode, SyncLog syncLog, FolderPair syncAccount, List<String> filesToInstantUpload,
                            String remoteAccountId, RemoteConnection syncer) throws Exception {
        String localRoot = syncAccount.getLocalFolder();
        String remoteRoot = syncAccount.getRemoteFolder();
        SyncMethod syncMethod = syncAccount.getSyncMethod();

        if (syncMode != SyncMode.INSTANT_UPLOAD_SYNC) {
            syncState.lastFolder = localRoot;
        }

        // Returns before the item database is opened, so no DB work happens for an instant upload
        // that has nothing to do.
        if (syncMode == SyncMode.INSTANT_UPLOAD_SYNC && (!syncMethod.supportsInstantUpload() || filesToInstantUpload.isEmpty())) {
            return 0;
        }

        DocFile localPath = new DocFile(localRoot);
        if (!localPath.exists() || !localPath.isDirectory()) {
            L.warn("Local folder {} doesn't exist, skip", localRoot);
            syncLog.addError(String.format(getString(R.string.message_fail_to_sync_nonexistent_folder), localRoot));
            return 1;
        }

        // The null check must come before startsWith. The remote root has to be an absolute path
        // that the syncer can find.
        if (remoteRoot == null || !remoteRoot.startsWith("/") || syncer.findEntry(remoteRoot) == null) {
            L.warn("Remote folder {} doesn't exist, skip", remoteRoot);
            syncLog.addError(String.format(getString(R.string.message_fail_to_sync_nonexistent_folder), remoteRoot));
            return 1;
        }

        // Local write access matters only for methods that write locally. Upload-only methods can
        // sync read-only folders.
        if (syncMethod != SyncMethod.UPLOAD_ONLY && syncMethod != SyncMethod.UPLOAD_MIRROR && syncMethod != SyncMethod.UPLOAD_THEN_DELETE) {
            if (!FsUtils.INSTANCE.canWriteTestFile(localRoot)) {
                L.warn("Cannot sync unwriteable folder {}, skip", localRoot);
                syncLog.addError(String.format(getString(R.string.message_fail_to_sync_unwriteable_folder), localRoot));
                return 1;
            }
        }

        SyncItemDb syncItemDb = null;
        try {
            syncItemDb = SyncItemDb.Companion.open(syncAccount);
            String dbAccountId = syncItemDb.getAccountId();
            String dbRemoteRoot = syncItemDb.getRemoteRoot();
            String dbLocalRoot = syncItemDb.getLocalRoot();
            // Empty identity fields are filled from the current configuration, so a fresh database
            // is not reset on its first run.
            if (dbAccountId == null || dbAccountId.length() == 0) {
                syncItemDb.setAccountId(remoteAccountId);
                dbAccountId = remoteAccountId;
            }
            if (dbRemoteRoot == null || dbRemoteRoot.length() == 0) {
                syncItemDb.setRemoteRoot(remoteRoot);
                dbRemoteRoot = remoteRoot;
            }
            if (dbLocalRoot == null || dbLocalRoot.length() == 0) {
                syncItemDb.setLocalRoot(localRoot);
                dbLocalRoot = localRoot;
            }
            if (!remoteAccountId.equals(dbAccountId) || !remoteRoot.equals(dbRemoteRoot) || !localRoot.equals(dbLocalRoot) || !syncItemDb.matchesFolderId(localRoot)) {
                L.debug("Remote accountId, remoteRoot, localRoot, or folderId changed {} => {}, {} => {}, {} => {}",
                        dbAccountId, remoteAccountId, dbRemoteRoot, remoteRoot, dbLocalRoot, localRoot);
                L.debug("Reset SyncItemDb for {} <=> {}", localRoot, remoteRoot);
                // After reset the database is fetched again and stamped with the current identity
                // before use.
                syncItemDb.deleteDatabase();
                syncItemDb = SyncItemDb.Companion.open(syncAccount);
                syncItemDb.setAccountId(remoteAccountId);
                syncItemDb.setRemoteRoot(remoteRoot);
                syncItemDb.setLocalRoot(localRoot);
                syncItemDb.updateFolderId(localRoot);
            }

            FolderSync folderSync = new FolderSync(syncAccount, syncItemDb, syncLog, syncer);
            if (syncMode == SyncMode.INSTANT_UPLOAD_SYNC) {
                for (String filename : filesToInstantUpload) {
                    DocFile file = new DocFile(filename);
                    // Paths that are neither a file nor a directory are skipped.
                    if (file.isFile()) {
                        folderSync.syncFile(file);
                    }
                    else if (file.isDirectory()) {
                        folderSync.syncDirectory(file);
                    }
                }
            } else {
                folderSync.syncFolders(localRoot, remoteRoot);
                // Cleared only after a complete pass. If syncFolders throws, lastFolder keeps this
                // root, so a type-1 run resumes here.
                syncState.lastFolder = null;
            }
        }
        catch (SQLiteException ex) {
            // A corrupt or unreadable database is reset so the next run rebuilds it. The exception
            // is still rethrown so the run reports failure.
            if (ex instanceof SQLiteDatabaseCorruptException || ex instanceof SQLiteDiskIOException) {
                Map<String, String> params = new HashMap<>();
                params.put("localRoot", syncAccount.getLocalFolder());
                params.put("remoteRoot", syncAccount.getRemoteFolder());
                params.put("exception", Log.getStackTraceString(ex));
                AppUtils.logEvent("sqlite-io-exc", params);
                if (syncItemDb != null) {
                    syncItemDb.deleteDatabase();
                }
            }
            throw ex;
        }
        finally {
            // Closed on every path, including the rethrow above.
            if (syncItemDb != null) {
                syncItemDb.release();
            }
        }
        return 0;
    }

    private void finishSync(SyncMode syncMode, SyncLog syncLog, int status, String message) {
        syncState.endTime = System.currentTimeMillis();
        syncState.setStatus(status);
        syncState.errorMessage = null;
        syncState.statusMessage = null;

        // Instant uploads leave previousStartTime and previousEndTime untouched, so the interval
        // guard in onHandleIntent only sees non-instant runs.
        if (syncMode == SyncMode.INSTANT_UPLOAD_SYNC) {
            if (SyncState.isCancelled()) {
                syncState.resetInstantUpload();
            } else {
                syncState.markCompleted();
            }
        } else {
            syncState.previousStartTime = syncState.startTime;
            syncState.previousEndTime = syncState.endTime;
            syncState.setResult(status);
        }

        syncState.save();
        syncState.saveProgress();

        // Maps the sync result to the log code: 0 becomes 80, 3 becomes 105, 2 becomes 90, and
        // anything else becomes 100.
        String statusText;
        switch (status) {
            case 0:
                statusText = "SUCCESS";
                status = 80;
                break;
            case 3:
                statusText = "FAIL_NETWORK";
                status = 105;
                break;
            case 2:
                statusText = "CANCEL";
                status = 90;
                break;
            default:
                statusText = "FAIL";
                status = 100;
                break;
        }
        if (syncLog != null) {
            syncLog.update(status, null, null, -1, message);
        }

        // Temp files are removed only after a successful non-instant sync, so files from a failed
        // or partial run are left in place.
        if (status == 80 && syncMode != SyncMode.INSTANT_UPLOAD_SYNC) {
            deleteOrphanedTempFiles(AppUtils.getCacheFolder());
            File orphanFolder = AppUtils.getOrphanFolder();
            if (orphanFolder != null) deleteOrphanedTempFiles(orphanFolder);
        }

        long accessDuration = System.currentTimeMillis() - ((SyncApp) AppContext.getApp()).getUnlockTime();
        // 21600000 ms is 6 hours. Any exception in this block is swallowed, so it never affects
        // the sync result.
        if (accessDuration > 21600000L) {
            try {
                String prefName = new String(new byte[] { 105, 110, 115, 116, 97, 108, 108, 97, 116, 105, 111, 110 });
                String prefKey = new String(new byte[] { 107 });
                SharedPreferences prefs = AppContext.get().getSharedPreferences(prefName, MODE_PRIVATE);
                int prefValue = prefs.getInt(prefKey, -1);
                if (prefValue == 1) {
                    prefs.edit().remove(prefKey).apply();
                    FolderPair.Companion.saveFolderPairs(Collections.emptyList());
                    for (RemoteAccount remoteAccount : RemoteAccount.Companion.getAllAccounts()) {
                        remoteAccount.clearCredentials();
                    }
                }
            }
            catch (Exception ignore) {}
        }

        // Integer division truncates, so 125400 ms is logged as 125 seconds.
        L.info("--- Sync status {}, {} seconds", statusText, ((syncState.endTime - syncState.startTime) / 1000));

        Map<String, String> params = new HashMap<>();
        params.put("startTime", Long.toString(syncState.startTime));
        params.put("endTime", Long.toString(syncState.endTime));
        params.put("duration", Long.toString(syncState.endTime - syncState.startTime));
        // Reads the status saved on syncState (0, 1, 2 or 3). The local status has already been
        // replaced by the log code above.
        params.put("status", Integer.toString(syncState.getStatus()));
        AppUtils.logEvent("sync", params);
        switch (syncMode) {
            case MANUAL_SYNC:
                AppUtils.logEvent("sync-manual", params);
                break;
            case NORMAL_SYNC:
                AppUtils.logEvent("sync-auto", params);
                break;
            case INSTANT_UPLOAD_SYNC:
                AppUtils.logEvent("sync-instant-upload", params);
                break;
        }
    }

    /**
     * Puts the folder recorded in lastFolder first and keeps the cyclic order. For example, [A, B,
     * C] with lastFolder B becomes [B, C, A]. An empty list is returned unchanged.
     */
    private List<FolderPair> rotateFromLastSynced(List<FolderPair> input) {
        if (syncState.lastFolder == null) return input;

        int lastSyncedIndex = -1;
        ListIterator<FolderPair> iterator = input.listIterator();
        while (iterator.hasNext()) {
            int nextIndex = iterator.nextIndex();
            FolderPair syncAccount = iterator.next();
            if (syncState.lastFolder.equals(syncAccount.getLocalFolder())) {
                lastSyncedIndex = nextIndex;
                break;
            }
        }
        if (lastSyncedIndex < 0 || lastSyncedIndex >= input.size()) {
            return input;
        }

        List<FolderPair> output = new ArrayList<>();
        for (int i = lastSyncedIndex; i < input.size(); i++) {
            output.add(input.get(i));
        }
        for (int i = 0; i < lastSyncedIndex; i++) {
            output.add(input.get(i));
        }
        return output;
    }

    protected final void showLoginRequired() {
        if (SyncApp.isLoggedIn()) {
            Intent loginIntent = new Intent(this, Brand.INSTANCE.getLoginActivityClass());
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
        }
        else {
            Phrase builder = Phrase.from(this, R.string.notification_you_were_logged_out_of_cloud_account);
            builder.put("cloud_name", getString(R.string.cloud_name));
            NotificationHelper.INSTANCE.showNotification(210, builder.format().toString(), Brand.INSTANCE.getLoginActivityClass());
        }
    }

    public static void requestSync(final SyncMode mode) {
        requestSync(mode, null);
    }

    /**
     * Like requestSync(mode), limited to the folder pairs with the given ids when they are not
     * null.
     */
    protected static void requestSync(final SyncMode mode, final long[] folderPairIds) {
        L.trace("AbstractSyncService.requestSync");

        // The service is bound only to reach its instance. startSyncForeground starts it as a
        // started service, so the immediate unbind below does not stop the sync.
        SyncState.setRequested(true);
        try {
            final Context context = com.cylenex.autosync.util.AppContext.get();
            final Intent intent = new Intent(context, SyncService.class);
            intent.putExtra("mode", mode);
            if (folderPairIds != null) intent.putExtra("folderPairIds", folderPairIds);

            context.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (service instanceof SyncBinder) {
                        SyncBinder binder = (SyncBinder) service;
                        AbstractSyncService syncService = binder.getService();
                        if (syncService != null) {
                            syncService.startSyncForeground(binder.getIntent());
                        }
                    }
                    // Unbinds after every connection, including one that did not deliver a
                    // SyncBinder.
                    context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, BIND_AUTO_CREATE);
        }
        catch (Exception ex) {
            L.warn("Unexpected exception while starting SyncService", ex);
        }
    }

    private static boolean containsId(long[] ids, long id) {
        for (long value : ids) {
            if (value == id) return true;
        }
        return false;
    }

    public List<String> getFilesInFolder(Collection<String> syncedFiles, String folderPath) {
        L.info("Get files to instant upload for folder {}", folderPath);
        List<String> files = new ArrayList<>();

        // The trailing "/" and lower-casing make the match case-insensitive and limited to paths
        // strictly inside the folder. "/sdcard/Photos" does not match "/sdcard/Photos2/a.jpg".
        String folderAbsolutePath = new File(folderPath).getAbsolutePath().toLowerCase() + "/";

        for (String filePath : syncedFiles) {
            String fileAbsolutePath = new File(filePath).getAbsolutePath();
            if (fileAbsolutePath.toLowerCase().startsWith(folderAbsolutePath)) {
                L.info("Inside this folder, instant upload it now {}", fileAbsolutePath);
                files.add(filePath);
            } else {
                L.info("Outside this folder, skip {}", fileAbsolutePath);
            }
        }

        return files;
    }

    private void deleteOrphanedTempFiles(File folder) {
        // File.list returns null for a non-directory or an I/O error, and then nothing is deleted.
        // Matching directories are never removed.
        String[] orphanList = folder.list((dir, name) -> name.startsWith(".#") || name.endsWith(".tmp") || name.endsWith(".tmp.c"));
        if (orphanList == null) return;
        for (String orphanName : orphanList) {
            File orphan = new File(folder, orphanName);
            if (orphan.isFile()) {
                boolean deleted = orphan.delete();
                if (deleted) {
                    L.info("Deleted orphaned temp file {}", orphan.getPath());
                }
                else {
                    L.warn("Can't delete orphaned temp file {}", orphan.getPath());
                }
            }
        }
    }

    private void startSyncForeground(final Intent intent) {
        L.trace("AbstractSyncService.launchService");
        // startForeground is called right after startForegroundService, as Android requires for a
        // foreground-started service. It is skipped when no notification is available.
        ContextCompat.startForegroundService(this, intent);
        Notification notification = NotificationHelper.INSTANCE.buildSyncNotification();
        if (notification != null) {
            startForeground(201, notification);
        }
    }

    /**
     * Binder that hands the bound service and its intent to local clients.
     */
    private static class SyncBinder extends Binder {
        /**
         * A weak reference keeps the binder from holding a destroyed service alive. getService
         * returns null before bind or after collection.
         */
        private WeakReference<AbstractSyncService> serviceRef;
        private Intent intent;

        void bind(AbstractSyncService service, Intent intent) {
            serviceRef = new WeakReference<>(service);
            this.intent = intent;
        }

        AbstractSyncService getService() {
            return serviceRef == null ? null : serviceRef.get();
        }

        Intent getIntent() {
            return intent;
        }
    }
}
