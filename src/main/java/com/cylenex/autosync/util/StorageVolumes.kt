package com.cylenex.autosync.util

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.widget.Toast
import com.cylenex.autosync.settings.SdCardAccessActivity
import java.io.File

/**
 * The phone's storage volumes (StorageManager, Android N and later) as the app's Storage objects,
 * for the local folder chooser's volume list.
 */
object StorageVolumes {

    /** The chooser lists volumes at its root "" where StorageManager lists them (Android N+). */
    @JvmStatic
    fun useStorageVolumes(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    @JvmStatic
    fun getStorageVolumes(): List<Storage> {
        val context = AppContext.get()
        val storageManager = context.getSystemService(StorageManager::class.java) ?: return emptyList()
        return storageManager.storageVolumes.map { v ->
            val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) v.directory?.path else null
            val info = StorageInfo(v.getDescription(context), path, v)
            info.mounted = v.state == Environment.MEDIA_MOUNTED
            Storage(v.isPrimary, v.isRemovable, v.state, info)
        }
    }

    @JvmStatic
    fun findStorageVolume(path: String): Storage? = getStorageVolumes().firstOrNull { it.path == path }

    /** The number of entries in the folder [path], 0 when it can't be listed. */
    @JvmStatic
    fun getSize(path: String?): Int = if (path.isNullOrEmpty()) 0 else File(path).list()?.size ?: 0

    /** Asks for write access to a volume through the SD card access screen. */
    @JvmStatic
    fun requestAccess(activity: Activity, description: CharSequence) {
        Toast.makeText(activity, description, Toast.LENGTH_LONG).show()
        activity.startActivity(Intent(activity, SdCardAccessActivity::class.java))
    }
}
