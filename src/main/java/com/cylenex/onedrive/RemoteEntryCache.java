/*
 * Keeps a per-account SQLite cache of remote drive items and of the delta token saved for each
 * sync root, so paths can be resolved and folders listed without a network call.
 * Companion.openCache builds the file name from the account id and opens the database through
 * initialize. Callers then feed sync results in through putItem and saveDeltaToken, read them back
 * through getEntryByPath and listFolder, and release the handle with close. Paths are resolved by
 * finding a stored root whose lowercased path is a prefix of the path, then walking child rows by
 * lowercased name. Instance methods other than close use the database field with no null check, so
 * they need initialize first and must not run after close.
 */
package com.cylenex.onedrive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylenex.autosync.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import app.auth.ui.ArrayIterators;
import app.auth.ui.DefaultArgs;
import app.auth.ui.FileFacet;
import app.auth.ui.FileSystemInfo;
import app.auth.ui.Hashes;
import app.auth.ui.ItemReference;
import app.auth.ui.Logger;
import app.auth.ui.RemoteItem;

public final class RemoteEntryCache {

    public static final Companion Companion;

    /**
     * Column order matters: toEntry reads these by index 0 to 6, so reordering them changes which
     * value lands in which field.
     */
    private static final String[] columns;

    private final File cacheFile;
    /**
     * Set by openDatabase and reset to null by close.
     */
    private SQLiteDatabase database;

    public RemoteEntryCache(File cacheFile_, DefaultArgs defaultArgs) {
        this(cacheFile_);
    }

    /**
     * Only stores the file; no database is opened until initialize runs.
     */
    private RemoteEntryCache(File cacheFile_) {
        this.cacheFile = cacheFile_;
    }

    /**
     * Must run before any query method, because the database field stays null until openDatabase
     * assigns it.
     */
    public static final void initialize(RemoteEntryCache self_) {
        self_.openDatabase();
    }

    /**
     * Only called on a fresh database or after the upgrade path has dropped every index, because
     * the create index statements have no if-not-exists clause and would fail on an index that
     * already exists. The unique indexes give at most one DeltaTokens row per lowercased root path
     * and one RemoteEntries row per id, which the update-then-insert logic elsewhere relies on.
     */
    private final void createTables() {
        SQLiteDatabase db = this.database;
        db.execSQL("create table if not exists Meta (_id integer primary key autoincrement, accountId text);");
        db.execSQL("create table if not exists DeltaTokens (_id integer primary key autoincrement, createdAt integer not null, updatedAt integer not null, rootPathLower text, rootId text not null, deltaToken text not null);");
        db.execSQL("create unique index IndexRootPathLower on DeltaTokens(rootPathLower);");
        db.execSQL("create table if not exists RemoteEntries (_id integer primary key autoincrement, updatedAt integer not null, rootPath text not null, rootPathLower text not null, id text not null, parentId text, remoteId text default null, name text not null, nameLower text not null, type integer, serverModified integer default 0, clientModified integer default 0, size integer default 0, contentHash text default null);");
        db.execSQL("create index IndexRemoteEntriesRootPathLower on RemoteEntries(rootPathLower);");
        db.execSQL("create unique index IndexRemoteEntriesId on RemoteEntries(id);");
        db.execSQL("create index IndexRemoteEntriesRemoteId on RemoteEntries(remoteId);");
        db.execSQL("create index IndexRemoteEntriesParentIdType on RemoteEntries(parentId, type);");
        db.execSQL("create index IndexRemoteEntriesParentIdNameLower on RemoteEntries(parentId, nameLower);");
    }

    /**
     * Expects a cursor positioned on a row selected with the columns array. The stored type is
     * mapped as 0 to file, 1 to folder and anything else, such as the -1 written by upsertEntry,
     * to unknown. The parent path is not stored and comes from the caller.
     */
    private final RemoteEntry toEntry(String folderPath, Cursor rs) {
        String id_ = rs.getString(0);
        String name_ = rs.getString(1);
        int typeInt = rs.getInt(2);
        long serverModified_ = rs.getLong(3);
        long clientModified_ = rs.getLong(4);
        long size_ = rs.getLong(5);
        String contentHash_ = rs.getString(6);
        return new RemoteEntry.Builder().setId(id_).setName(name_).setParentPath(folderPath).setType(typeInt != 0 ? typeInt != 1 ? "unknown" : "folder" : "file").setSize(size_).setServerModified(serverModified_).setClientModified(clientModified_).setContentHash(contentHash_).setTag(null).build();
    }

