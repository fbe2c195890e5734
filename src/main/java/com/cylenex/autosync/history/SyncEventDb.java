/*
 * Records sync history rows (type, time, account fields, paths, size, message) in one lazily
 * opened Room database held in the static instance field. Every logging method ends in
 * insertEvent, which retries once on a fresh database file after an SQLite failure. The Companion
 * opens, closes and deletes that file, and its getOrOpen attaches SyncEventDbCallback. When the
 * file is newly created, that callback copies the rows of the SyncLogDb log in on a background
 * thread and then deletes that log's files.
 */
package com.cylenex.autosync.history;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cylenex.autosync.sync.FolderPair;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.syncevent.SyncEvent;
import com.cylenex.autosync.syncevent.SyncEventDao;
import com.cylenex.autosync.syncevent.SyncLogDb;
import com.cylenex.autosync.util.AppContext;
import com.cylenex.autosync.util.AsyncExec;
import com.cylenex.logging.L;

public abstract class SyncEventDb extends RoomDatabase {
    public abstract SyncEventDao getDao();

    private static volatile SyncEventDb instance = null;

    public static final Companion companion = new Companion(null);

    // On an SQLite failure the database file is deleted and recreated, then the insert is retried once.
    private final void insertEvent(SyncEvent event) {
        // If the retried insert also throws, the exception reaches the caller. Recreating the file
        // makes Room run SyncEventDbCallback.onCreate, which starts another import from SyncLogDb.
        try {
            SyncEventDb.companion.getOrOpen().getDao().insert(event);
        } catch (SQLiteException e) {
            L.error("Could not insert a new record to event DB", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            L.error("Event DB may be corrupted, recreate it and try again...");
            Companion dbCompanion = SyncEventDb.companion;
            // closeAndDelete clears the instance field, so getOrOpen on the next line builds a new
            // database instead of returning the closed one.
            dbCompanion.closeAndDelete();
            dbCompanion.getOrOpen().getDao().insert(event);
        }
    }

    public final void logMessage(int type, String message, long timestamp) {
        // Unlike logEvent, this stores the timestamp exactly as given, so 0 is not replaced with
        // the current time. The account fields are null and fileSize is -1.
        insertEvent(new SyncEvent(0, type, timestamp, null, null, null, null, null, -1L, message));
    }

    /**
     * The account is looked up by the pair's remote account id; if that lookup gives null,
     * logEvent stores null for all three account fields.
     */
    public final void log(FolderPair syncPair, int type, String localPath, String remotePath, long fileSize, String message, long timestamp) {
        logEvent(RemoteAccount.Companion.findAccount(syncPair.getRemoteAccountId()), type, localPath, remotePath, fileSize, message, timestamp);
    }

    public final void logEvent(RemoteAccount account, int type, String localPath, String remotePath, long fileSize, String message, long timestamp) {
        String accountType;
        String accountName;
        String accountId;
        if (account != null) {
            accountType = account.getProviderName();
            accountName = account.getName();
            accountId = account.getAccountId();
        } else {
            accountType = null;
            accountName = null;
            accountId = null;
        }
        SyncEvent event;
        // A timestamp of 0 or below is replaced with the current time: 0 or -5 become
        // System.currentTimeMillis(), while 1 is kept as is.
        event = new SyncEvent(0, type, timestamp > 0L ? timestamp : System.currentTimeMillis(), accountType, accountName, accountId, remotePath, localPath, fileSize, message);
        insertEvent(event);
    }

    public static final SyncEventDb getInstance() {
        return instance;
    }

    public static final void insertInto(SyncEventDb db, SyncEvent event) {
        db.insertEvent(event);
    }

    public static final void setInstance(SyncEventDb db) {
        SyncEventDb.instance = db;
    }

    /**
     * Takes the SyncEventDb class lock and then the Companion lock inside getOrOpen; the lazy open
     * itself is guarded only by the Companion lock.
     */
    public static final synchronized SyncEventDb getDb() {
        return companion.getOrOpen();
    }

    public static void log$default(SyncEventDb db, FolderPair syncPair, int type, String localPath, String remotePath, long fileSize, String message, long timestamp, int mask,
            Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: log");
        }
        // Bit 0x40 marks the seventh argument, timestamp, as defaulted, so 0 is passed and
        // logEvent turns it into the current time. The six-argument log passes 64, which is
        // exactly this bit.
        db.log(syncPair, type, localPath, remotePath, fileSize, message, (mask & 0x40) != 0 ? 0L : timestamp);
    }

