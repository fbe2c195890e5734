/*
 * Shows a one-time bottom dialog that asks for the notification permission on Android 13 and
 * later. It returns null and shows nothing when the OS is older, when notifications are already
 * enabled, or when the request flag is already in default preferences. The flag is stored before
 * the dialog appears, so later calls return null even if this request goes unanswered.
 */
package com.cylenex.autosync.setup

import android.Manifest
import android.app.Dialog
import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.cylenex.autosync.R
import com.cylenex.autosync.app.BottomDialog
import androidx.core.app.NotificationManagerCompat
import com.cylenex.autosync.util.AppContext

object NotificationPermissionDialog {

    fun show(activity: AppCompatActivity, listener: View.OnClickListener?): Dialog? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) return null

        val preferences = AppContext.getDefaultPreferences()
        val key = "NotificationPermissionRequested"
        if (preferences.getBoolean(key, false)) return null
        preferences.edit().putBoolean(key, true).apply()

        val dlg = BottomDialog(activity)
        dlg.setMessage(R.string.notification_permission_message)
        dlg.setCanceledOnTouchOutside(false)
        dlg.setCancelable(false)

        // The button requests POST_NOTIFICATIONS with request code 401, then dismisses the dialog
        // and forwards the click to the optional listener.
        dlg.setSecondButton(R.string.notification_permission_button) { v ->
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 401)
            dlg.dismiss()
            listener?.onClick(v)
        }

        dlg.show()

        return dlg
    }
}
