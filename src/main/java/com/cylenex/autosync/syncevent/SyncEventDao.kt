/*
 * Room DAO for the SyncEvent log: insert, delete by age, count, and two paged lists in opposite
 * time order, where id breaks timestamp ties so pages stay stable.
 */
package com.cylenex.autosync.syncevent

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SyncEventDao {
    @Insert
    fun insert(event: SyncEvent)

    @Query("DELETE FROM SyncEvent WHERE timestamp < :timestamp")
    fun deleteOlderThan(timestamp: Long): Int

    @Query("SELECT * FROM SyncEvent ORDER BY timestamp ASC, id ASC")
    fun getEvents(): PagingSource<Int, SyncEvent>

    @Query("SELECT COUNT(*) FROM SyncEvent")
    fun count(): Int

    @Query("SELECT * FROM SyncEvent ORDER BY timestamp DESC, id DESC")
    fun getRecentEvents(): PagingSource<Int, SyncEvent>

    companion object
}
