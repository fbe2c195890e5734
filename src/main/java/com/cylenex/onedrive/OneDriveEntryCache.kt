/*
 * Keeps a per-account SQLite cache of OneDrive item metadata, with rows keyed by item ID and
 * linked by parent ID, plus one delta token and root ID per root path. openCache builds the
 * instance and calls open, which creates or rebuilds the schema. Every other method dereferences
 * db with !!, so they work only between open and close. storeItem and saveDeltaToken write what a
 * sync pass reports; findEntry and listChildren turn a path into an ID by starting at a stored
 * root and walking child names downward. Root paths and names are matched through their
 * default-locale lower-case forms.
 */
package com.cylenex.onedrive

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L
import com.cylenex.onedrive.model.Item
import java.io.File
import java.util.Date
import java.util.Locale

class OneDriveEntryCache private constructor(private val cacheFile: File) {

    /**
     * Null until open assigns it and again after close; any db!! call in those states throws.
     */
    private var db: SQLiteDatabase? = null

    // ── Internal helpers ───────────────────────────────────────────────────

    private fun readEntry(parentPath: String, cursor: Cursor): OneDriveEntry {
        // Indices follow the order of COLUMNS used by the queries: id, name, type, serverModified,
        // clientModified, size, contentHash.
        val itemId       = cursor.getString(0)
        // RemoteEntries declares name not null, which this !! depends on.
        val name         = cursor.getString(1)!!
        val type         = cursor.getInt(2)
        val serverMod    = cursor.getLong(3)
        val clientMod    = cursor.getLong(4)
        val size         = cursor.getLong(5)
        val contentHash  = cursor.getString(6)
        return OneDriveEntry.Builder()
            .setId(itemId)
            .setName(name)
            .setParentPath(parentPath)
            .setType(when (type) {
                // Reverses the codes written by upsertEntry; -1, or any other stored value,
                // becomes "unknown".
                0    -> "file"
                1    -> "folder"
                else -> "unknown"
            })
            .setSize(size)
            .setLastModified(serverMod)
            .setClientModified(clientMod)
            .setETag(contentHash)
            .setHash(null)
            .build()
    }

    /**
     * Tries the prefixes "/", "/a", "/a/b", … in turn; the first whose lower-case form has a
     * DeltaTokens row gives a starting rootId, and each remaining part is looked up by parentId
     * and nameLower. Example: for "/Docs/x.pdf" with a root stored as "/docs", "/" misses, "/Docs"
     * hits at i=1, and "x.pdf" is then looked up under that root's ID. The result is null if no
     * prefix is a root or any name is missing.
     */
    private fun resolveItemId(path: String): String? {
        // Keeps only the non-empty parts, so "/a//b/" gives [a, b] and "/" gives an empty list,
        // which resolves only if "/" itself is a stored root.
        val parts = path.split("/")
            .let { p -> val l = p.indexOfLast { it.isNotEmpty() }; if (l < 0) emptyList() else p.take(l + 1) }
            .filter { it.isNotEmpty() }

        // Find the shortest ancestor path, starting at "/", that has a stored root ID,
        // then walk the remaining path parts down by name.
        run {
            var prefix = "/"
            for (i in 0..parts.size) {
                db!!.query("DeltaTokens", arrayOf("rootId"), "rootPathLower = ?",
                    arrayOf(prefix.lowercase(Locale.getDefault())), null, null, null, null).use { c ->
                    if (c.moveToFirst()) {
                        // A null rootId ends the resolution with null instead of walking further.
                        var curId: String? = c.getString(0) ?: return null
                        for (j in i until parts.size) {
                            val name = parts[j]
                            val id = curId
                            db!!.query("RemoteEntries", arrayOf("id", "remoteId"), "parentId = ? and nameLower = ?",
                                arrayOf(id, name.lowercase(Locale.getDefault())), null, null, null, null).use { rc ->
                                if (rc.moveToFirst()) {
                                    // The next lookup continues through remoteId when the row has
                                    // one, otherwise through its own id.
                                    curId = rc.getString(1) ?: rc.getString(0)
                                } else {
                                    return null
                                }
                            }
                        }
                        return curId
                    }
                }
                // Keeps exactly one slash between parts; the starting "/" already ends in one, so
                // "/" plus "Docs" becomes "/Docs".
                if (!prefix.endsWith("/")) prefix += "/"
                if (i < parts.size) prefix += parts[i]
            }
        }
        return null
    }

