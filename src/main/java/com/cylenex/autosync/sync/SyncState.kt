package com.cylenex.autosync.sync

import android.content.Context
import com.cylenex.autosync.sync.remote.UserCancelException
import com.cylenex.autosync.util.AppContext
import com.cylenex.logging.L
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import org.greenrobot.eventbus.EventBus
import java.util.Collections

/**
 * State of the current and the last sync run: times, result, retry bookkeeping, counters, byte
 * progress, running transfers and the queue of changed local paths waiting for an instant
 * upload. One instance per process; save() stores it in its own preferences file and posts it on
 * the EventBus, refresh() reloads it.
 */
class SyncState private constructor() {

    /** Sent on the EventBus when a sync run starts or stops. */
    class StartStopEvent(@JvmField val started: Boolean)

    // --- run times ---
    @JvmField var startTime = 0L
    @JvmField var endTime = 0L
    @JvmField var previousStartTime = 0L
    @JvmField var previousEndTime = 0L

    /** True while the sync service runs. */
    @JvmField var syncing = false

    /** Mode of the current (or last) run. */
    @JvmField var syncMode: SyncMode? = null
    @JvmField var manual = false
    @JvmField var forceResync = false
    @JvmField var fullSyncPending = false

    /** Result of the last run: 0 = completed, 2 = canceled, anything else = error; -1 while running. */
    @JvmField var syncResult = 0
    @JvmField var retryCount = 0
    @JvmField var retryLimit = 0
    private var retryMode = 0
    private var nextAutosyncTime = 0L
    private var lastSyncTime = 0L
    private var lastSuccessfulSyncTime = 0L

    @JvmField var statusMessage: String? = null
    @JvmField var errorMessage: String? = null
    @JvmField var lastFolder: String? = null
    @JvmField var processed = 0

    // --- counters of the current run ---
    @JvmField var uploadCount = 0
    @JvmField var downloadCount = 0
    @JvmField var localDeleteCount = 0
    @JvmField var remoteDeleteCount = 0
    @JvmField var errorCount = 0
    @JvmField var folderPairCount = 0
    /** Folder pairs this run could not sync. */
    @JvmField var errorFolderCount = 0

    // --- byte progress (TransferProgress) ---
    @JvmField var totalBytesUploaded = 0L
    @JvmField var bytesUploaded = 0L
    @JvmField var bytesUploadedReported = 0L
    @JvmField var uploadStartTime = 0L
    @JvmField var uploadElapsedTime = 0L
    @JvmField var totalBytesDownloaded = 0L
    @JvmField var bytesDownloaded = 0L
    @JvmField var bytesDownloadedReported = 0L
    @JvmField var downloadStartTime = 0L
    @JvmField var downloadElapsedTime = 0L

    /** Local paths changed since the last sync (instant upload queue). */
    private val changedPaths: MutableSet<String> = LinkedHashSet()

    /** Paths handed to the running sync by getSyncedFiles(). */
    private val syncedPaths: MutableSet<String> = LinkedHashSet()

    @Transient
    private var transfers: MutableList<Transfer>? = null

    @Transient
    @Volatile
    private var cancelRequested = false

    @Transient
    private var progressListener: TransferListener? = null

    fun isSyncing(): Boolean = syncing

    fun isSyncRunning(): Boolean = syncing

    fun setSyncRunning(running: Boolean) {
        syncing = running
    }

    /** Asks the running sync to stop; it checks this with ensureCanContinue(). */
    fun cancelSync() {
        if (syncing) {
            cancelRequested = true
        }
    }

    fun requestStop() = cancelSync()

    fun isStopRequested(): Boolean = cancelRequested

    /** Throws UserCancelException when the running sync was asked to stop. */
    @Throws(UserCancelException::class)
    fun ensureCanContinue(source: Any?) {
        if (cancelRequested) {
            throw UserCancelException()
        }
    }

    fun getNextAutosyncTime(): Long = nextAutosyncTime

    fun setNextAutosyncTime(time: Long) {
        nextAutosyncTime = time
    }

    fun getRetryMode(): Int = retryMode

    fun setRetryMode(mode: Int) {
        retryMode = mode
    }

    fun getLastSyncTime(): Long = lastSyncTime

    fun lastSyncTime(): Long = lastSyncTime

    fun getLastSuccessfulSyncTime(): Long = lastSuccessfulSyncTime

    fun getLastSyncMode(): SyncMode? = syncMode

    /** 0 = autosync, 1 = instant upload, 2 = manual sync. */
    fun getSyncType(): Int = when (syncMode) {
        SyncMode.INSTANT_UPLOAD_SYNC -> 1
        SyncMode.MANUAL_SYNC -> 2
        else -> 0
    }

    fun getStatus(): Int = syncResult

    fun setStatus(status: Int) {
        syncResult = status
    }

    /**
     * Records the result of a finished run: the last sync time, the last successful one, and the
     * retry count (reset by success or cancel, counted up by an error).
     */
    fun setResult(result: Int) {
        syncResult = result
        if (result == -1) return
        lastSyncTime = if (endTime > 0) endTime else System.currentTimeMillis()
        if (result == 0) {
            lastSuccessfulSyncTime = lastSyncTime
        }
        retryCount = if (result == 0 || result == 2) 0 else retryCount + 1
    }

    fun setRetryLimit(limit: Int) {
        retryLimit = limit
    }

    fun isFullSyncPending(): Boolean = fullSyncPending

    fun setFullSync(pending: Boolean) {
        fullSyncPending = pending
    }

