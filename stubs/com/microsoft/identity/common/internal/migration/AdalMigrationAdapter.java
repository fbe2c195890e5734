// Stand-in for the ADAL migration adapter of the Microsoft sign-in library (MSAL / identity-common
// is not served here). Only the members the app calls: the "migration done" flag, kept in the
// app's shared preferences.
package com.microsoft.identity.common.internal.migration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class AdalMigrationAdapter {
    private static final String PREFS_NAME = "com.microsoft.identity.client.migration_status";
    private static final String KEY_MIGRATED = "adal-migration-complete";

    private final SharedPreferences prefs;

    public AdalMigrationAdapter(Context context, Map<String, String> redirects, boolean force) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getMigrationStatus() {
        return prefs.getBoolean(KEY_MIGRATED, false);
    }

    public void setMigrationStatus(boolean status) {
        prefs.edit().putBoolean(KEY_MIGRATED, status).apply();
    }
}