    private fun open() {
        L.debug("Opening {}", cacheFile.path)
        if (!cacheFile.exists())
            L.debug("Remote entry cache {} doesn't exist, create one", cacheFile.path)
        // CREATE_IF_NECESSARY creates the file when it is missing, so a new account starts with
        // version 0.
        val db = android.database.sqlite.SQLiteDatabase.openDatabase(
            cacheFile.path, null,
            SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
        )
        db.enableWriteAheadLogging()
        val version = db.version
        this.db = db

        // Version 0 means a new, empty file. Any lower version is rebuilt from scratch, so all
        // cached entries and delta tokens are lost and must be fetched again. A version above
        // CURRENT_DB_VERSION is left untouched.
        if (version == 0) {
            createTables()
            db.version = CURRENT_DB_VERSION
        } else if (version < CURRENT_DB_VERSION) {
            L.info("Upgrading db {} to version {}", cacheFile.path, CURRENT_DB_VERSION)
            // Everything is dropped before createTables runs, because it creates its indexes
            // without "if not exists" and would fail on leftovers.
            db.execSQL("drop index if exists IndexRootPathLower")
            db.execSQL("drop index if exists IndexRemoteEntriesRootPathLower")
            db.execSQL("drop index if exists IndexRemoteEntriesId")
            db.execSQL("drop index if exists IndexRemoteEntriesRemoteId")
            db.execSQL("drop index if exists IndexRemoteEntriesParentIdType")
            db.execSQL("drop index if exists IndexRemoteEntriesParentIdNameLower")
            db.execSQL("drop table if exists Meta")
            db.execSQL("drop table if exists DeltaTokens;")
            db.execSQL("drop table if exists RemoteEntries;")
            createTables()
            db.version = CURRENT_DB_VERSION
        }
    }

    /**
     * Needs this.db to be set already; open assigns it before calling. Runs only on a new file or
     * after the drops in open.
     */
    private fun createTables() {
        val db = this.db!!
        db.execSQL("create table if not exists Meta (" +
            "_id integer primary key autoincrement, " +
            "accountId text" +
            ");")
        db.execSQL("create table if not exists DeltaTokens (" +
            "_id integer primary key autoincrement, " +
            "createdAt integer not null, " +
            "updatedAt integer not null, " +
            "rootPathLower text, " +
            "rootId text not null, " +
            "deltaToken text not null" +
            ");")
        // This unique index allows at most one token row per root path, which the
        // update-then-insert in saveDeltaToken and the single-row reads depend on.
        db.execSQL("create unique index IndexRootPathLower on DeltaTokens(rootPathLower);")
        db.execSQL("create table if not exists RemoteEntries (" +
            "_id integer primary key autoincrement, " +
            "updatedAt integer not null, " +
            "rootPath text not null, " +
            "rootPathLower text not null, " +
            "id text not null, " +
            "parentId text, " +
            "remoteId text default null, " +
            "name text not null, " +
            "nameLower text not null, " +
            "type integer, " +          // 0 file, 1 folder, -1 unknown
            "serverModified integer default 0, " +
            "clientModified integer default 0, " +
            "size integer default 0, " +
            "contentHash text default null" +
            ");")
        db.execSQL("create index IndexRemoteEntriesRootPathLower on RemoteEntries(rootPathLower);")
        // A unique id means the update in upsertEntry changes at most one row; when it changes
        // none, the row is inserted.
        db.execSQL("create unique index IndexRemoteEntriesId on RemoteEntries(id);")
        db.execSQL("create index IndexRemoteEntriesRemoteId on RemoteEntries(remoteId);")
        db.execSQL("create index IndexRemoteEntriesParentIdType on RemoteEntries(parentId, type);")
        db.execSQL("create index IndexRemoteEntriesParentIdNameLower on RemoteEntries(parentId, nameLower);")
    }

