/*
 * Application class that, on each normal process start, renames the stored "OneDriveBusiness"
 * account type to "OneDrive" and deletes legacy token cache files once. It then registers the
 * OneDrive account provider. The appId getter reports "biz" when any stored account is a business
 * account and null otherwise.
 */
package com.cylenex.autosync.app

import com.microsoft.identity.common.internal.migration.AdalMigrationAdapter
import com.cylenex.onedrive.OneDriveAccount
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.sync.remote.RemoteAccountFactory
import com.jakewharton.processphoenix.ProcessPhoenix
import java.io.File

class App : SyncApp() {
    fun clearLegacyAdalCache() {
        val migrationAdapter = AdalMigrationAdapter(this, null, false)

        // Files are deleted only when the adapter reports no migration and the installed version
        // code is below the threshold. The status is set to true afterward either way, so later
        // starts skip this branch.
        if (!migrationAdapter.migrationStatus && installedVersionCode < 21052420) {
            val dataDir = applicationInfo.dataDir
            val sharedPrefsDir = "${dataDir}/shared_prefs"

            // Potential legacy ADAL cache file names
            val cacheFileNames = listOf(
                "com.microsoft.aad.adal.cache.xml",
                "com.microsoft.authenticate.xml",
                "com.microsoft.identity.client.account_credential_cache.xml"
            )

            for (fileName in cacheFileNames) {
                val file = File(sharedPrefsDir, fileName)
                if (file.exists()) {
                    file.delete()
                }
            }
        }

        // Mark migration as complete so it won't be attempted again
        migrationAdapter.setMigrationStatus(true)
    }


    override fun onCreate() {
        super.onCreate()

        // A restart process spawned by ProcessPhoenix skips the migrations and the provider
        // registration.
        if (ProcessPhoenix.isPhoenixProcess(this)) return

        val remoteAccounts = prefs.getString("PREF_REMOTE_ACCOUNTS", null)
        if (remoteAccounts != null) {
            val updated = remoteAccounts.replace("\"OneDriveBusiness\"", "\"OneDrive\"")
            // Writes back only when the replace actually changed the stored string.
            if (updated != remoteAccounts) {
                prefs.edit().putString("PREF_REMOTE_ACCOUNTS", updated).apply()
            }
        }

        clearLegacyAdalCache()
        RemoteAccountFactory.registerFactory(OneDriveAccount.Provider())
    }

    override val appId: String? get() {
        // For example, accounts [personal, business] fold to "biz", while no business account
        // leaves "", which trim and ifEmpty turn into null.
        val type = RemoteAccount.getAllAccounts().fold("") { acc, account ->
            if ((account as OneDriveAccount).isBusiness) "biz" else acc
        }

        return "$type ".trim { it <= ' ' }.ifEmpty { null }
    }
}
