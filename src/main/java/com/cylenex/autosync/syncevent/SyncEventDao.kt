package com.cylenex.autosync.syncevent

import androidx.paging.PagingSource
import androidx.room.Dao

/**
 * Room data access for the sync event log.
 */
@Dao
interface SyncEventDao {
    fun insert(event: SyncEvent)

    /**
     * Returns how many rows were deleted.
     */
    fun deleteOlderThan(timestamp: Long): Int

    /**
     * A paging source keyed by Int positions.
     */
    fun getEvents(): PagingSource<Int, SyncEvent>

    fun count(): Int

    fun getRecentEvents(): PagingSource<Int, SyncEvent>

    companion object
}