    /**
     * Type is 1 for folders, 0 for files and -1 otherwise. A missing timestamp is stored as 0.
     * contentHash holds the quickXor hash when useQuickXor is set and the SHA-1 hash otherwise,
     * and either may be null.
     */
    private fun upsertEntry(rootPath: String, item: Item, useQuickXor: Boolean) {
        val quickXorHash = item.file?.hashes?.quickXorHash
        val sha1Hash     = item.file?.hashes?.sha1Hash
        val cv = ContentValues().apply {
            put("updatedAt", System.currentTimeMillis())
            put("rootPath", rootPath)
            put("rootPathLower", rootPath.lowercase(Locale.getDefault()))
            put("id", item.id)
            put("parentId", item.parentReference?.id)
            put("remoteId", item.remoteItem?.id)
            put("name", item.name)
            put("nameLower", item.name?.lowercase(Locale.getDefault()))
            put("type", when {
                item.folder != null -> 1
                item.file != null   -> 0
                else                -> -1
            })
            put("serverModified", item.lastModified?.time ?: 0L)
            put("clientModified", item.fileSystemInfo?.lastModifiedDateTime?.time ?: 0L)
            put("size", item.size)
            put("contentHash", if (useQuickXor) quickXorHash else sha1Hash)
        }
        val t0   = System.currentTimeMillis()
        val rows = db!!.update("RemoteEntries", cv, "id = ?", arrayOf(item.id))
        // The unique id index keeps rows at 0 or 1. A 0 means no row had this id yet.
        if (rows == 1) {
            L.debug("({} ms) UPDATE {}", System.currentTimeMillis() - t0, item.name)
        } else {
            db!!.insert("RemoteEntries", null, cv)
            L.debug("({} ms) INSERT {}", System.currentTimeMillis() - t0, item.name)
        }
    }

    // ── Public API ─────────────────────────────────────────────────────────

    fun close() {
        // Does nothing when no database is open. Since open is private, further use needs a new
        // instance from openCache.
        db?.let {
            if (it.isOpen) it.close()
            db = null
        }
    }

    /**
     * Removes only the row with this id; rows whose parentId is this id are left in place.
     */
    fun deleteEntry(itemId: String) {
        val rows = db!!.delete("RemoteEntries", "id = ?", arrayOf(itemId))
        L.debug("DELETE {} entries with id = {}", rows, itemId)
    }

    /**
     * Clears both the cached entries and the token for the root, with the path matched through its
     * lower-case form.
     */
    fun deleteRoot(rootPath: String) {
        val pathLower = rootPath.lowercase(Locale.getDefault())
        val rows1 = db!!.delete("RemoteEntries", "rootPathLower = ?", arrayOf(pathLower))
        L.debug("DELETE {} RemoteEntries for root={}", rows1, rootPath)
        val rows2 = db!!.delete("DeltaTokens", "rootPathLower = ?", arrayOf(pathLower))
        L.debug("DELETE {} DeltaTokens for root={}", rows2, rootPath)
    }

    /**
     * Returns the delta token saved for [rootPath], or null if none exists.
     * Returns null (and clears the cache) if [rootId] doesn't match the saved root ID.
     * Returns null (and clears the cache) if the stored token is not a URL (old format).
     */
    fun getDeltaToken(rootPath: String, rootId: String): String? {
        // The query is limited to one row, and the unique index allows no more in any case.
        val pathLower = rootPath.lowercase(Locale.getDefault())
        db!!.query("DeltaTokens", arrayOf("deltaToken", "rootId"),
            "rootPathLower = ?", arrayOf(pathLower), null, null, "1").use { c ->
            if (!c.moveToFirst()) return null
            if (rootId != c.getString(1)) {
                L.debug("Root ID mismatch, reset delta token and cache entries for root {}", rootPath)
                saveDeltaToken(rootPath, null, null)
                return null
            }
            val deltaToken = c.getString(0)
            return if (deltaToken == null || deltaToken.startsWith("http")) deltaToken else {
                // A token that is not a URL is in the old format and must be re-initialized.
                L.debug("Old deltaToken format, reset delta token and cache entries for root {}", rootPath)
                saveDeltaToken(rootPath, null, null)
                null
            }
        }
    }

