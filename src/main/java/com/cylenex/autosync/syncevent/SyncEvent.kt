/*
 * Stores each logged sync event as a Room row: its type, timestamp, remote account details, the
 * paths involved, file size and message. Room assigns the id on insert when it is left at 0, the
 * optional fields default to null, and fileSize defaults to -1. equals and hashCode are written by
 * hand over every field, which lets SyncEventAdapter's content check notice a change in any
 * column.
 */
package com.cylenex.autosync.syncevent

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The timestamp index serves SyncEventDao's age-based delete and its timestamp ordering; type is
 * indexed as well.
 */
@Entity(indices = [Index("type"), Index("timestamp")])
class SyncEvent(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val type: Int,
    val timestamp: Long,
    val remoteAccountType: String? = null,
    val remoteAccountName: String? = null,
    val remoteAccountId: String? = null,
    val remotePath: String? = null,
    val localPath: String? = null,
    val fileSize: Long = -1,
    val message: String? = null,
) {
    /**
     * Every field, id included, must match, so two unsaved events with id 0 and the same data are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SyncEvent) return false

        if (id != other.id) return false
        if (type != other.type) return false
        if (timestamp != other.timestamp) return false
        if (remoteAccountType != other.remoteAccountType) return false
        if (remoteAccountName != other.remoteAccountName) return false
        if (remoteAccountId != other.remoteAccountId) return false
        if (remotePath != other.remotePath) return false
        if (localPath != other.localPath) return false
        if (fileSize != other.fileSize) return false
        return message == other.message
    }

    /**
     * Mixes the same fields as equals, in order with factor 31, and a null field adds 0, so equal
     * events always hash alike.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + type
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + (remoteAccountType?.hashCode() ?: 0)
        result = 31 * result + (remoteAccountName?.hashCode() ?: 0)
        result = 31 * result + (remoteAccountId?.hashCode() ?: 0)
        result = 31 * result + (remotePath?.hashCode() ?: 0)
        result = 31 * result + (localPath?.hashCode() ?: 0)
        result = 31 * result + fileSize.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SyncEvent(id=$id, type=$type, timestamp=$timestamp, remoteAccountType=$remoteAccountType, remoteAccountName=$remoteAccountName, remoteAccountId=$remoteAccountId, remotePath=$remotePath, localPath=$localPath, fileSize=$fileSize, message=$message)"
    }

    companion object
}
