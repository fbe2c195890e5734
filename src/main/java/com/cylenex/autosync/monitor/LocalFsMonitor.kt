/*
 * Watches the local folders of folder pairs that allow instant upload with FileObservers, and
 * watches MediaStore as well on API 23 and later. When a file is written, it marks the path
 * changed and reschedules autosync. startMonitoring registers for preference changes and EventBus,
 * then posts UpdateWatchersEvent. updateWatchers handles that event on a background thread by
 * stopping all observers and building new ones. Relevant preference changes post the same event.
 * stopMonitoring undoes both registrations and stops every observer. The entry points are
 * synchronized on the instance, so a rebuild cannot interleave with a start or stop.
 */
package com.cylenex.autosync.monitor

import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.database.ContentObserver
import android.os.Build
import android.os.FileObserver
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.autosync.sync.SyncConditions
import com.cylenex.autosync.sync.SyncMethod
import com.cylenex.autosync.sync.SyncScheduler
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.DocFile
import com.cylenex.logging.L
import java.io.File
import java.io.FileFilter
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** Watches local sync folders and triggers sync on local changes. */
class LocalFsMonitor : SharedPreferences.OnSharedPreferenceChangeListener {
    private val syncState = SyncState.instance
    private var folderObservers = ArrayList<LocalFolderObserver>()
    /**
     * Keeps EventBus from being registered twice, which EventBus rejects with an exception.
     */
    private val started = AtomicBoolean(false)
    private var mediaObserver: ContentObserver? = null

    @Synchronized
    fun startMonitoring() {
        L.debug("LocalFsMonitor.start: started={}", started)
        if (started.get()) return

        // Set before registering, so a repeated call returns early at the check above.
        started.set(true)
        val preferences = AppContext.defaultPreferences
        preferences.registerOnSharedPreferenceChangeListener(this)

        // register to receive UpdateWatchersEvent
        EventBus.getDefault().register(this)

        // Populate folderObservers asynchronously.
        EventBus.getDefault().post(UpdateWatchersEvent())
    }

    @Synchronized
    fun stopMonitoring() {
        L.debug("LocalFsMonitor.stop")
        val preferences = AppContext.defaultPreferences
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        for (o in folderObservers) {
            o.stopWatching()
        }
        folderObservers.clear()

        unregisterMediaObserver()

        EventBus.getDefault().unregister(this)
        // Cleared last, so a later startMonitoring registers everything again.
        started.set(false)
    }

