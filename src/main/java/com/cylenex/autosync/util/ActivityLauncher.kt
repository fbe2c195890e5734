package com.cylenex.autosync.util

import android.app.Activity
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.logging.L
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Backup and restore of the app's settings (the default preferences) to a file in the first
 * connected cloud account, started from the backup section of the settings.
 */
object ActivityLauncher {
    private const val BACKUP_PATH = "/Autosync/settings-backup.json"

    @JvmStatic
    fun backupSettings(activity: Activity) {
        val account = RemoteAccount.getFirstAccount() ?: return Utils.showMessage(activity, "No account")
        val json = Gson().toJson(AppContext.getDefaultPreferences().all)
        AsyncExec.execute {
            val file = File(activity.cacheDir, "settings-backup.json")
            file.writeText(json)
            try {
                val connection = account.getConnection()
                val parent = connection.getEntry(File(BACKUP_PATH).parent)
                connection.upload(parent, DocFile(file), connection.findEntry(BACKUP_PATH), null)
                activity.runOnUiThread { Utils.showMessage(activity, "Settings saved to $BACKUP_PATH") }
            } catch (e: Exception) {
                L.error("Settings backup failed", e)
                activity.runOnUiThread { Utils.showMessage(activity, e.message) }
            } finally {
                file.delete()
            }
        }
    }

    @JvmStatic
    fun restoreSettings(activity: Activity) {
        val account = RemoteAccount.getFirstAccount() ?: return Utils.showMessage(activity, "No account")
        AsyncExec.execute {
            val file = File(activity.cacheDir, "settings-restore.json")
            try {
                val connection = account.getConnection()
                val entry = connection.findEntry(BACKUP_PATH)
                    ?: return@execute activity.runOnUiThread { Utils.showMessage(activity, "No backup in $BACKUP_PATH") }
                connection.download(entry, file, null)
                val values: Map<String, Any?> = Gson().fromJson(file.readText(), object : TypeToken<Map<String, Any?>>() {}.type)
                val editor = AppContext.getDefaultPreferences().edit()
                for ((key, value) in values) {
                    when (value) {
                        is Boolean -> editor.putBoolean(key, value)
                        // Gson reads every number as a double; the preferences keep ints and longs
                        is Number -> if (value.toDouble() % 1.0 == 0.0 && value.toDouble() in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble())
                            editor.putInt(key, value.toInt()) else editor.putLong(key, value.toLong())
                        is String -> editor.putString(key, value)
                        is List<*> -> editor.putStringSet(key, value.map { it.toString() }.toSet())
                    }
                }
                editor.apply()
                activity.runOnUiThread { Utils.showMessage(activity, "Settings restored") }
            } catch (e: Exception) {
                L.error("Settings restore failed", e)
                activity.runOnUiThread { Utils.showMessage(activity, e.message) }
            } finally {
                file.delete()
            }
        }
    }
}