    public final void logError(String message) {
        logMessage(null, 102, message);
    }

    public final void logError(RemoteAccount account, String message) {
        logMessage(account, 102, message);
    }

    /**
     * logInfo, logWarning and logError differ only in the type they store: 100, 101 and 102.
     */
    public final void logInfo(String message) {
        logMessage(null, 100, message);
    }

    public final void log(FolderPair syncPair, int type, String localPath, String remotePath, long fileSize, String message) {
        log$default(this, syncPair, type, localPath, remotePath, fileSize, message, 0L, 64, null);
    }

    /**
     * Passes null paths, fileSize -1 and timestamp 0, so unlike the three-argument logMessage the
     * row gets the current time.
     */
    public final void logMessage(RemoteAccount account, int type, String message) {
        logEvent(account, type, null, null, -1L, message, 0L);
    }

    public final void logWarning(String message) {
        logMessage(null, 101, message);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * getOrOpen passes this full path as the Room database name, and closeAndDelete deletes
         * the same file.
         */
        public final File getDatabaseFile() {
            return new File(AppContext.get().getFilesDir(), "SyncEvents.db");
        }

        public final void reloadInBackground() {
            AsyncExec.INSTANCE.execute(() -> reloadEvents());
        }

        // Reads all rows of the old log through SyncLogDb and inserts them into this database.
        private static final void reloadEvents() {
            SyncLogDb.Companion.openDatabase();
            Cursor cursor = SyncLogDb.Companion.queryLogItems();
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            SyncLogDb.SyncLogItem row = SyncLogDb.Companion.readLogItem(cursor);
                            SyncEvent event = new SyncEvent(0, row.getType(), row.getTimestamp(), row.getRemoteAccountType(), row.getRemoteAccountName(), row.getRemoteAccountId(), row.getRemotePath(), row.getLocalPath(), row.getFileSize(), row.getMessage());
                            // Each row becomes a SyncEvent with id 0 and is inserted on its own
                            // through insertInto, so each insert gets insertEvent's
                            // recreate-and-retry handling.
                            SyncEventDb.insertInto(SyncEventDb.companion.getOrOpen(), event);
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                SyncLogDb.Companion.closeDatabase();
            }
            // Reached only when nothing above threw. A null cursor imports nothing, but the old
            // files are still deleted.
            SyncLogDb.Companion.deleteLogFiles();
        }

        public final synchronized SyncEventDb getOrOpen() {
            // Room's builder does not open the file; opening, and the onCreate callback for a new
            // file, happen on first use of the returned database.
            if (SyncEventDb.getInstance() == null) {
                SyncEventDb.setInstance(Room.databaseBuilder(AppContext.get(), SyncEventDb.class, getDatabaseFile().getPath()).addCallback(new SyncEventDbCallback()).build());
            }

            return SyncEventDb.getInstance();
        }

        public final synchronized void closeAndDelete() {
            File databaseFile = getDatabaseFile();
            SyncEventDb db = SyncEventDb.getInstance();
            if (db != null) {
                // A failed close is only logged, and the instance is cleared either way, so the
                // next getOrOpen builds a new database.
                try {
                    L.error("Closing {}", databaseFile.getPath());
                    if (db.isOpen()) {
                        db.close();
                    }
                } catch (Exception e) {
                    L.error("Could not close {}", databaseFile.getPath(), e);
                }

                SyncEventDb.setInstance(null);
            }

            L.error("Deleting {}", databaseFile.getPath());
            // SQLiteDatabase.deleteDatabase also removes the journal and WAL side files. A false
            // result, as when no file exists, is only logged as a warning.
            if (!SQLiteDatabase.deleteDatabase(databaseFile)) {
                L.warn("Could not delete {}", databaseFile.getPath());
            }

        }

    }
}
