/*
 * Asks the user for storage access and reports the outcome through EventBus. showDialog is the
 * entry point: when access is missing, it shows a bottom dialog whose grant button runs
 * requestStoragePermissions. On Android R and later that opens the all-files-access settings
 * screen; on earlier versions it requests the runtime permissions listed in
 * R.array.required_permissions. The activity's permission result must be passed to
 * onPermissionsResult, which posts PermissionsGranted once everything is granted or otherwise may
 * open app settings. permanentlyDenied carries state from a result callback to later requests.
 */
package com.cylenex.autosync.app

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
import android.view.View
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.cylenex.autosync.R
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L
import org.greenrobot.eventbus.EventBus

class PermissionRequestDelegate(private val activity: Activity) {
    /**
     * Once true, it stays true for this delegate, so later requests open app settings instead of
     * the system prompt.
     */
    private var permanentlyDenied = false

    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes belong to other callers and are ignored.
        if (requestCode != REQUEST_CODE) return

        if (hasAllPermissions()) {
            EventBus.getDefault().post(PermissionsGranted())
        } else {
            for (i in permissions.indices) {
                // A denial with no rationale to show means the system will not prompt again, so
                // only the settings screen can grant it.
                if (grantResults[i] == PERMISSION_DENIED &&
                    !activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    permanentlyDenied = true
                }
            }
            if (permanentlyDenied) Utils.openAppSettings()
        }
    }

    private fun requestStoragePermissions() {
        // Below M, permissions are granted at install time, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) return
            try {
                val uri = Uri.parse("package:" + activity.packageName)
                activity.startActivity(Intent(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri))
            } catch (e: ActivityNotFoundException) {
                L.error("Can't request All Files Access permission", e)
                Firebase.crashlytics.recordException(e)
            }
            // This branch posts no PermissionsGranted event itself, because access is granted on
            // the settings screen and no result comes back here.
            return
        }
        val permissions = findMissingPermissions()
        if (permissions.isEmpty()) {
            EventBus.getDefault().post(PermissionsGranted())
        } else {
            if (permanentlyDenied) Utils.openAppSettings()
            else activity.requestPermissions(permissions, REQUEST_CODE)
        }
    }

    fun showDialog(): Dialog? {
        if (hasAllPermissions()) return null

        val dialog = BottomDialog(activity)
        dialog.setMessage(R.string.message_permission_required)
        dialog.setSecondButton(R.string.label_grant_permission) { _: View ->
            requestStoragePermissions()
            dialog.dismiss()
        }
        dialog.setFirstButton(R.string.label_cancel) { _: View ->
            dialog.dismiss()
            // Declining closes the whole activity, not just the dialog.
            activity.finish()
        }
        dialog.show()
        return dialog
    }

    class PermissionsGranted

    companion object {
        private const val REQUEST_CODE = 501

        private fun findMissingPermissions(): Array<String> {
            val ctx = AppContext.getContext()
            val requiredPermissions = ctx.resources.getStringArray(R.array.required_permissions)
            val result = mutableListOf<String>()
            for (p in requiredPermissions) {
                if (ContextCompat.checkSelfPermission(ctx, p) != PERMISSION_GRANTED) result.add(p)
            }
            return result.toTypedArray()
        }

        /**
         * On R and later only all-files access counts; the runtime permission list is checked only
         * on older versions.
         */
        fun hasAllPermissions(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                Environment.isExternalStorageManager()
            else
                findMissingPermissions().isEmpty()
        }
    }
}
