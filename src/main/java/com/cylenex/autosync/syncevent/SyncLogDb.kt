/*
 * Reads sync log entries from a SQLite file named synclog.db in the app's log directory, opened
 * read-only through one connection shared in the companion object. openDatabase must run before
 * queryLogItems, which returns null while no connection is open; a file whose version is below
 * 2005230 is closed right after opening, so it also gives null. readLogItem turns a row from
 * queryLogItems into a SyncLogItem by column position, and deleteLogFiles closes the connection
 * before removing the log files.
 */
package com.cylenex.autosync.syncevent

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L

import java.io.File

class SyncLogDb {

    companion object {

        fun closeDatabase() {
            if (database != null && database!!.isOpen) {
                L.info("Closing {}", "synclog.db")
                database!!.close()
                database = null
            }
        }

        /**
         * Positions follow the columns array: index 0 (_id) is skipped, and timestamp at index 2
         * is passed last to match the constructor.
         */
        fun readLogItem(cursor: Cursor): SyncLogItem {
            return SyncLogItem(
                cursor.getInt(1),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getLong(8),
                cursor.getString(9),
                cursor.getLong(2)
            )
        }

        private var database: SQLiteDatabase? = null

        /**
         * The order here is relied on by readLogItem, which reads by index rather than by name.
         */
        private val columns = arrayOf("_id", "type", "timestamp", "localPath", "remoteAccountType", "remoteAccountName", "remoteAccountId", "remotePath", "fileSize", "message")

        fun deleteLogFiles() {
            // Closing first keeps the shared connection from pointing at a deleted file.
            closeDatabase()

            val dir = Utils.getLogDir()
            dir.list { _: File?, name: String -> this.isSyncLogFile(name) }?.forEach { filename ->
                val file = File(dir, filename)
                if (file.delete()) {
                    L.info("Delete {}", file.path)
                } else {
                    L.warn("Can't delete {}", file.path)
                }
            }
        }

        /**
         * The prefix match also catches side files such as synclog.db-journal.
         */
        private fun isSyncLogFile(filename: String): Boolean {
            return filename.startsWith("synclog.db")
        }

        fun queryLogItems(): Cursor? {
            val db = database ?: return null
            // No selection is given, so all rows come back, oldest first.
            return db.query("SyncLogItems", columns, null, null, null, null, "timestamp ASC")
        }

        fun openDatabase() {
            if (database != null && database!!.isOpen) {
                return
            }

            val dbFile = File(Utils.getLogDir(), "synclog.db")
            if (!dbFile.exists()) {
                return
            }

            L.info("Opening {}", dbFile.path)
            // NO_LOCALIZED_COLLATORS skips the locale setup that would otherwise read or create
            // the android_metadata table.
            database = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            val version = database!!.version
            L.info("Curent synclog db version {}", version)
            // version is SQLite's user_version; below the threshold the connection is closed and
            // database goes back to null.
            if (version < 2005230) {
                closeDatabase()
            }
        }
    }

    data class SyncLogItem(val type: Int, val localPath: String?, val remoteAccountType: String?, val remoteAccountName: String?, val remoteAccountId: String?, val remotePath: String?, val fileSize: Long, val message: String?, val timestamp: Long)
}
