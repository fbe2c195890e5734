package com.cylenex.autosync.syncevent

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Declares the SyncEvent table to Room's annotation processor, which generates SyncEventDao_Impl
 * from it. The app opens the database through history.SyncEventDb, whose SyncEventDb_Impl is
 * kept as it is; the identity hash Room computes for this schema equals the one in that file.
 */
@Database(entities = [SyncEvent::class], version = 1, exportSchema = false)
abstract class SyncEventSchema : RoomDatabase() {
    abstract fun getDao(): SyncEventDao
}
