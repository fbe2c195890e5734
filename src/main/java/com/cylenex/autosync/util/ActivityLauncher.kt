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

    // Purchases and the trial are the billing code's own state: a restore doesn't take them from a backup
    private val LICENCE_KEYS = setOf("pro", "ultimate", "noads", "ftd", "TrialStart")

    @JvmStatic
    fun backupSettings(activity: Activity) {
        val account = RemoteAccount.getFirstAccount() ?: return Utils.showMessage(activity, "No account")
        // Each value with its type: JSON numbers don't tell an int preference from a long one
        val json = Gson().toJson(AppContext.getDefaultPreferences().all.mapValues { listOf(it.value?.javaClass?.simpleName, it.value) })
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
                val values: Map<String, List<Any?>> = Gson().fromJson(file.readText(), object : TypeToken<Map<String, List<Any?>>>() {}.type)
                val editor = AppContext.getDefaultPreferences().edit()
                for ((key, typed) in values.filterKeys { it !in LICENCE_KEYS }) {
                    val value = typed[1]
                    // Gson reads every number as a double; the saved type says which one the preference keeps
                    when (typed[0]) {
                        "Boolean" -> editor.putBoolean(key, value as Boolean)
                        "Integer" -> editor.putInt(key, (value as Number).toInt())
                        "Long" -> editor.putLong(key, (value as Number).toLong())
                        "Float" -> editor.putFloat(key, (value as Number).toFloat())
                        "String" -> editor.putString(key, value as String)
                        else -> editor.putStringSet(key, (value as List<*>).map { it.toString() }.toSet())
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
