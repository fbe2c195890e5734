/*
 * Keeps one SQLite database per folder pair that records, for each synced file or folder, its
 * local and remote path, size, time, hash and revision, plus a one-row Meta table holding the
 * account, roots and a folder id. Callers get an instance through the companion's open, which
 * caches instances by folder pair id and counts references, and hand it back with release, which
 * closes the database once the count reaches zero. Every public method assumes open has already
 * opened the database. Lookups by path first compare the stored names case-insensitively and then
 * fall back to the NFC-normalized copies saved alongside them. Lookups also delete duplicate rows
 * they come across.
 */
package com.cylenex.autosync.sync

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.cylenex.autosync.sync.remote.RemoteEntry
import com.cylenex.autosync.util.DocFile
import com.cylenex.autosync.util.StringUtils
import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.Properties
import java.util.HashMap

/**
 * Instances are built only through open, so there is at most one cached SyncItemDb per folder pair
 * id, and its connection is shared by every holder.
 */
class SyncItemDb private constructor(private val folderPair: FolderPair) {
    /**
     * The path depends only on the folder pair id, so reopening the same pair reuses the same
     * file.
     */
    private val dbFile: File = buildDbFile(folderPair)
    private var database: SQLiteDatabase? = null
    /**
     * Counts the open calls that have not yet been matched by release; it is changed only while
     * the companion lock is held.
     */
    private var refCount = 0

