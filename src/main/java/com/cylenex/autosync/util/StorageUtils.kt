package com.cylenex.autosync.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import com.cylenex.autosync.R
import java.io.File

/**
 * Helpers for local folder paths: the icon and display form of a path, whether it can be written,
 * and SD-card access through the storage access framework.
 */
object StorageUtils {

    private fun primaryRoot(): String = Environment.getExternalStorageDirectory().absolutePath

    /** The storage icon for a local folder: primary storage, or removable storage otherwise. */
    @JvmStatic
    fun getIconRes(path: String?): Int {
        if (path == null || path.startsWith(primaryRoot())) return R.drawable.ic_storage_primary
        return R.drawable.ic_storage_removable
    }

    /** The path as shown to the user: relative to the primary storage root when it lies in it. */
    @JvmStatic
    fun getDisplayPath(path: String?): String {
        if (path == null) return ""
        val root = primaryRoot()
        if (path == root) return "/"
        if (path.startsWith("$root/")) return path.substring(root.length)
        return path
    }

    @JvmStatic
    fun isWritable(path: String?): Boolean = path != null && File(path).canWrite()

    /** True when the tree URI is the root of the storage volume that [path] is the root of. */
    @JvmStatic
    fun isTreeUriForPath(path: String, treeUri: Uri): Boolean {
        val docId = try {
            DocumentsContract.getTreeDocumentId(treeUri)
        } catch (e: Exception) {
            return false
        }
        val volumeId = docId.substringBefore(':')
        val relative = docId.substringAfter(':', "")
        return relative.isEmpty() && File(path).name == volumeId
    }

    /** Shows the prompt and opens the system folder picker, whose result goes to [launcher]. */
    @JvmStatic
    fun requestSdCardAccess(activity: Activity, launcher: ActivityResultLauncher<Intent>, prompt: String) {
        Toast.makeText(activity, prompt, Toast.LENGTH_LONG).show()
        launcher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
    }
}
