package com.cylenex.autosync.sync

import com.cylenex.logging.L

/**
 * Checks, on request (a "check_services" push), that the sync jobs and monitoring are in place.
 */
object SyncHealthChecker {

    @JvmStatic
    fun runCheck() {
        L.info("SyncHealthChecker.runCheck")
        SyncScheduler.checkMonitoringAndUpdateScheduleAsync()
    }
}
