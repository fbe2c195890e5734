/*
 * Decides when the next background sync should run and keeps WorkManager jobs queued for it. The
 * public entry points hand the work to AsyncExec, which refreshes battery state, recomputes the
 * normal autosync or retry schedule, and then recomputes the instant-upload schedule. Each job is
 * a one-time SyncJob tagged AutosyncJob, RetrySyncJob or InstantUploadJob, and enqueueing any one
 * of them cancels all three tags first. Shared state lives in SyncState: the stored next autosync
 * time, the retry mode and the last sync times are read here and saved after changes. When a
 * scheduled run has already been missed, the sync is started directly through SyncService instead
 * of being queued.
 */
package com.cylenex.autosync.sync

import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cylenex.autosync.app.SyncService
import com.cylenex.autosync.sync.SyncJob
import com.cylenex.autosync.monitor.MonitoringService
import com.cylenex.autosync.monitor.PowerSourceMonitor
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.AsyncExec
import com.cylenex.autosync.util.DozeUtils
import com.cylenex.logging.L
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

object SyncScheduler {
    /**
     * Shortest wait, used when the computed sync time is already past and no next autosync time is
     * stored.
     */
    private val minDelayMillis = TimeUnit.SECONDS.toMillis(120)
    /**
     * Wait before an instant upload. It is also the margin the next autosync must lie beyond for
     * an instant upload to be queued at all.
     */
    private val instantUploadDelayMillis = TimeUnit.SECONDS.toMillis(30)

    @Synchronized
    private fun cancelInstantUploadJob() {
        val workManager = WorkManager.getInstance(AppContext.getContext())
        workManager.cancelAllWorkByTag("InstantUploadJob")
    }

    /**
     * Besides cancelling the work, this zeroes the stored next autosync time, which
     * updateNormalSyncSchedule treats as nothing scheduled.
     */
    @Synchronized
    private fun cancelAutosyncJob() {
        val workManager = WorkManager.getInstance(AppContext.getContext())
        workManager.cancelAllWorkByTag("AutosyncJob")
        val syncState: SyncState = SyncState.getInstance()
        syncState.setNextAutosyncTime(0)
        syncState.save()
    }

    private fun updateMonitoringAndSchedules() {
        MonitoringService.checkMonitoring()
        updateSchedules()
    }

    // A negative interval means syncing at the configured days and hours
    private fun computeNextSyncTime(): Long {
        // The result is an absolute epoch-millisecond time, not a delay, despite the variable
        // name; callers subtract the current time themselves.
        val syncSettings: SyncSettings = SyncSettings.getInstance()
        val syncState: SyncState = SyncState.getInstance()
        var nextSyncDelay: Long = 0

        // Weekly mode needs both a day list and an hour list; otherwise even a negative interval
        // falls to the else branch with a one-hour step.
        if (syncSettings.getAutosyncInterval() < 0 && syncSettings.getAutosyncDaysOfWeek().isNotEmpty() && syncSettings.getAutosyncHoursOfDay().isNotEmpty()) {
            val syncTimes = ArrayList<Long>()
            val today = LocalDate.now()
            for (weekDay in syncSettings.getAutosyncDaysOfWeek()) {
                // Days are ISO numbers from 1 for Monday to 7 for Sunday, as DayOfWeek.of
                // requires, and nextOrSame returns today when today matches.
                val syncDate = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(weekDay.toInt())))
                for (hour in syncSettings.getAutosyncHoursOfDay()) {
                    val syncTime = syncDate.atTime(hour.toInt(), 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    // Example: on Monday at 15:00 with day 1 and hours 9 and 18, 18:00 today is
                    // kept, 9:00 today is past and moves to next Monday, and sorting then picks
                    // 18:00 today.
                    if (syncTime > System.currentTimeMillis()) {
                        syncTimes.add(syncTime)
                    } else {
                        syncTimes.add(syncTime + TimeUnit.DAYS.toMillis(7))
                    }
                }
            }
            syncTimes.sort()
            nextSyncDelay = syncTimes.first()
        } else {
            // Example with a six-hour interval and the last success at 10:00: a last attempt at
            // 13:00 gives a three-hour gap, so the base stays 10:00 and the result is 16:00; a
            // last attempt at 18:00 gives an eight-hour gap, so the base becomes 18:00 and the
            // result is midnight.
            val timePassedSinceLastAutosync = syncState.getLastSyncTime() - syncState.getLastSuccessfulSyncTime()
            nextSyncDelay = if (syncSettings.getAutosyncInterval() > timePassedSinceLastAutosync) syncState.getLastSuccessfulSyncTime() else syncState.getLastSyncTime()
            nextSyncDelay += if (syncSettings.getAutosyncInterval() < 0 ) TimeUnit.HOURS.toMillis(1) else syncSettings.getAutosyncInterval()
        }

