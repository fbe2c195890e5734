/*
 * Supplies branded strings, the login activity class and an alert that relaunches the app, all
 * read from resources through the shared application context. Each property is a getter, so its
 * value is read again on every access rather than cached.
 */
package com.cylenex.autosync.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cylenex.autosync.R
import com.cylenex.autosync.util.AppContext

object Brand {
    /**
     * When msg is null, the default brand alert text is shown; the only button calls
     * SyncApp.relaunchApp.
     */
    fun showAlert(activity: Activity, msg: String? = null) {
        val message = msg ?: activity.getString(R.string.brand_alert_message)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setPositiveButton(R.string.brand_alert_button) { _: DialogInterface?, _: Int ->
                SyncApp.relaunchApp()
            }
            .show()
    }

    val loginActivityClass: Class<*>
        get() {
            // The class name comes from a string resource and is loaded by reflection on each
            // access. A name that does not resolve surfaces as a RuntimeException that carries the
            // original ClassNotFoundException.
            val className: String =
                AppContext.getContext().getString(R.string.login_activity_class)
            try {
                return Class.forName(className)
            } catch (e: ClassNotFoundException) {
                throw RuntimeException("Cannot create login activity $className", e)
            }
        }

    val titleText: String
        get() = AppContext.getContext().getString(R.string.brand_title_text)

    val subtitleText: String
        get() = AppContext.getContext().getString(R.string.brand_subtitle_text)

    fun startUpgradeActivity(activity: Activity) {
        activity.startActivity(Intent(activity, UpgradeActivity::class.java))
    }

    val buttonText1: String
        get() = AppContext.getContext().getString(R.string.brand_button_text_1)

    val buttonText2: String
        get() = AppContext.getContext().getString(R.string.brand_button_text_2)

    val buttonText3: String
        get() = AppContext.getContext().getString(R.string.brand_button_text_3)

    val buttonText4: String
        get() = AppContext.getContext().getString(R.string.brand_button_text_4)
}