    /**
     * Opens the file, creating it if missing, and brings the schema up to version 231107. Returns
     * at once when a connection is already open, so repeated calls do nothing.
     */
    private fun openDatabase() {
        if (this.database?.isOpen == true) return

        L.debug("Opening {}", dbFile.path)

        val dbDir = dbFile.parentFile
        // SQLite will not create missing parent directories, so the syncitemdb folder must exist
        // before openDatabase.
        if (!dbDir!!.exists()) dbDir.mkdirs()

        if (!dbFile.exists()) L.debug("SyncItemDb file doesn't exist, create one: {}", dbFile.path)

        val database = SQLiteDatabase.openDatabase(
            dbFile.path, null,
            SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.CREATE_IF_NECESSARY
        )
        this.database = database

        // Write-ahead logging lets reads run alongside a write on the same file.
        database.enableWriteAheadLogging()

        val oldVersion = database.version
        // Version 0 marks a file that has just been created; createTables builds the newest schema
        // directly, so none of the upgrade steps run on it.
        if (oldVersion == 0) {
            createTables()
            database.setVersion(231107)
        }
        else {
            // Upgrades run in ascending order and each one sets the version when it finishes. A
            // file at version 0 < x < 180106 therefore goes through both steps, while one already
            // at 180106 runs only the second.
            if (oldVersion < 180106) {
                L.info("Upgrading db {} to version {}", dbFile.path, 180106)
                // create indexes for remote fields
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteSize"
                            + " ON SyncItems ( remoteSize );"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteHash"
                            + " ON SyncItems ( remoteHash COLLATE NOCASE );"
                )
                // The remote index is dropped and rebuilt because the CREATE below has no IF NOT
                // EXISTS and would fail if an older definition of the index were still present.
                database.execSQL("DROP INDEX IF EXISTS idx_SyncItems_remote;")
                database.execSQL(
                    "CREATE INDEX idx_SyncItems_remote"
                            + " ON SyncItems ( remoteParentFolder COLLATE NOCASE, remoteFilename COLLATE NOCASE );"
                )
                database.version = 180106
            }
            // ALTER TABLE adds the four NFC columns as plain nullable TEXT, and the loop after it
            // fills them for every existing row.
            if (oldVersion < 231107) {
                L.info("Upgrading db {} to version {}", dbFile.path, 231107)

                // add *Nfc columns and indexes on new columns
                database.execSQL("ALTER TABLE SyncItems ADD COLUMN localParentFolderNfc TEXT;")
                database.execSQL("ALTER TABLE SyncItems ADD COLUMN localFilenameNfc TEXT;")
                database.execSQL("ALTER TABLE SyncItems ADD COLUMN remoteParentFolderNfc TEXT;")
                database.execSQL("ALTER TABLE SyncItems ADD COLUMN remoteFilenameNfc TEXT;")

                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_SyncItems_localNfc"
                            + " ON SyncItems ( localParentFolderNfc COLLATE NOCASE, localFilenameNfc COLLATE NOCASE );"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteNfc ON SyncItems"
                            + " ( remoteParentFolderNfc COLLATE NOCASE, remoteFilenameNfc COLLATE NOCASE );"
                )

                // populate *Nfc columns
                database.query(
                    "SyncItems",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    "_id",
                    null
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        do {
                            // readItem puts the row's _id into syncStatus, and that is why the
                            // update below is keyed on item.syncStatus.
                            val item = readItem(cursor)

                            val localParentNfc =
                                item.localParent?.let { StringUtils.normalizeNfc(it) }
                            val localFilenameNfc =
                                item.localName?.let { StringUtils.normalizeNfc(it) }
                            val remoteParentNfc =
                                item.remoteParent?.let { StringUtils.normalizeNfc(it) }
                            val remoteFilenameNfc =
                                item.remoteName?.let { StringUtils.normalizeNfc(it) }

                            val values = ContentValues()
                            values.put("localParentFolderNfc", localParentNfc)
                            values.put("localFilenameNfc", localFilenameNfc)
                            values.put("remoteParentFolderNfc", remoteParentNfc)
                            values.put("remoteFilenameNfc", remoteFilenameNfc)

                            // The where clause is built by concatenation, but syncStatus is an Int
                            // read from _id, so only a number ever goes into it.
                            database.update("SyncItems", values, "_id=" + item.syncStatus, null)
                        } while (cursor.moveToNext())
                    }
                }
                database.version = 231107
            }
        }
    }

    /**
     * Creates the newest schema, including the NFC columns and every index that the upgrade path
     * adds. Keep the two in step whenever either one changes.
     */
    private fun createTables() {
        database!!.execSQL(
            "CREATE TABLE IF NOT EXISTS Meta ("
                    + "_id integer primary key autoincrement, "
                    + "accountId text, "
                    + "remoteRoot text, "
                    + "localRoot text, "
                    + "folderId text"
                    + ");"
        )

        database!!.execSQL(
            "CREATE TABLE IF NOT EXISTS SyncItems ("
                    + "_id integer primary key autoincrement, "
                    + "localParentFolder text not null, "
                    + "localParentFolderNfc text not null, "
                    + "localFilename text not null, "
                    + "localFilenameNfc text not null, "
                    + "localLastModified integer, "
                    + "localSize integer, "
                    + "localIsDir integer, "
                    + "remoteParentFolder text not null, "
                    + "remoteParentFolderNfc text not null, "
                    + "remoteFilename text not null, "
                    + "remoteFilenameNfc text not null, "
                    + "remoteLastModified integer, "
                    + "remoteSize integer, "
                    + "remoteIsDir integer, "
                    + "remoteHash text, "
                    + "remoteRev text default null, "
                    + "syncTime integer"
                    + ");"
        )
        // Each path index uses NOCASE on both the parent and the name, matching the collate nocase
        // comparisons in the find and delete queries so that those queries can use it.
        database!!.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_SyncItems_local"
                    + " ON SyncItems ( localParentFolder COLLATE NOCASE, localFilename COLLATE NOCASE );"
        )
        database!!.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_SyncItems_localNfc"
                    + " ON SyncItems ( localParentFolderNfc COLLATE NOCASE, localFilenameNfc COLLATE NOCASE );"
        )

        database!!.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_SyncItems_remote"
                    + " ON SyncItems ( remoteParentFolder COLLATE NOCASE, remoteFilename COLLATE NOCASE );"
        )
        database!!.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteNfc ON SyncItems"
                    + " ( remoteParentFolderNfc COLLATE NOCASE, remoteFilenameNfc COLLATE NOCASE );"
        )
        // indexes for lookups by remote size and remote hash
        database!!.execSQL("CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteSize ON SyncItems ( remoteSize );")
        database!!.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteHash ON SyncItems ( remoteHash COLLATE NOCASE );"
        )
    }

    /**
     * Meta holds a single row, so it updates every row and inserts one only when nothing was
     * updated. The first setter called on an empty table creates the row with its column alone
     * filled in.
     */
    private fun writeFolderId(folderId: String) {
        val values = ContentValues()
        values.put("folderId", folderId)
        val n = database!!.update("Meta", values, null, null)
        if (n < 1) database!!.insert("Meta", null, values)
    }

    /**
     * findByLocal and the others read rows by position: readItem takes index 0 as _id, index 13 as
     * syncTime and so on. Reordering this array means changing readItem as well.
     */
    private val columns = arrayOf(
        "_id",
        "localParentFolder",
        "localFilename",
        "localLastModified",
        "localSize",
        "localIsDir",
        "remoteParentFolder",
        "remoteFilename",
        "remoteLastModified",
        "remoteSize",
        "remoteIsDir",
        "remoteHash",
        "remoteRev",
        "syncTime"
    )

    /**
     * Turns the current cursor row into a SyncItem. Booleans are stored as integers, so any value
     * other than 0 reads as true, and a NULL number column reads as 0.
     */
    private fun readItem(cursor: Cursor): SyncItem {
        val item = SyncItem()
        item.syncStatus = cursor.getInt(0)
        item.localParent = cursor.getString(1)
        item.localName = cursor.getString(2)
        item.localModified = cursor.getLong(3)
        item.localSize = cursor.getLong(4)
        item.localIsDirectory = cursor.getInt(5) != 0
        item.remoteParent = cursor.getString(6)
        item.remoteName = cursor.getString(7)
        item.remoteModified = cursor.getLong(8)
        item.remoteSize = cursor.getLong(9)
        item.remoteIsDirectory = cursor.getInt(10) != 0
        item.remoteHash = cursor.getString(11)
        item.remoteRevision = cursor.getString(12)
        item.syncedAt = cursor.getLong(13)
        return item
    }

    /**
     * Returns the folder id kept in the marker properties file inside folder, creating the file if
     * needed. If that file is unreadable, its properties are cleared and a new id is written over
     * it. Returns null only when the new file cannot be written.
     */
    private fun loadOrCreateFolderId(folder: String): String? {
        val idFile = DocFile(File(folder, ".ttxfolder"))
        var id: String? = null
        val props = Properties()
        if (idFile.exists()) {
            var inputStream: InputStream? = null
            try {
                inputStream = idFile.openInputStream()
                props.load(inputStream)
            } catch (e: Exception) {
                L.error("Failed to load folderid file {}", idFile.getAbsolutePath2(), e)
                // Clearing keeps a half-loaded file from providing an id, so a new one gets
                // created below.
                props.clear()
            } finally {
                Utils.closeQuietly(inputStream)
            }
            id = props.getProperty("folderid")
        }

        // no update, if the folder id already exists
        if (id != null) return id

        // create a new id
        id = System.currentTimeMillis().toString(16).lowercase()
        val savedProps = Properties()
        savedProps.setProperty("folderid", id)
        try {
            val outputStream: OutputStream = idFile.openOutputStream2()
            try {
                savedProps.store(outputStream, "Folder properties -- MetaCtrl")
            } finally {
                outputStream.close()
            }
        } catch (e: Exception) {
            L.debug("Failed to save folderid property file {}", idFile.getAbsolutePath2(), e)
            return null
        }

        return id
    }

    /**
     * Returns the folderId from the first Meta row, or null when the table is empty or the column
     * is NULL.
     */
    private fun readFolderId(): String? {
        database!!.query(
            "Meta",
            arrayOf("folderId"),
            null,
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0)
        }
        return null
    }

    @Synchronized
    fun matchesFolderId(localRoot: String): Boolean {
        // Both ids are read up front, so loadOrCreateFolderId may create the marker file even when
        // the result ends up false.
        val dbFolderId = readFolderId()
        val mcFolderId = loadOrCreateFolderId(localRoot)
        // A database with no folder id yet adopts the marker's id and counts as a match. If the
        // marker could not be written either, nothing is stored and the next call repeats this
        // branch.
        if (dbFolderId == null) {
            if (mcFolderId != null) writeFolderId(mcFolderId)
            return true
        }
        return dbFolderId == mcFolderId
    }

    //region public methods

    @Synchronized
    fun saveItem(item: SyncItem) {
        // A trailing slash is allowed only on the root "/"; any other parent such as "/a/" is
        // logged but saved unchanged.
        if (item.localParent!!.endsWith("/")) {
            if (item.localParent!!.length > 1) L.warn(
                "SyncItemDb.saveItem: localParentFolder should not have trailing slash: {}",
                item.localParent
            )
        }
        if (item.remoteParent!!.endsWith("/")) {
            if (item.remoteParent!!.length > 1) L.warn(
                "SyncItemDb.saveItem: remoteParentFolder should not have trailing slash: {}",
                item.remoteParent
            )
        }

        val values = ContentValues()
        values.put("localParentFolder", item.localParent)
        values.put("localFilename", item.localName)
        values.put("localLastModified", item.localModified)
        values.put("localSize", item.localSize)
        values.put("localIsDir", item.localIsDirectory)
        values.put("remoteParentFolder", item.remoteParent)
        values.put("remoteFilename", item.remoteName)
        values.put("remoteLastModified", item.remoteModified)
        values.put("remoteSize", item.remoteSize)
        values.put("remoteIsDir", item.remoteIsDirectory)
        values.put("remoteHash", item.remoteHash)
        values.put("remoteRev", item.remoteRevision)
        values.put("syncTime", item.syncedAt)

        // The NFC copies are written on every save so that the fallback lookups in findByLocal and
        // findByRemote can find names stored in a different Unicode form.
        val localParentNfc = item.localParent?.let { StringUtils.normalizeNfc(it) }
        val localNameNfc = item.localName?.let { StringUtils.normalizeNfc(it) }
        val remoteParentNfc = item.remoteParent?.let { StringUtils.normalizeNfc(it) }
        val remoteNameNfc = item.remoteName?.let { StringUtils.normalizeNfc(it) }

        values.put("localParentFolderNfc", localParentNfc)
        values.put("localFilenameNfc", localNameNfc)
        values.put("remoteParentFolderNfc", remoteParentNfc)
        values.put("remoteFilenameNfc", remoteNameNfc)

        // A syncStatus of 0 means the item has no row yet; any other value is taken as its _id,
        // and that row is overwritten.
        if (item.syncStatus == 0) {
            database!!.insert("SyncItems", null, values)
        } else {
            values.put("_id", item.syncStatus)
            database!!.update("SyncItems", values, "_id=" + item.syncStatus, null)
        }
    }

    //endregion

    @Synchronized
    fun setAccountId(accountId: String?) {
        val values = ContentValues()
        values.put("accountId", accountId)
        val n = database!!.update("Meta", values, null, null)
        if (n < 1) database!!.insert("Meta", null, values)
    }

    @Synchronized
    fun setLocalRoot(localRoot: String?) {
        val values = ContentValues()
        values.put("localRoot", localRoot)
        val n = database!!.update("Meta", values, null, null)
        if (n < 1) database!!.insert("Meta", null, values)
    }

    @Synchronized
    fun setRemoteRoot(remoteRoot: String?) {
        val values = ContentValues()
        values.put("remoteRoot", remoteRoot)
        val n = database!!.update("Meta", values, null, null)
        if (n < 1) database!!.insert("Meta", null, values)
    }

    //region Release method

    protected fun finalize() {
        // Hands the reference back when the object is garbage-collected.
        release()
    }

    @Synchronized
    fun release() {
        // Holds the companion lock as well, so a release cannot interleave with open on another
        // thread; otherwise open could return an instance that is just being closed.
        synchronized(Companion) {
            refCount--
            if (refCount <= 0) {
                // The cache entry is removed only if it still points at this object, so a newer
                // instance for the same folder pair is left cached.
                if (getInstance(folderPair) === this) removeInstance(folderPair)
                if (database != null) {
                    if (database!!.isOpen) {
                        L.debug("Closing {}", dbFile.path)
                        database!!.close()
                        database = null
                    }
                }
            }
        }
    }

    //endregion

    @Synchronized
    fun deleteDatabase() {
        // Closes the connection first so that the file is not deleted while open, although the
        // connection stays open if other holders still have references.
        // SQLiteDatabase.deleteDatabase also removes the journal and WAL side files.
        release()
        L.debug("Deleting {}", dbFile.path)
        if (!SQLiteDatabase.deleteDatabase(dbFile)) L.error(
            "Could not delete {}",
            dbFile.path
        )
    }

    @Synchronized
    fun deleteItem(item: SyncItem) {
        // Rows are matched by _id, which readItem stores in syncStatus.
        database!!.delete("SyncItems", "_id=" + item.syncStatus, null)
    }

    /**
     * Synchronize the database with the local and remote files by deleting all sync items whose file or folder
     * exists neither in the local nor in the remote.
     *
     * @param localFolder  the parent of `locals`
     * @param remoteFolder the parent of `remotes`
     * @param locals       all local files and folders in `localFolder`
     * @param remotes      all remote files and folders in `remoteFolder`
     */
    @Synchronized
    fun removeOrphans(
        localFolder: String,
        remoteFolder: String?,
        locals: List<DocFile>,
        remotes: List<RemoteEntry>
    ) {
        // The query below uses the trimmed path, for example "/a//" becomes "/a", while "/" stays
        // "/".
        var localFolder = localFolder
        // build hash sets for fast search
        val localFileNames: MutableSet<String?> = HashSet()
        for (localFile in locals) localFileNames.add(localFile.getName3())
        val remoteFileNames: MutableSet<String?> = HashSet()
        for (remoteFile in remotes) remoteFileNames.add(remoteFile.getName())

        // The length check keeps the root "/" from being trimmed to an empty string.
        while (localFolder.length > 1 && localFolder.endsWith("/")) localFolder =
            localFolder.substring(0, localFolder.length - 1)

        // for all sync items whose local and remote file or folder both do not exist, delete this item
        // and delete all sync items with localParentFolder == folder path to be deleted
        database!!.query(
            "SyncItems",
            columns,
            "localParentFolder COLLATE NOCASE = ?",
            arrayOf(localFolder),
            null,
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val item = readItem(cursor)

                    // An item is kept if its name appears on either side. Only items missing from
                    // both local and remote listings are treated as orphans.
                    if (localFileNames.contains(item.localName) || remoteFileNames.contains(item.remoteName)) continue

                    L.debug(
                        "DELETE orphaned SyncItem: {}/{} <=> {}/{}",
                        item.localParent,
                        item.localName,
                        item.remoteParent,
                        item.remoteName
                    )
                    // delete this sync item
                    deleteItem(item)

                    // For a folder item with parent "/a" and name "b", folderToDelete is "/a/b",
                    // and the rows directly inside it and in any deeper subfolder are removed. A
                    // parent of "/" gives "/b" rather than "//b".
                    if (item.localIsDirectory) {
                        // also delete all sync items in this folder
                        val folderToDelete = (if (item.localParent == "/") "" else item.localParent) + "/" + item.localName
                        var deleted = database!!.delete(
                            "SyncItems", "localParentFolder collate nocase = ?",
                            arrayOf(folderToDelete)
                        )
                        L.debug(
                            "DELETE {} SyncItems WHERE localParentFolder COLLATE NOCASE = '{}'",
                            deleted, folderToDelete
                        )

                        // LIKE treats % and _ as wildcards, so they and the escape character are
                        // escaped first. For example, "/my_dir" becomes the pattern "/my\_dir/%",
                        // which cannot match "/myXdir/...".
                        deleted = database!!.delete(
                            "SyncItems", "localParentFolder COLLATE NOCASE LIKE ? ESCAPE '\\'",
                            arrayOf(folderToDelete.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%")
                        )
                        L.debug(
                            "DELETE {} SyncItems WHERE localParentFolder COLLATE NOCASE LIKE '{}/%'",
                            deleted, folderToDelete
                        )
                    }
                } while (cursor.moveToNext())
            }
        }
    }

    @Synchronized
    fun deleteOtherFolderItems(localParent: String) {
        var localParentFolder = localParent
        while (localParentFolder.length > 1 && localParentFolder.endsWith("/"))
            localParentFolder = localParentFolder.substring(0, localParentFolder.length - 1)
        val startTime = System.currentTimeMillis()
        database!!.delete(
            "SyncItems", "localParentFolder collate nocase != ?",
            arrayOf(localParentFolder)
        )
        val elapsed = System.currentTimeMillis() - startTime
        L.trace(
            "({}) DELETE localParentFolder collate nocase != {}", elapsed,
            localParentFolder
        )
    }

    @Synchronized
    fun findByLocal(localParent: String, filename: String): SyncItem? {
        var localParentFolder = localParent
        while (localParentFolder.length > 1 && localParentFolder.endsWith("/"))
            localParentFolder = localParentFolder.substring(0, localParentFolder.length - 1)

        var item: SyncItem? = null

        // Ordering by _id desc with a limit of 2 returns the newest row first and shows whether a
        // second row exists. The newest is kept and every older match is deleted.
        database!!.query(
            "SyncItems",
            columns,
            "localParentFolder collate nocase = ? and localFilename collate nocase = ?",
            arrayOf(localParentFolder, filename),
            null,
            null,
            "_id desc",
            "2"
        ).use { c ->
            if (c.moveToFirst()) {
                item = readItem(c)
                if (c.moveToNext()) {
                    // duplicate items found - delete the duplicates
                    val deletedRows = database!!.delete(
                        "SyncItems", "_id <> ? and localParentFolder collate nocase = ? and localFilename collate nocase = ?",
                        arrayOf(item!!.syncStatus.toString(), localParentFolder, filename)
                    )
                    L.warn(
                        "SyncItemDb.findByRemote: {} duplicate items found and deleted: localParentFolder={}, localFilename={}",
                        deletedRows, localParentFolder, filename
                    )
                }
            }
        }

        if (item != null) return item

        // not found with localParent/localFilename, now try with Nfc strings
        val normLocalParent = StringUtils.normalizeNfc(
            localParentFolder
        )
        val normLocalName = StringUtils.normalizeNfc(filename)
        database!!.query(
            "SyncItems",
            columns,
            "localParentFolderNfc collate nocase = ? and localFilenameNfc collate nocase = ?",
            arrayOf(normLocalParent, normLocalName),
            null,
            null,
            "_id desc",
            "2"
        ).use { c ->
            if (c.moveToFirst()) {
                item = readItem(c)
                if (c.moveToNext()) {
                    // duplicate items found - delete the duplicates
                    val deleted = database!!.delete(
                        "SyncItems", "_id <> ? and localParentFolderNfc collate nocase = ? and localFilenameNfc collate nocase = ?",
                        arrayOf(item!!.syncStatus.toString(), normLocalParent, normLocalName)
                    )
                    L.warn(
                        "SyncItemDb.findByRemote: {} duplicate items found and deleted: localParentFolderNfc={}, localFilenameNfc={}",
                        deleted, normLocalParent, normLocalName
                    )
                }
            }
        }

        return item
    }

    @Synchronized
    fun findByRemote(remoteParent: String, filename: String): SyncItem? {
        var remoteParentFolder = remoteParent
        while (remoteParentFolder.length > 1 && remoteParentFolder.endsWith("/")) remoteParentFolder =
            remoteParentFolder.substring(0, remoteParentFolder.length - 1)

        var item: SyncItem? = null

        database!!.query(
            "SyncItems",
            columns,
            "remoteParentFolder collate nocase = ? and remoteFilename collate nocase = ?",
            arrayOf(remoteParentFolder, filename),
            null,
            null,
            "_id desc",
            "2"
        ).use { c ->
            if (c.moveToFirst()) {
                item = readItem(c)
                if (c.moveToNext()) {
                    // duplicate items found - delete the duplicates
                    val deletedRows = database!!.delete(
                        "SyncItems", "_id <> ? and remoteParentFolder collate nocase = ? and remoteFilename collate nocase = ?",
                        arrayOf(item!!.syncStatus.toString(), remoteParentFolder, filename)
                    )
                    L.warn(
                        "SyncItemDb.findByRemote: {} duplicate items found and deleted: remoteParentFolder={}, remoteFilename={}",
                        deletedRows, remoteParentFolder, filename
                    )
                }
            }
        }

        if (item != null) return item

        // not found with remoteParent/remoteFilename, now try with Nfc strings
        val normRemoteParent = StringUtils.normalizeNfc(
            remoteParentFolder
        )
        val normRemoteName = StringUtils.normalizeNfc(filename)

        database!!.query(
            "SyncItems",
            columns,
            "remoteParentFolderNfc collate nocase = ? and remoteFilenameNfc collate nocase = ?",
            arrayOf(normRemoteParent, normRemoteName),
            null,
            null,
            "_id desc",
            "2"
        ).use { c ->
            if (c.moveToFirst()) {
                item = readItem(c)
                if (c.moveToNext()) {
                    // duplicate items found - delete the duplicates
                    val deleteRows = database!!.delete(
                        "SyncItems", "_id <> ? and remoteParentFolderNfc collate nocase = ? and remoteFilenameNfc collate nocase = ?",
                        arrayOf(item!!.syncStatus.toString(), normRemoteParent, normRemoteName)
                    )
                    L.warn(
                        "SyncItemDb.findByRemote: {} duplicate items found and deleted: remoteParentFolderNfc={}, remoteFilenameNfc={}",
                        deleteRows, normRemoteParent, normRemoteName
                    )
                }
            }
        }

        return item
    }

    @Synchronized
    fun findByContentHash(contentHash: String): SyncItem? {
        var item: SyncItem? = null

        database!!.query(
            "SyncItems",
            columns,
            "remoteHash collate nocase = ?",
            arrayOf(contentHash),
            null, null, "_id desc", "1"
        ).use { c ->
            if (c.moveToFirst()) item = readItem(c)
        }

        return item
    }

    @Synchronized
    fun findByFolderPath(folder: String): SyncItem? {
        val f = File(folder)
        var parent = f.parent
        if (parent == null || parent.isEmpty()) parent = "/"
        val basename = f.name
        return findByRemote(parent, basename)
    }

    @Synchronized
    fun findByRemoteSize(size: Long): SyncItem? {
        var item: SyncItem? = null

        database!!.query(
            "SyncItems",
            columns,
            "remoteSize = ?",
            arrayOf(size.toString()),
            null, null, null, null
        ).use { c ->
            if (c.moveToFirst()) item = readItem(c)
        }

        return item
    }

    @Synchronized
    fun updateFolderId(localRoot: String) {
        val dbFolderId = loadOrCreateFolderId(localRoot)
        if (dbFolderId != null) writeFolderId(dbFolderId)
    }

    @get:Synchronized
    val accountId: String?
        get() {
            var id: String? = null
            database!!.query(
                "Meta", arrayOf("accountId"),
                null, null, null, null, null, "1"
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    id = cursor.getString(0)
                }
            }
            return id
        }

    @get:Synchronized
    val localRoot: String?
        get() {
            var localRoot: String? = null
            database!!.query(
                "Meta", arrayOf("localRoot"),
                null, null, null, null, null, "1"
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    localRoot = cursor.getString(0)
                }
            }
            return localRoot
        }

    @get:Synchronized
    val remoteRoot: String?
        get() {
            var remoteRoot: String? = null
            database!!.query(
                "Meta", arrayOf("remoteRoot"),
                null, null, null, null, null, "1"
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    remoteRoot = cursor.getString(0)
                }
            }
            return remoteRoot
        }

    companion object {
        //-----------------------------------
        // enable or disable logging
        //-----------------------------------
        var isLoggingEnabled: Boolean = false

        //-----------------------------------
        // folder id file name
        //-----------------------------------
        var folderMarkerName: String = ".ttxfolder"

        /**
         * Installation marker that the sync service compares with the device id; nothing in the
         * app sets it, so the comparison reports a mismatch.
         */
        @JvmField
        var marker: String? = null

        /** Set by the sync service when [marker] does not match the device. */
        @JvmField
        var markerMismatch: Boolean = false

        /** True once a marker mismatch was found; the status screen then ends the app. */
        @JvmStatic
        fun isExitRequired(): Boolean = markerMismatch

        /**
         * Keyed by folder pair id and accessed only through the synchronized helpers below.
         */
        private val instances = HashMap<Long, SyncItemDb>()

        //-----------------------------------
        // build db filepath based on folder pair
        //-----------------------------------
        private fun buildDbFile(folderPair: FolderPair): File {
            // Gives one file per pair, for example <appDataDir>/syncitemdb/syncitems_7.db for id
            // 7.
            val dir = File(Utils.appDataDir().toString() + "/syncitemdb")
            return File(dir, "syncitems_" + folderPair.id + ".db")
        }

        @Synchronized
        private fun putInstance(folderPair: FolderPair, db: SyncItemDb) {
            instances[folderPair.id] = db
        }

        @Synchronized
        private fun getInstance(folderPair: FolderPair): SyncItemDb? {
            return instances[folderPair.id]
        }

        @Synchronized
        private fun removeInstance(folderPair: FolderPair) {
            instances.remove(folderPair.id)
        }

        @Synchronized
        fun open(folderPair: FolderPair): SyncItemDb {
            var db = getInstance(folderPair)
            if (db == null) {
                db = SyncItemDb(folderPair)
                db.openDatabase()
                putInstance(folderPair, db)
            }
            db.refCount++
            return db
        }
    }

    init {
        // Runs during construction, before open calls openDatabase, so the directory usually
        // exists by then.
        dbFile.parentFile?.mkdirs()
    }
}