    /**
     * Finds a single entry by its full file path (e.g. "/Documents/Reports/annual.pdf").
     * Returns null if not found in the cache.
     */
    fun findEntry(path: String): OneDriveEntry? {
        // The resolved ID may be a remoteId, so the row is matched on either column. For a bare
        // root path, the ID is the stored rootId, which may have no row here, and the result is
        // then null.
        val itemId = resolveItemId(path) ?: return null
        val selection = "id = ? or remoteId = ?"
        db!!.query("RemoteEntries", COLUMNS, selection, arrayOf(itemId, itemId), null, null, null, null).use { c ->
            if (!c.moveToFirst()) return null
            // For "/Docs/x.pdf" this gives "/Docs"; "/" has no parent and falls back to "/".
            val parentPath = File(path).parent ?: "/"
            val entry = readEntry(parentPath, c)
            if (L.isTraceEnabled()) {
                // Zero timestamps are logged as null rather than as the epoch.
                val mtime = if (entry.getModifiedTime() > 0L) Date(entry.getModifiedTime()) else null
                val ctime = if (entry.getClientModifiedTime() > 0L) Date(entry.getClientModifiedTime()) else null
                L.trace("==> {} id: {} size: {} hash: {} lastmod: {} clientlastmod: {} folder: {}",
                    entry.getName(), entry.getId(), entry.getSize(), entry.downloadLink, mtime, ctime, entry.isFolder())
            }
            return entry
        }
    }

    /**
     * Returns child entries of the folder at [folderPath].
     * Returns null if the folder's ID cannot be resolved from the cache (not yet indexed).
     */
    fun listChildren(folderPath: String, foldersOnly: Boolean): List<OneDriveEntry>? {
        // Children are the rows whose parentId equals the resolved folder ID. Each child gets
        // folderPath as its parent path.
        val folderId = resolveItemId(folderPath) ?: return null
        val entries = mutableListOf<OneDriveEntry>()

        // When foldersOnly is set, the SQL keeps only type 1 rows, and the isFolder check below
        // filters again.
        val c = if (foldersOnly) {
            db!!.query("RemoteEntries", COLUMNS, "parentId = ? and type = ?",
                arrayOf(folderId, 1.toString()), null, null, null, null)
        } else {
            db!!.query("RemoteEntries", COLUMNS, "parentId = ?",
                arrayOf(folderId), null, null, null, null)
        }
        c.use {
            if (it.moveToFirst()) {
                do {
                    val entry = readEntry(folderPath, it)
                    // Skip non-folders when only folders were asked for.
                    if (!foldersOnly || entry.isFolder()) {
                        if (L.isTraceEnabled()) {
                            val mtime = if (entry.getModifiedTime() > 0L) Date(entry.getModifiedTime()) else null
                            val ctime = if (entry.getClientModifiedTime() > 0L) Date(entry.getClientModifiedTime()) else null
                            L.trace("==> {} id: {} size: {} hash: {} lastmod: {} clientlastmod: {} folder: {}",
                                entry.getName(), entry.getId(), entry.getSize(), entry.downloadLink, mtime, ctime, entry.isFolder())
                        }
                        entries.add(entry)
                    }
                } while (it.moveToNext())
            }
        }
        // An empty list means the folder resolved but has no cached children, unlike null, which
        // means it could not be resolved.
        return entries
    }

    /**
     * Deletes entries and tokens for every root path not listed. Example: roots ["/A", "/b"] give
     * the placeholders "(?,?)" with the arguments ["/a", "/b"].
     */
    fun pruneRoots(roots: List<String>) {
        val pathsLowerArray = roots.map { it.lowercase(Locale.getDefault()) }.toTypedArray()
        val placeholders    = StringBuilder(pathsLowerArray.size * 2 + 1).run {
            append("(")
            for (i in pathsLowerArray.indices) append(if (i == 0) "?" else ",?")
            append(")")
            toString()
        }
        val rows1 = db!!.delete("RemoteEntries", "rootPathLower not in $placeholders", pathsLowerArray)
        L.debug("DELETE {} unneeded RemoteEntries", rows1)
        val rows2 = db!!.delete("DeltaTokens", "rootPathLower not in $placeholders", pathsLowerArray)
        L.debug("DELETE {} unneeded DeltaTokens", rows2)
    }