    private fun unregisterMediaObserver() {
        // The observer is only registered on API 23 and later, and nulling it makes repeated calls
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaObserver != null) {
            MediaStoreMonitor.unregisterObserver(AppContext.context, mediaObserver)
            mediaObserver = null
        }
    }

    /**
     * A null key matches none of these, so it triggers no rebuild.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        // Only refresh watchers for keys that can change local watching rules.
        if ("PREF_SYNC_FOLDERS" == key ||
            "PREF_AUTOSYNC_ENABLED" == key ||
            "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED" == key ||
            "PREF_EXCLUDE_PATTERNS" == key ||
            "PREF_UPLOAD_MAX_FILE_SIZE" == key ||
            "PREF_UPLOAD_MAX_FILE_SIZE_3G" == key ||
            "PREF_UPLOAD_SKIP_HIDDEN" == key
        ) {
            EventBus.getDefault().post(UpdateWatchersEvent())
        }
    }

    class UpdateWatchersEvent

    /** Rebuilds [folderObservers] whenever explicitly requested via [UpdateWatchersEvent]. */
    @Synchronized
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun updateWatchers(@Suppress("UNUSED_PARAMETER") unused: UpdateWatchersEvent?) {
        L.debug("LocalFsMonitor.updateWatchers")
        val hasInstantUpload = SyncConditions.hasInstantUploadPair()
        for (o in folderObservers) {
            o.stopWatching()
        }

        unregisterMediaObserver()

        if (!hasInstantUpload) {
            folderObservers.clear()
            return
        }

        // The value is the pair's excludeSubdirs flag, so true means a non-recursive observer.
        val foldersToWatch: MutableMap<String, Boolean> = TreeMap() // sorted by folder path
        for (pair in FolderPair.getAll()) {
            if (!isWatchable(pair)) continue
            // Don't observe the same folder twice; however if one of its covering folders isn't recursive,
            // the existing non-recursive observer is replaced by a recursive one when encountering this folder.
            val existingIsRecursive = foldersToWatch[pair.localFolder]
            // Recursive wins for a shared path. If /a comes first with excludeSubdirs true and
            // later with false, the entry becomes false. In the reverse order, the true pair is
            // skipped. Only identical paths merge, so /a and /a/b get separate observers.
            if (existingIsRecursive == null || !pair.excludeSubdirs) {
                foldersToWatch[pair.localFolder] = pair.excludeSubdirs
            }
        }

        // build a new set of observers and populate it, before setting it as active observers
        val observerList: ArrayList<LocalFolderObserver> = ArrayList()
        for ((folder, excludeSubdirs) in foldersToWatch) {
            // The filter checks the file against all folder pairs, not only the pairs for this
            // folder.
            val o: LocalFolderObserver = LocalFolderObserver(folder, { file: File -> acceptsFile(file) }, !excludeSubdirs)
            o.startWatching()
            observerList.add(o)
        }
        // The old observers were already stopped above, so replacing the list simply drops them.
        folderObservers = observerList

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaObserver = MediaStoreMonitor.registerObserver(AppContext.context)
        }
    }

    inner class LocalFolderObserver(
        path: String,
        filter: FileFilter?,
        recursive: Boolean
    ) : RecursiveFileObserver(path, RecursiveFileObserver.getDefaultMask(), filter, recursive) {
        override fun onEvent(event: Int, path: String?) {
            if (path == null) return

            // 0x40000000 marks events on directories
            val isDir = (event and 0x40000000) != 0
            L.debug(
                "{} {} {}",
                if (isDir) "Dir" else "File", RecursiveFileObserver.describeEvent(event), path
            )
            var event = event
            if (isDir) {
                // Keeps only the low 16 bits, removing the directory flag so the value can be
                // compared with the FileObserver constants.
                event = event and 0xffff
                if (event == FileObserver.MOVED_FROM || event == FileObserver.MOVED_TO || event == FileObserver.CREATE || event == FileObserver.DELETE) {
                    // the watched folder changed, so let's restart watching.
                    this.stopWatching()
                    this.startWatching()
                }
            } else if (event == FileObserver.CLOSE_WRITE || event == FileObserver.MOVED_TO) {
                // react to a file being written or moved in
                val fd = DocFile(path)
                // Settings are checked again at event time, because they may have changed before
                // the rebuild ran.
                if (FolderPair.canUploadFile(fd)
                    && SyncConditions.hasInstantUploadPair()
                ) {
                    syncState.markPathChanged(path)
                    SyncScheduler.updateAutosyncScheduleAsync()
                }
            }
        }
    }

    companion object {
        /**
         * Returns true as soon as any enabled pair that uploads does not exclude the file by
         * document, name or pattern. An IncompatibleClassChangeError yields false and is reported
         * to Crashlytics only in debuggable builds.
         */
        private fun acceptsFile(file: File): Boolean {
            try {
                for (pair in FolderPair.getAll()) {
                    if (pair.isEnabled &&
                        pair.syncMethod.canUpload() &&
                        !pair.isExcludedDocFile(DocFile(file)) &&
                        !pair.isExcludedByName(file.path) &&
                        !pair.matchesExcludePattern(DocFile(file))
                    ) {
                        return true
                    }
                }
                return false
            } catch (e: IncompatibleClassChangeError) {
                if ((AppContext.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Firebase.crashlytics.recordException(e)
                }
                return false
            }
        }

        /**
         * A pair qualifies only when it is enabled with autosync and instant upload, its remote
         * account is logged in, and its method is one of the five listed; any other SyncMethod is
         * not watched.
         */
        private fun isWatchable(pair: FolderPair): Boolean {
            if (!pair.isEnabled ||
                !pair.isAutosyncEnabled ||
                !pair.isInstantUploadEnabled
            ) return false

            val account = pair.getRemoteAccount()
            if (account == null || !account.isLoggedIn()) return false
            val method = pair.syncMethod
            return method == SyncMethod.TWO_WAY ||
                method == SyncMethod.UPLOAD_ONLY ||
                method == SyncMethod.UPLOAD_THEN_DELETE ||
                method == SyncMethod.UPLOAD_MIRROR ||
                method == SyncMethod.DOWNLOAD_MIRROR
        }
    }
}