    /**
     * Returns the item id for a path, or null when no stored root covers it or any component below
     * the root is missing. Example: "/Docs/Work/" splits into "", "Docs", "Work", "", which is
     * trimmed and filtered to the folders Docs and Work.
     */
    private final String resolveItemId(String path_) {
        ArrayList folders = new ArrayList<>();
        List<String> parts = new Regex("/").split(path_, 0);
        List trimmedParts;
        // drop trailing empty parts
        trim: {
            // Removes only trailing empty parts, taking everything up to and including the last
            // non-empty one; a path of only slashes yields an empty list.
            if (!parts.isEmpty()) {
                ListIterator<String> iterator = parts.listIterator(parts.size());
                while (iterator.hasPrevious()) {
                    if (iterator.previous().length() != 0) {
                        trimmedParts = CollectionsKt.take((Iterable) parts, iterator.nextIndex() + 1);
                        break trim;
                    }
                }
            }
            trimmedParts = CollectionsKt.emptyList();
        }
        String[] buf = (String[]) ((Collection) trimmedParts).toArray(new String[0]);
        int length = buf.length;
        for (int i = 0; i < length; i++) {
            String f = buf[i];
            // Skips the empty part from a leading slash and any from doubled slashes.
            if (f.length() != 0) {
                folders.add(f);
            }
        }

        // find the deepest-first matching sync root, walking down from "/"
        String rootPath = "/";
        // After the root search, depth is the index of the first folder below the matched root.
        int depth = 0;
        String itemId;
        // Tries "/", then "/Docs", then "/Docs/Work", querying each lowercased, and stops at the
        // first hit, so the shallowest stored root that prefixes the path wins.
        while (true) {
            // True only after every prefix up to the full path has been tried without a match.
            if (depth > folders.size()) {
                itemId = null;
                break;
            }
            SQLiteDatabase db = this.database;
            String[] args = new String[]{rootPath.toLowerCase(Locale.getDefault())};
            Cursor rs = db.query("DeltaTokens", new String[]{"rootId"}, "rootPathLower = ?", args, null, null, null, null);
            found: {
                try {
                    if (!rs.moveToFirst()) {
                        break found;
                    }
                    itemId = rs.getString(0);
                } finally {
                    rs.close();
                }
                break;
            }
            // Keeps the root "/" from becoming "//" before the next folder is appended.
            if (!StringsKt.endsWith(rootPath, "/", false)) {
                rootPath = rootPath + "/";
            }
            if (depth < folders.size()) {
                rootPath = rootPath + folders.get(depth);
            }
            depth++;
        }

        if (itemId == null) {
            return null;
        }
        // resolve the remaining path components below the root
        for (; depth < folders.size(); depth++) {
            String folder = (String) folders.get(depth);
            SQLiteDatabase db = this.database;
            String[] args = new String[]{itemId, folder.toLowerCase(Locale.getDefault())};
            Cursor rs = db.query("RemoteEntries", new String[]{"id", "remoteId"}, "parentId = ? and nameLower = ?", args, null, null, null, null);
            try {
                if (!rs.moveToFirst()) {
                    // One missing component makes the whole path unresolved.
                    return null;
                }
                // A non-null remoteId is preferred over id, so the next lookup searches the
                // children of the referenced item.
                itemId = rs.getString(1);
                if (itemId == null) {
                    itemId = rs.getString(0);
                }
            } finally {
                rs.close();
            }
        }
        return itemId;
    }

