/*
 * Drives the location permission flow for one activity: a foreground request first, then, on API
 * 29 and later, a follow-up prompt for background access. Both result launchers are registered in
 * the constructor, so an instance must be created before the activity is started, as AndroidX
 * requires. A foreground result feeds handlePermissionResult, which may chain into
 * showBackgroundPermissionDialog. The companion functions only query the current state and need no
 * instance.
 */
package com.cylenex.autosync.app

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.text.HtmlCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cylenex.autosync.R
import com.cylenex.autosync.util.AppContext
import com.squareup.phrase.Phrase
import com.cylenex.autosync.util.Utils

class LocationRequestDelegate(private val activity: AppCompatActivity) {
    private val permission: String

    private val foregroundLauncher: ActivityResultLauncher<String>

    private val backgroundLauncher: ActivityResultLauncher<String>

    /**
     * API 29 and later ask for fine location, older versions for coarse. hasLocationPermission
     * repeats the same choice and must stay in step with this one.
     */
    init {
        this.permission =
            if (Build.VERSION.SDK_INT >= 29) Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.ACCESS_COARSE_LOCATION
        this.foregroundLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            ActivityResultCallback { granted: Boolean? -> this.handlePermissionResult(granted!!) }
        )
        this.backgroundLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            ActivityResultCallback { granted: Boolean? ->
                this.onPermissionResultIgnored(
                    granted
                )
            }
        )
    }

    /**
     * On a denial for which the system no longer shows a rationale, the user is sent to the app
     * settings page instead of being asked again.
     */
    private fun handlePermissionResult(granted: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val showRationale = activity.shouldShowRequestPermissionRationale(permission)
        if (!granted && !showRationale) {
            Utils.openAppSettings()
            return
        }

        // A grant on API 29 or later without background access moves straight on to the background
        // prompt.
        if (Build.VERSION.SDK_INT >= 29 && granted && !hasBackgroundLocationPermission()) {
            showBackgroundPermissionDialog()
        }
    }

    private fun onPermissionResultIgnored(granted: Boolean?) {
    }


    /**
     * Returns false without showing anything when background access is already held or the API is
     * below 29. Returns true once the dialog has been shown.
     */
    fun showBackgroundPermissionDialog(): Boolean {
        if (hasBackgroundLocationPermission() || Build.VERSION.SDK_INT < 29) return false

        val context: Context = AppContext.getContext()
        var message = context.getString(R.string.background_location_rationale)
        // Above API 29, the rationale gets an extra paragraph naming the system's label for the
        // background option, which Phrase substitutes into the hint. The combined text is then
        // parsed as HTML.
        if (Build.VERSION.SDK_INT > 29) {
            val runningQOrLater = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
            if (runningQOrLater) {
                val backgroundPermissionOptionLabel =
                    context.getPackageManager().getBackgroundPermissionOptionLabel()
                message += "<p>" +
                        Phrase.from(
                            context,
                            R.string.background_location_settings_hint
                        )
                            .put(
                                "background_permission_label",
                                backgroundPermissionOptionLabel
                            )
                            .format().toString()
            }
        }

        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.background_location_title)
            .setMessage(HtmlCompat.fromHtml(message, 0))
            .setCancelable(false)
            .setNegativeButton(R.string.location_dialog_negative, null)
            .setPositiveButton(R.string.location_dialog_positive) { _: DialogInterface?, _: Int ->
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    // Above Q, the background permission is requested in place; on API 29 itself,
                    // the positive button sends the user to app settings instead.
                    backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                } else {
                    Utils.openAppSettings()
                }
            }
            .show()

        return true
    }

    /**
     * Returns false when the foreground permission is already granted. Otherwise it shows a
     * non-cancelable prompt whose positive button calls requestPermission, and returns true.
     */
    fun showForegroundPermissionDialog(): Boolean {
        if (hasLocationPermission()) return false
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.location_permission_title)
            .setMessage(R.string.location_permission_message)
            .setCancelable(false)
            .setNegativeButton(R.string.location_dialog_negative, null)
            .setPositiveButton(R.string.location_dialog_positive) { _: DialogInterface?, _: Int ->
                requestPermission()
            }
            .show()
        return true
    }

    fun requestPermission() {
        foregroundLauncher.launch(permission)
    }

    companion object {
        fun hasLocationPermission(): Boolean {
            val context: Context = AppContext.getContext()
            val permission =
                if (Build.VERSION.SDK_INT >= 29) Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.ACCESS_COARSE_LOCATION
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        fun hasBackgroundLocationPermission(): Boolean {
            // Below API 29 there is no separate background permission, so this reports true.
            if (Build.VERSION.SDK_INT < 29) return true
            val context: Context = AppContext.getContext()
            val permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        fun isLocationServiceEnabled(): Boolean {
            val context: Context = AppContext.getContext()
            // The non-null assertion throws if the location service is unavailable.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            return LocationManagerCompat.isLocationEnabled(lm!!)
        }
    }
}
