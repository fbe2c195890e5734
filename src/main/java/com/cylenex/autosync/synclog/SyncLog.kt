package com.cylenex.autosync.synclog

import com.cylenex.autosync.history.SyncEventDb
import com.cylenex.autosync.sync.remote.RemoteAccount

/**
 * The record of one sync run in the sync history: the start, each error, and the end with its
 * result. The run's status codes are those of AbstractSyncService (40/50/70 start, 80 success,
 * 90 canceled, 100 failed, 105 failed for lack of network).
 */
class SyncLog private constructor() {
    private var logLevel = 0

    fun setLogLevel(level: Int) {
        logLevel = level
    }

    fun start(status: Int, localPath: String?, remotePath: String?, fileSize: Long, message: String?, timestamp: Long) {
        SyncEventDb.getDb().logMessage(TYPE_SYNC_STARTED, message, if (timestamp > 0L) timestamp else System.currentTimeMillis())
    }

    fun addError(message: String?) {
        SyncEventDb.getDb().logError(message)
    }

    fun update(status: Int, localPath: String?, remotePath: String?, fileSize: Long, message: String?) {
        val type = when (status) {
            STATUS_SUCCESS -> TYPE_SYNC_FINISHED
            STATUS_CANCELED -> TYPE_SYNC_CANCELED
            else -> TYPE_ERROR
        }
        SyncEventDb.getDb().logMessage(null as RemoteAccount?, type, message)
    }

    companion object {
        private const val STATUS_SUCCESS = 80
        private const val STATUS_CANCELED = 90

        private const val TYPE_ERROR = 102
        private const val TYPE_SYNC_STARTED = 201
        private const val TYPE_SYNC_FINISHED = 202
        private const val TYPE_SYNC_CANCELED = 204

        @JvmStatic
        fun create(): SyncLog = SyncLog()
    }
}