        return nextSyncDelay
    }

    private fun enqueueJob(jobType: String, delayMillis: Long) {
        // A zero or negative delay, which occurs when the target time is now or already past,
        // becomes one second.
        val delay = if (delayMillis <= 0) 1000L else delayMillis
        val syncJobRequest = OneTimeWorkRequest.Builder(SyncJob::class.java)
            .addTag(jobType)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // All three tags are cancelled before enqueueing, so only the new request remains queued
        // under them.
        WorkManager.getInstance(AppContext.getContext()).apply {
            cancelAllWorkByTag("AutosyncJob")
            cancelAllWorkByTag("RetrySyncJob")
            cancelAllWorkByTag("InstantUploadJob")
            enqueue(syncJobRequest)
        }

        val jobTime = System.currentTimeMillis() + delay
        // Instant uploads record no time, so the stored next autosync time keeps pointing at the
        // regular or retry run.
        if ("AutosyncJob" == jobType || "RetrySyncJob" == jobType) {
            val syncState = SyncState.getInstance()
            syncState.setNextAutosyncTime(jobTime)
            syncState.save()
        }

        L.info("{} scheduled to run at {}", jobType,
            SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(jobTime))
    }

    private fun isSyncServiceRunning(): Boolean {
        val syncState = SyncState.getInstance()
        // When SyncService is not among this app's running services, the running flag is cleared
        // so that later calls stop treating a sync as running.
        if (syncState.isSyncRunning()) {
            val context = AppContext.getContext()
            val packageName = context.packageName
            val className = SyncService::class.java.name
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            var service: ActivityManager.RunningServiceInfo
            manager.getRunningServices(Integer.MAX_VALUE).let { services ->
                for (runningServiceInfo in services) {
                    service = runningServiceInfo
                    val serviceClassName = service.service.className
                    if (TextUtils.equals(service.service.packageName, packageName) &&
                        TextUtils.equals(serviceClassName, className)) {
                            return true
                        }
                }
            }
            syncState.setSyncRunning(false)
        }
        return false
    }

    private fun updateSchedules() {
        PowerSourceMonitor.refreshBatteryState()
        updateNormalSyncSchedule()
        updateInstantUploadsSchedule()
    }

    private fun updateAllSchedules() {
        updateSchedules()
    }

    /**
     * Queues an instant upload 30 seconds out only when an account is logged in, a syncable folder
     * and an instant-upload pair exist, uploads are pending and the next autosync lies more than
     * 30 seconds ahead; otherwise, unless a sync is running, pending instant uploads are
     * cancelled.
     */
    @Synchronized
    private fun updateInstantUploadsSchedule() {
        if (isSyncServiceRunning()) {
            L.info("SyncScheduler.updateInstantUploadsSchedule: sync is running")
            return
        }

        val syncState = SyncState.getInstance()
        var allAccountsLoggedOut = true
        for (account in RemoteAccount.getAllAccounts()) {
            if (account.isLoggedIn()) {
                allAccountsLoggedOut = false
                break
            }
        }
        // Reloads the state before hasPendingUploads is read.
        syncState.refresh()
        if (!allAccountsLoggedOut) {
            if (SyncConditions.hasSyncableFolder() &&
                SyncConditions.hasInstantUploadPair() &&
                syncState.hasPendingUploads() &&
                (syncState.getNextAutosyncTime() > System.currentTimeMillis() + instantUploadDelayMillis)) {
                    enqueueJob("InstantUploadJob", instantUploadDelayMillis)
                    return
                }
        }
        cancelInstantUploadJob()
    }

    /**
     * Chooses between cancelling autosync, forcing an immediate sync, and queuing an autosync or
     * retry job; while the sync service runs, it returns early and changes nothing.
     */
    @Synchronized
    private fun updateNormalSyncSchedule() {
        if (isSyncServiceRunning()) {
            L.info("SyncScheduler.updateNormalSyncSchedule: sync is running")
            return
        }

        val syncSettings = SyncSettings.getInstance()
        val syncState = SyncState.getInstance()
        var allAccountsLoggedOut = true
        for (account in RemoteAccount.getAllAccounts()) {
            if (account.isLoggedIn()) {
                allAccountsLoggedOut = false
                break
            }
        }

        L.debug("SyncScheduler.updateNormalSyncSchedule: isAutosyncAllowedForAnyFolderPair() => {}",
            SyncConditions.hasSyncableFolder())
        L.debug("SyncScheduler.updateNormalSyncSchedule: allAccountsLoggedOut => {}", allAccountsLoggedOut)

        // Retry modes 0 and 2 count as no retry pending; any other value lets an ongoing sync take
        // the retry path below.
        val checkDelayExpired = syncState.getRetryMode() == 0 ||
                                syncState.getRetryMode() == 2

        var isSyncing = SyncConditions.isSyncing
        // When the device is offline during a sync, the retry is dropped and the mode is set to
        // 999, which is neither 0 nor 2.
        if (isSyncing && !DozeUtils.isNetworkAvailable()) {
            L.info("SyncScheduler.updateNormalSyncSchedule: device is offline, cancel pending retry")
            isSyncing = false
            syncState.setRetryMode(999)
        }

        // Autosync is cancelled when every account is logged out, or when no folder is syncable
        // and no sync is in progress.
        if ((!SyncConditions.hasSyncableFolder() && !isSyncing) || allAccountsLoggedOut) {
            cancelAutosyncJob()
        } else {
            var nextTime = computeNextSyncTime()
            // This is the normal path unless a retry is pending during a sync. On the retry path
            // the retry wins only if it comes before the regular time: a last sync at 12:00, an
            // error wait of 15 minutes and a regular time of 14:00 give a retry at 12:15.
            if (!(!checkDelayExpired && isSyncing)) {
                syncState.setRetryMode(0)
            } else {
                val retrySyncTime = syncSettings.getErrorWaitBeforeRetry() + syncState.getLastSyncTime()
                if (retrySyncTime < nextTime) {
                    nextTime = retrySyncTime
                } else {
                    isSyncing = false
                    syncState.setRetryMode(0)
                }
            }

            val now = System.currentTimeMillis()
            // A past time with no stored time is pushed two minutes ahead, so a fresh schedule
            // does not fire at once.
            if (nextTime < now && syncState.getNextAutosyncTime() <= 0) {
                nextTime = now + minDelayMillis
            } else if (nextTime < now || (syncState.getNextAutosyncTime() > 0 && syncState.getNextAutosyncTime() < now)) {
                L.info("Autosync should have started at {} ({} seconds ago) but didn't",
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(syncState.getNextAutosyncTime()), (now - syncState.getNextAutosyncTime()) / 1000)
                if (DozeUtils.isNetworkAvailable()) {
                    L.info("Force sync to catch up")
                    cancelAllJobs()
                    syncState.setNextAutosyncTime(now)
                    SyncService.startSync(SyncMode.NORMAL_SYNC)
                }
                return
            }

            // Only a retry that follows a manual sync gets the RetrySyncJob tag; both tags record
            // the next autosync time.
            if (isSyncing && syncState.getLastSyncMode() == SyncMode.MANUAL_SYNC) {
                enqueueJob("RetrySyncJob", nextTime - now)
            } else {
                enqueueJob("AutosyncJob", nextTime - now)
            }
        }
    }

    /**
     * Mode 999 is neither 0 nor 2, so while a sync is in progress the next update treats a retry
     * as pending.
     */
    fun resetRetryAndUpdate() {
        SyncState.getInstance().setRetryMode(999)
        updateAutosyncScheduleAsync()
    }

    fun cancelAllJobs() {
        cancelAutosyncJob()
        cancelInstantUploadJob()
    }

    fun checkMonitoringAndUpdateScheduleAsync() {
        L.info("SyncScheduler.checkMonitoringAndUpdateScheduleAsync")

        // The work runs on AsyncExec, and the synchronized private methods serialize concurrent
        // updates on this object's lock.
        AsyncExec.execute {
            SyncScheduler.updateMonitoringAndSchedules()
        }
    }

    fun updateAutosyncScheduleAsync() {
        L.info("SyncScheduler.updateAutosyncScheduleAsync")

        AsyncExec.execute {
            SyncScheduler.updateAllSchedules()
        }
    }
}