    private final void openDatabase() {
        Logger.debug("Opening {}", this.cacheFile.getPath());
        // Only logs; the open below still runs.
        if (!this.cacheFile.exists()) {
            Logger.debug("Remote entry cache {} doesn't exist, create one", this.cacheFile.getPath());
        }

        SQLiteDatabase it = SQLiteDatabase.openDatabase(this.cacheFile.getPath(), (SQLiteDatabase.CursorFactory) null, 268435472);
        this.database = it;
        it.enableWriteAheadLogging();

        int version = it.getVersion();
        // Version 0 means the schema was never created. Any lower version discards all cached data
        // and rebuilds the schema instead of migrating it. A higher version is left as it is.
        if (version == 0) {
            this.createTables();
            it.setVersion(2307282);
        } else if (version < 2307282) {
            Logger.info("Upgrading db {} to version {}", this.cacheFile.getPath(), 2307282);
            it.execSQL("drop index if exists IndexRootPathLower");
            it.execSQL("drop index if exists IndexRemoteEntriesRootPathLower");
            it.execSQL("drop index if exists IndexRemoteEntriesId");
            it.execSQL("drop index if exists IndexRemoteEntriesRemoteId");
            it.execSQL("drop index if exists IndexRemoteEntriesParentIdType");
            it.execSQL("drop index if exists IndexRemoteEntriesParentIdNameLower");
            it.execSQL("drop table if exists Meta");
            it.execSQL("drop table if exists DeltaTokens;");
            it.execSQL("drop table if exists RemoteEntries;");
            this.createTables();
            it.setVersion(2307282);
        }

    }

    /**
     * Builds a full row from the item and writes it keyed by id. Timestamps default to 0 when
     * absent, and the trace logs treat 0 as no date.
     */
    private final void upsertEntry(String rootPath_, RemoteItem item, boolean usePrimaryHash_) {
        FileFacet file_ = item.getFile();
        Hashes hashes_;
        String primaryHash_;
        if (file_ != null && (hashes_ = file_.getHashes()) != null) {
            primaryHash_ = hashes_.getPrimaryHash();
        } else {
            primaryHash_ = null;
        }

        FileFacet file2_ = item.getFile();
        Hashes hashes2_;
        String secondaryHash_;
        if (file2_ != null && (hashes2_ = file2_.getHashes()) != null) {
            secondaryHash_ = hashes2_.getSecondaryHash();
        } else {
            secondaryHash_ = null;
        }

        ContentValues values = new ContentValues();
        values.put("updatedAt", System.currentTimeMillis());
        values.put("rootPath", rootPath_);
        values.put("rootPathLower", rootPath_.toLowerCase(Locale.getDefault()));
        values.put("id", item.getId());
        ItemReference parentRef = item.getParentReference();
        values.put("parentId", parentRef != null ? parentRef.getId() : null);
        RemoteItem remoteItem = item.getRemoteItem();
        values.put("remoteId", remoteItem != null ? remoteItem.getId() : null);
        values.put("name", item.getName());
        String name_ = item.getName();
        String nameLower_;
        if (name_ != null) {
            nameLower_ = name_.toLowerCase(Locale.getDefault());
        } else {
            nameLower_ = null;
        }

        values.put("nameLower", nameLower_);
        int type_;
        // A folder facet wins over a file facet; an item with neither is stored as -1 and read
        // back as unknown.
        if (item.getFolder() != null) {
            type_ = 1;
        } else if (item.getFile() != null) {
            type_ = 0;
        } else {
            type_ = -1;
        }

        values.put("type", type_);
        Date serverModified_ = item.getLastModifiedDateTime();
        values.put("serverModified", serverModified_ != null ? serverModified_.getTime() : 0L);
        long clientModified_ = 0L;
        FileSystemInfo fileSystemInfo = item.getFileSystemInfo();
        if (fileSystemInfo != null) {
            Date lastModified_ = fileSystemInfo.getLastModified();
            if (lastModified_ != null) {
                clientModified_ = lastModified_.getTime();
            }
        }

        values.put("clientModified", clientModified_);
        values.put("size", item.getSize());
        // Only one of the two hashes is stored, chosen by the caller's flag.
        values.put("contentHash", usePrimaryHash_ ? primaryHash_ : secondaryHash_);
        long startTime_ = System.currentTimeMillis();
        SQLiteDatabase db = this.database;
        // With the unique index on id the update touches zero or one row, so any other count falls
        // through to an insert of a new row.
        if (db.update("RemoteEntries", values, "id = ?", new String[] {
          item.getId()
        }) == 1) {
            Logger.debug("({} ms) UPDATE {}", System.currentTimeMillis() - startTime_, item.getName());
        } else {
            db = this.database;
            db.insert("RemoteEntries", null, values);
            Logger.debug("({} ms) INSERT {}", System.currentTimeMillis() - startTime_, item.getName());
        }

    }