    /** Clears the counters of a run before a new one starts. */
    fun reset() {
        cancelRequested = false
        processed = 0
        uploadCount = 0
        downloadCount = 0
        localDeleteCount = 0
        remoteDeleteCount = 0
        errorCount = 0
        folderPairCount = 0
        errorFolderCount = 0
        bytesUploaded = 0
        bytesUploadedReported = 0
        bytesDownloaded = 0
        bytesDownloadedReported = 0
        uploadStartTime = System.currentTimeMillis()
        downloadStartTime = uploadStartTime
        uploadElapsedTime = 0
        downloadElapsedTime = 0
        getTransfers().clear()
    }

    // --- instant upload queue ---

    @Synchronized
    fun markPathChanged(path: String) {
        changedPaths.add(path)
        save()
    }

    @Synchronized
    fun hasPendingUploads(): Boolean = changedPaths.isNotEmpty() || syncedPaths.isNotEmpty()

    fun hasPendingChanges(): Boolean = hasPendingUploads()

    /** Hands the queued paths to the running sync; markCompleted() or resetInstantUpload() ends it. */
    @Synchronized
    fun getSyncedFiles(): Collection<String> {
        syncedPaths.addAll(changedPaths)
        changedPaths.clear()
        return ArrayList(syncedPaths)
    }

    /** The handed-out paths were synced. */
    @Synchronized
    fun markCompleted() {
        syncedPaths.clear()
    }

    /** The run stopped early: the handed-out paths go back into the queue. */
    @Synchronized
    fun resetInstantUpload() {
        changedPaths.addAll(syncedPaths)
        syncedPaths.clear()
    }

    /** An instant upload runs while some enabled autosync pair has instant upload on. */
    fun isInstantUploadAllowed(): Boolean = SyncConditions.hasInstantUploadPair()

    // --- transfers and progress ---

    @Synchronized
    fun getTransfers(): MutableList<Transfer> {
        var list = transfers
        if (list == null) {
            list = Collections.synchronizedList(ArrayList())
            transfers = list
        }
        return list!!
    }

    fun getProgressListener(): TransferListener? = progressListener

    fun setProgressListener(listener: TransferListener?) {
        progressListener = listener
    }

    // --- persistence ---

    /** Stores the state and tells the UI (EventBus subscribers of SyncState). */
    fun save() {
        val json = synchronized(this) { gson().toJson(this) }
        prefs().edit().putString(KEY, json).apply()
        notifyChanged()
    }

    fun saveProgress() = save()

    fun notifyChanged() {
        EventBus.getDefault().post(this)
    }

    /** Set while the main screen is shown; not stored. */
    @Transient
    private var foreground = false

    fun setForeground(foreground: Boolean) {
        this.foreground = foreground
    }

    fun isForeground(): Boolean = foreground

    /** Set when this installation may no longer be used; the main screen then asks to uninstall. */
    @JvmField var uninstallRequired = false

    fun isUninstallRequired(): Boolean = uninstallRequired

    /** Set while syncs are held back (e.g. while a remote folder is being listed). */
    var isPaused = false

    /** A sync was requested and has not started yet. */
    @Transient
    private var requested = false

    fun isQueued(): Boolean = requested

    /** Files uploaded, downloaded or deleted by the last sync. */
    fun latestActionCount(): Int = uploadCount + downloadCount + localDeleteCount + remoteDeleteCount

    /** When the last sync that changed files ended, or 0. */
    fun latestActionTime(): Long = if (latestActionCount() > 0) endTime else 0L

    /** Folder pairs the last sync could not sync. */
    fun latestErrorFolderCount(): Int = errorFolderCount

    /** When the last sync ended if it could not sync a folder pair, else 0. */
    fun latestErrorFolderTime(): Long = if (errorFolderCount > 0) endTime else 0L

    fun latestErrorCount(): Int = errorCount

    fun latestSuccessCount(): Int = latestActionCount()

    /** Problems (errors) of the last sync. */
    fun problemCount(): Int = errorCount

    /** Reloads the stored state (another process may have written it). */
    fun refresh() {
        val json = prefs().getString(KEY, null) ?: return
        try {
            synchronized(this) {
                val me = this
                GsonBuilder()
                    .registerTypeAdapter(SyncState::class.java, InstanceCreator { me })
                    .create()
                    .fromJson(json, SyncState::class.java)
            }
        } catch (e: Exception) {
            L.warn("SyncState.refresh: can't read the stored state", e)
        }
    }

    companion object {
        private const val PREFS_NAME = "SyncState"
        private const val KEY = "state"

        @Volatile
        private var theInstance: SyncState? = null

        private fun gson() = GsonBuilder().create()

        private fun prefs() = AppContext.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        @JvmStatic
        fun getInstance(): SyncState {
            theInstance?.let { return it }
            synchronized(this) {
                var state = theInstance
                if (state == null) {
                    state = SyncState()
                    state.refresh()
                    // A run that was marked as running when the process died is over.
                    state.syncing = false
                    state.cancelRequested = false
                    theInstance = state
                }
                return state
            }
        }

        @JvmStatic
        fun get(): SyncState = getInstance()

        val instance: SyncState
            @JvmName("instanceProperty") get() = getInstance()

        /** Marks the sync as started or stopped and posts a StartStopEvent. */
        @JvmStatic
        fun setSyncing(syncing: Boolean) {
            val state = getInstance()
            state.syncing = syncing
            if (!syncing) {
                state.cancelRequested = false
            }
            EventBus.getDefault().post(StartStopEvent(syncing))
        }

        /** Marks a sync as requested (set when one is asked for, cleared when it starts). */
        @JvmStatic
        fun setRequested(requested: Boolean) {
            getInstance().requested = requested
        }

        /** True while the running sync was asked to stop. */
        @JvmStatic
        fun isCancelled(): Boolean = getInstance().cancelRequested
    }
}
