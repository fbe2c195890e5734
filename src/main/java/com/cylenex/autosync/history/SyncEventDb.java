package com.cylenex.autosync.history;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cylenex.autosync.sync.SyncPair;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;

import tt.AppContext;
import tt.AppStorage;
import tt.BackgroundExecutor;
import tt.Logger;
import tt.RemoteAccount;
import tt.SyncEvent;
import tt.SyncEventDao;
import tt.SyncEventQuery;

public abstract class SyncEventDb extends RoomDatabase {
    public abstract SyncEventDao getDao();

    private static SyncEventDb instance = null;

    public static final Companion companion = new Companion(null);

    // On an SQLite failure the database file is deleted and recreated, then the insert is retried once.
    private final void insertEvent(SyncEvent event) {
        try {
            SyncEventDb.companion.getOrOpen().getDao().insert(event);
        } catch (SQLiteException e) {
            Logger.error("Could not insert a new record to event DB", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.error("Event DB may be corrupted, recreate it and try again...");
            Companion dbCompanion = SyncEventDb.companion;
            dbCompanion.closeAndDelete();
            dbCompanion.getOrOpen().getDao().insert(event);
        }
    }

    public final void logMessage(int type, String message, long timestamp) {
        // Unlike logEvent, this stores the timestamp exactly as given, so 0 is not replaced with
        // the current time. The account fields are null and fileSize is 0.
        insertEvent(new SyncEvent(0, type, timestamp, null, null, null, null, null, 0L, message, 505, null));
    }

    public final void log(SyncPair syncPair, int type, String localPath, String remotePath, long fileSize, String message, long timestamp) {
        logEvent(RemoteAccount.getAccount(syncPair.getRemoteAccountId()), type, localPath, remotePath, fileSize, message, timestamp);
    }

    /**
     * A null account stores null account type, name and id. A timestamp of 0 or less is replaced
     * with the current time.
     */
    public final void logEvent(RemoteAccount account, int type, String localPath, String remotePath, long fileSize, String message, long timestamp) {
        String accountType;
        String accountName;
        String accountId;
        if (account != null) {
            accountType = account.getAccountType();
            accountName = account.getAccountName();
            accountId = account.getAccountId();
        } else {
            accountType = null;
            accountName = null;
            accountId = null;
        }
        SyncEvent event;
        event = new SyncEvent(0, type, timestamp > 0L ? timestamp : System.currentTimeMillis(), accountType, accountName, accountId, remotePath, localPath, fileSize, message, 1, null);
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
     * This locks the SyncEventDb class, while getOrOpen locks the Companion object.
     */
    public static final synchronized SyncEventDb getDb() {
        return companion.getOrOpen();
    }

    /**
     * Bit 0x40 of mask marks the timestamp (the seventh argument) as defaulted. For example,
     * log(...) without a timestamp passes mask 64, the timestamp becomes 0, and logEvent then uses
     * the current time. A non-null marker is rejected.
     */
    public static void log$default(SyncEventDb db, SyncPair syncPair, int type, String localPath, String remotePath, long fileSize, String message, long timestamp, int mask,
            Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: log");
        }
        db.log(syncPair, type, localPath, remotePath, fileSize, message, (mask & 0x40) != 0 ? 0L : timestamp);
    }

    public final void logError(String message) {
        logMessage(null, 102, message);
    }

    public final void logError(RemoteAccount account, String message) {
        logMessage(account, 102, message);
    }

    public final void logInfo(String message) {
        logMessage(null, 100, message);
    }

    public final void log(SyncPair syncPair, int type, String localPath, String remotePath, long fileSize, String message) {
        log$default(this, syncPair, type, localPath, remotePath, fileSize, message, 0L, 64, null);
    }

    /**
     * fileSize -1 and a timestamp of 0 mean every message logged here is stamped with the current
     * time.
     */
    public final void logMessage(RemoteAccount account, int type, String message) {
        logEvent(account, type, null, null, -1L, message, 0L);
    }

    public final void logWarning(String message) {
        logMessage(null, 101, message);
    }

    /**
     * Owns the single shared SyncEventDb instance and the database file's location.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final File getDatabaseFile() {
            return new File(AppStorage.getDataDir(), "SyncEvents.db");
        }

        public final void reloadInBackground() {
            BackgroundExecutor.execute(Companion::reloadEvents);
        }

        // Reads all rows through SyncEventQuery and inserts them into this database.
        private static final void reloadEvents() {
            SyncEventQuery.helper.prepare();
            Cursor cursor = SyncEventQuery.helper.query();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        SyncEventQuery.Row row = SyncEventQuery.helper.readRow(cursor);
                        SyncEvent event = new SyncEvent(0, row.getType(), row.getTimestamp(), row.getRemoteAccountType(), row.getRemoteAccountName(), row.getRemoteAccountId(), row.getRemotePath(), row.getLocalPath(), row.getFileSize(), row.getMessage(), 1, null);
                        SyncEventDb.insertInto(SyncEventDb.companion.getOrOpen(), event);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            SyncEventQuery.helper.release();
            SyncEventQuery.helper.finish();
        }

        /**
         * Opens lazily. Room creates the file on first access, and at that point
         * SyncEventDbCallback.onCreate starts the background reload. The builder registers no
         * migrations, so a schema version change makes Room fail on open.
         */
        public final synchronized SyncEventDb getOrOpen() {
            if (SyncEventDb.getInstance() == null) {
                SyncEventDb.setInstance(Room.databaseBuilder(AppContext.get(), SyncEventDb.class, getDatabaseFile().getPath()).addCallback(new SyncEventDbCallback()).build());
            }

            SyncEventDb db = SyncEventDb.getInstance();
            return db;
        }

        /**
         * Clearing the instance makes the next getOrOpen build a new database. A failed close is
         * logged and does not stop the delete.
         */
        public final void closeAndDelete() {
            File databaseFile = getDatabaseFile();
            SyncEventDb db = SyncEventDb.getInstance();
            if (db != null) {
                try {
                    Logger.error("Closing {}", databaseFile.getPath());
                    if (db.isOpen()) {
                        db.close();
                    }
                } catch (Exception e) {
                    Logger.error("Could not close {}", databaseFile.getPath(), e);
                }

                SyncEventDb.setInstance(null);
            }

            Logger.error("Deleting {}", databaseFile.getPath());
            // deleteDatabase also removes the journal and WAL side files. It returns false when
            // nothing was deleted, which is only logged as a warning.
            if (!SQLiteDatabase.deleteDatabase(databaseFile)) {
                Logger.warn("Could not delete {}", databaseFile.getPath());
            }

        }

    }
}