    /**
     * A second call does nothing because the field is already null.
     */
    public final void close() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            if (db.isOpen()) {
                db.close();
            }

            this.database = null;
        }

    }

    /**
     * Matches only the id column, not remoteId, and leaves rows that name this id as parentId in
     * place.
     */
    public final void deleteEntry(String itemId_) {
        SQLiteDatabase db = this.database;
        int numDeleted_ = db.delete("RemoteEntries", "id = ?", new String[]{itemId_});
        Logger.debug("DELETE {} entries with id = {}", numDeleted_, itemId_);
    }

    /**
     * Clears both the entries and the delta token of one root, matching on the lowercased path.
     */
    public final void deleteRoot(String rootPath_) {
        String rootPathLower_ = rootPath_.toLowerCase(Locale.getDefault());
        SQLiteDatabase db = this.database;
        int numDeleted_ = db.delete("RemoteEntries", "rootPathLower = ?", new String[]{rootPathLower_});
        Logger.debug("DELETE {} RemoteEntries for root={}", numDeleted_, rootPath_);
        db = this.database;
        numDeleted_ = db.delete("DeltaTokens", "rootPathLower = ?", new String[]{rootPathLower_});
        Logger.debug("DELETE {} DeltaTokens for root={}", numDeleted_, rootPath_);
    }

    /**
     * Returns the stored token only when the stored root id equals rootId_ and the token starts
     * with "http", compared case-sensitively. A different root id or a token in another format
     * clears that root's token and entries through saveDeltaToken with nulls and returns null, so
     * the caller has to sync that root again from scratch.
     */
    public final String getDeltaToken(String rootPath_, String rootId_) {
        String[] args = new String[]{rootPath_.toLowerCase(Locale.getDefault())};
        SQLiteDatabase db = this.database;
        Cursor c = db.query("DeltaTokens", new String[]{"deltaToken", "rootId"}, "rootPathLower = ?", args, null, null, "1");

        try {
            if (!c.moveToFirst()) {
                return null;
            }

            if (!rootId_.equals(c.getString(1))) {
                Logger.debug("Root ID mismatch, reset delta token and cache entries for root {}", rootPath_);
                this.saveDeltaToken(rootPath_, null, null);
                return null;
            }

            String deltaToken_ = c.getString(0);
            if (deltaToken_ == null || StringsKt.startsWith(deltaToken_, "http", false)) {
                return deltaToken_;
            }

            Logger.debug("Old deltaToken format, reset delta token and cache entries for root {}", rootPath_);
            this.saveDeltaToken(rootPath_, null, null);
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * The resolved id is matched against both id and remoteId, because resolveItemId may return a
     * remoteId. The parent path comes from File.getParent, so "/Docs/a.txt" gets parent "/Docs".
     */
    public final RemoteEntry getEntryByPath(String path_) {
        String itemId_ = this.resolveItemId(path_);
        if (itemId_ == null) {
          return null;
        } else {

          SQLiteDatabase db = this.database;
          Cursor rs = db.query("RemoteEntries", columns, "id = ? or remoteId = ?", new String[] {
            itemId_, itemId_
            }, null, null, null, null);

          try {
            if (!rs.moveToFirst()) {
              return null;
            } else {
              String parentFolderPath_ = (new File(path_)).getParent();
              RemoteEntry result_ = this.toEntry(parentFolderPath_, rs);
              if (Logger.isTraceEnabled()) {
                Date lastModified_ = result_.getServerModified() > 0L ? new Date(result_.getServerModified()) : null;
                Date clientLastModified_ = result_.getClientModified() > 0L ? new Date(result_.getClientModified()) : null;
                Logger.trace("==> {} id: {} size: {} hash: {} lastmod: {} clientlastmod: {} folder: {}", result_.getPath(), result_.getId(), result_.getSize(), result_.getContentHash(), lastModified_, clientLastModified_, result_.isFolder());
              }

                return result_;
              }
            } finally {
              rs.close();
          }
        }
    }

    /**
     * Returns null when the folder path cannot be resolved and an empty list when it resolves but
     * has no children, so callers can tell the two apart. Each entry gets folderPath_ as its
     * parent path.
     */
    public final List<RemoteEntry> listFolder(String folderPath_, boolean withFoldersOnly_) {
        String itemId_ = this.resolveItemId(folderPath_);
        if (itemId_ == null) {
            return null;
        } else {
            List results_ = new ArrayList();
            Cursor rs;
            if (withFoldersOnly_) {
                SQLiteDatabase db = this.database;
                rs = db.query("RemoteEntries", columns, "parentId = ? and type = ?", new String[]{itemId_, Integer.toString(1)}, null, null, null, null);
            } else {
                SQLiteDatabase db = this.database;
                rs = db.query("RemoteEntries", columns, "parentId = ?", new String[]{itemId_}, null, null, null, null);
            }

            try {
                if (rs.moveToFirst()) {
                    do {
                        RemoteEntry entry_ = this.toEntry(folderPath_, rs);
                        // Folder-only lists are filtered twice: by type in SQL and again here by
                        // isFolder.
                        if (!withFoldersOnly_ || entry_.isFolder()) {
                            if (Logger.isTraceEnabled()) {
                                Date lastModified_ = entry_.getServerModified() > 0L ? new Date(entry_.getServerModified()) : null;
                                Date clientLastModified_ = entry_.getClientModified() > 0L ? new Date(entry_.getClientModified()) : null;
                                Logger.trace("==> {} id: {} size: {} hash: {} lastmod: {} clientlastmod: {} folder: {}", entry_.getPath(), entry_.getId(), entry_.getSize(), entry_.getContentHash(), lastModified_, clientLastModified_, entry_.isFolder());
                            }

                            results_.add(entry_);
                        }
                    } while (rs.moveToNext());
                }

            } finally {
                rs.close();
            }

            return results_;
        }
    }

    /**
     * Keeps only the roots in roots_, matched lowercased, and deletes the entries and delta tokens
     * of every other root.
     */
    public final void deleteRootsNotIn(List<String> roots_) {
        List recentRoots = new ArrayList(roots_.size());
        Iterator iterator = roots_.iterator();

        while (iterator.hasNext()) {
            String path_ = (String) iterator.next();
            recentRoots.add(path_.toLowerCase(Locale.getDefault()));
        }

        String[] args = (String[]) recentRoots.toArray(new String[0]);
        // Builds one placeholder per root, for example "(?,?,?)" for three roots, so the
        // lowercased paths bind as arguments.
        StringBuilder builder = new StringBuilder(recentRoots.size() * 2 + 1);
        builder.append("(?");
        int size = recentRoots.size();
        for (int i = 1; i < size; i++) {
            builder.append(",?");
        }

        String placeholders = builder.append(")").toString();
        SQLiteDatabase db = this.database;
        int numDeleted_ = db.delete("RemoteEntries", "rootPathLower not in " + placeholders, args);
        Logger.debug("DELETE {} unneeded RemoteEntries", numDeleted_);
        db = this.database;
        numDeleted_ = db.delete("DeltaTokens", "rootPathLower not in " + placeholders, args);
        Logger.debug("DELETE {} unneeded DeltaTokens", numDeleted_);
    }

    /**
     * Updates every Meta row and inserts only when there was none, so the table holds a single row
     * after the first call.
     */
    public final void setAccountId(String accountId) {
        ContentValues values = new ContentValues();
        values.put("accountId", accountId);
        SQLiteDatabase db = this.database;
        int rowsUpdated_ = db.update("Meta", values, (String) null, (String[]) null);
        if (rowsUpdated_ < 1) {
            db = this.database;
            db.insert("Meta", null, values);
        }

    }

    /**
     * Both rootId and deltaToken non-null stores the token, updating the row for the lowercased
     * path or inserting one with createdAt set. If either is null, the root's token and its cached
     * entries are deleted instead; getDeltaToken uses this to reset a root.
     */
    public final void saveDeltaToken(String rootPath, String rootId, String deltaToken) {
        rootPath = rootPath.toLowerCase(Locale.getDefault());
        if (rootId != null && deltaToken != null) {
            long timestamp_ = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("updatedAt", timestamp_);
            values.put("rootPathLower", rootPath);
            values.put("rootId", rootId);
            values.put("deltaToken", deltaToken);
            SQLiteDatabase db = this.database;
            int numUpdated_ = db.update("DeltaTokens", values, "rootPathLower = ?", new String[]{rootPath});
            if (numUpdated_ > 0) {
                Logger.debug("UPDATE delta token {} for root path {}", deltaToken, rootPath);
            } else {
                values.put("createdAt", timestamp_);
                db = this.database;
                db.insert("DeltaTokens", null, values);
                Logger.debug("INSERT delta token {} for root path {}", deltaToken, rootPath);
            }
        } else {
            SQLiteDatabase db = this.database;
            int numDeleted_ = db.delete("DeltaTokens", "rootPathLower = ?", new String[]{rootPath});
            Logger.debug("DELETE {} delta token for root path {}", numDeleted_, rootPath);
            db = this.database;
            numDeleted_ = db.delete("RemoteEntries", "rootPathLower = ?", new String[]{rootPath});
            Logger.debug("DELETE {} RemoteEntries with root path {}", numDeleted_, rootPath);
        }

    }

    /**
     * An item carrying a deleted facet removes its row by id; any other item is written through
     * upsertEntry.
     */
    public final void putItem(String rootPath_, RemoteItem item_, boolean usePrimaryHash_) {
        if (item_.getDeleted() != null) {
            String id_ = item_.getId();
            this.deleteEntry(id_);
        } else {
            this.upsertEntry(rootPath_, item_, usePrimaryHash_);
        }

    }

    static {
        Companion = new Companion((DefaultArgs) null);
        columns = new String[]{"id", "name", "type", "serverModified", "clientModified", "size", "contentHash"};
    }

    /**
     * Maps account ids to cache files and opens or deletes the caches for an account.
     */
    public static final class Companion {
        public Companion(DefaultArgs defaultArgs) {
            this();
        }

        private final File cacheFileFor(String accountId_) {
            // Every character outside ASCII letters and digits becomes "_", so "a.b@c" maps to
            // "remoteentrycache-a_b_c.db".
            String safeAccountId_ = (new Regex("[^a-zA-Z0-9]")).replace(accountId_, "_");
            return new File(Utils.Companion.getCacheDir(), "remoteentrycache-" + safeAccountId_ + ".db");
        }

        /**
         * Matches any file name in the directory that begins with the cache file's name.
         */
        private static final boolean deleteCachesFor$accept(String prefix_, File dir_, String name_) {
            return StringsKt.startsWith(name_, prefix_, false);
        }

        /**
         * A file that cannot be deleted is logged as a warning and the loop goes on with the rest.
         */
        public final void deleteCachesFor(String accountId_) {
            File cacheFile_ = this.cacheFileFor(accountId_);
            File parent = cacheFile_.getParentFile();
            String cacheFileName_ = cacheFile_.getName();
            // also matches the database's side files, e.g. -wal and -shm
            String[] cacheFilePaths;
            if (parent != null) {
                // File.list returns null when the directory cannot be read, which skips deletion
                // entirely.
                cacheFilePaths = parent.list((dir_, name_) -> deleteCachesFor$accept(cacheFileName_, dir_, name_));
            } else {
                cacheFilePaths = null;
            }
            if (cacheFilePaths != null) {
                Iterator iterator = ArrayIterators.iterator(cacheFilePaths);
                while (iterator.hasNext()) {
                    String path_ = (String) iterator.next();
                    File file_ = new File(parent, path_);
                    if (file_.delete()) {
                        Logger.debug("Delete {}", file_.getPath());
                        continue;
                    }
                    Logger.warn("Can't delete {}", file_.getPath());
                }
            }

        }

        /**
         * Returns an open cache; the caller owns it and releases the database with close.
         */
        public final RemoteEntryCache openCache(String accountId_) {
            File cacheFile_ = this.cacheFileFor(accountId_);
            RemoteEntryCache cache_ = new RemoteEntryCache(cacheFile_, (DefaultArgs) null);
            RemoteEntryCache.initialize(cache_);
            return cache_;
        }

        private Companion() {
        }
    }
}