    /**
     * Meta is kept as a single row: all existing rows are updated, and a row is inserted only when
     * none existed.
     */
    fun setAccountId(accountId: String?) {
        val cv = ContentValues().apply { put("accountId", accountId) }
        if (db!!.update("Meta", cv, null, null) < 1)
            db!!.insert("Meta", null, cv)
    }

    /**
     * Saves (or updates) the delta token for [rootPath].
     * Also stores [rootId] so future calls can detect when the root ID changed.
     * Pass null for [rootId] or [deltaToken] to clear the stored token and the cached entries of the root.
     */
    fun saveDeltaToken(rootPath: String, rootId: String?, deltaToken: String?) {
        val pathLower = rootPath.lowercase(Locale.getDefault())
        // Clearing also deletes the root's cached entries, so the next full listing starts from an
        // empty cache.
        if (rootId == null || deltaToken == null) {
            val rows1 = db!!.delete("DeltaTokens", "rootPathLower = ?", arrayOf(pathLower))
            L.debug("DELETE {} delta token for root path {}", rows1, pathLower)
            val rows2 = db!!.delete("RemoteEntries", "rootPathLower = ?", arrayOf(pathLower))
            L.debug("DELETE {} RemoteEntries with root path {}", rows2, pathLower)
            return
        }
        val now = System.currentTimeMillis()
        val cv = ContentValues().apply {
            put("updatedAt", now)
            put("rootPathLower", pathLower)
            put("rootId", rootId)
            put("deltaToken", deltaToken)
        }
        // createdAt is set only on insert, so it keeps the time the token was first saved, while
        // updatedAt changes on every save.
        val rows = db!!.update("DeltaTokens", cv, "rootPathLower = ?", arrayOf(pathLower))
        if (rows > 0) {
            L.debug("UPDATE delta token {} for root path {}", deltaToken, pathLower)
        } else {
            cv.put("createdAt", now)
            db!!.insert("DeltaTokens", null, cv)
            L.debug("INSERT delta token {} for root path {}", deltaToken, pathLower)
        }
    }

    fun storeItem(rootPath: String, item: Item, useQuickXor: Boolean) {
        // An item with a deleted marker removes its row by id, and item.id must be non-null for
        // that. Any other item is upserted under rootPath.
        if (item.deleted != null) deleteEntry(item.id!!) else upsertEntry(rootPath, item, useQuickXor)
    }

    companion object {
        /**
         * open compares this with the stored version, and any lower value triggers a full rebuild.
         */
        private const val CURRENT_DB_VERSION = 2307282
        private val COLUMNS = arrayOf("id", "name", "type", "serverModified",
                                      "clientModified", "size", "contentHash")

        /**
         * Removes the database file and every file in its directory whose name starts with the
         * same name, including the -wal and -shm companions that write-ahead logging creates.
         * Nothing happens if the directory cannot be listed.
         */
        fun deleteCacheFiles(accountId: String) {
            val cacheFile = cacheFileFor(accountId)
            val dir   = cacheFile.parentFile
            val name1 = cacheFile.name
            val files: Array<String>? = dir?.list { _, name ->
                name.startsWith(name1)
            }
            files?.forEach { name ->
                val file = File(dir, name)
                if (file.delete()) L.debug("Delete {}", file.path)
                else L.warn("Can't delete {}", file.path)
            }
        }

        /**
         * The only way to get an instance; open has run before it is returned.
         */
        fun openCache(accountId: String): OneDriveEntryCache {
            val c = OneDriveEntryCache(cacheFileFor(accountId))
            c.open()
            return c
        }

        private fun cacheFileFor(accountId: String): File {
            // Every character other than an ASCII letter or digit becomes "_", so "a.b@c" maps to
            // "remoteentrycache-a_b_c.db".
            val safePart = Regex("[^a-zA-Z0-9]").replace(accountId, "_")
            return File(Utils.getDatabaseDir(), "remoteentrycache-$safePart.db")
        }
    }
}
