package com.cylenex.autosync.history;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

// Fills a newly created database in the background.
public final class SyncEventDbCallback extends RoomDatabase.Callback {
    /**
     * Runs only when the database file is first created, including after closeAndDelete.
     */
    SyncEventDbCallback() {
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        SyncEventDb.companion.reloadInBackground();
    }
}
