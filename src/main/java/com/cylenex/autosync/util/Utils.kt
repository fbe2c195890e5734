package com.cylenex.autosync.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.View
import android.widget.Toast
import com.cylenex.logging.L
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.SocketException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.Response

/**
 * Small helpers shared across the app: closing, copying, app directories, formatting, opening
 * system screens and links, and usage events (written to the log; no analytics service here).
 */
object Utils {

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            // ignored
        }
    }

    /** Copies [input] to [output] and returns the number of bytes copied. Neither is closed. */
    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            output.write(buffer, 0, n)
            total += n
        }
        output.flush()
        return total
    }

    /** The app's private data directory (files dir). */
    @JvmStatic
    fun appDataDir(): File = AppContext.get().filesDir

    @JvmStatic
    fun dataDir(): File = appDataDir()

    @JvmStatic
    fun getDatabaseDir(): File {
        val dir = File(appDataDir(), "databases")
        dir.mkdirs()
        return dir
    }

    @JvmStatic
    fun getCacheDir(): File = AppContext.get().cacheDir

    @JvmStatic
    fun getLogDir(): File {
        val dir = File(appDataDir(), "logs")
        dir.mkdirs()
        return dir
    }

    /** Writes a header with app and device facts to the log. */
    @JvmStatic
    fun writeLogHeader() {
        val info = SystemInfo.getInstance()
        L.info("==== {} {} ({}), Android {} (SDK {}), {} {}", info.appName, info.versionName,
            info.versionCode, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, info.manufacturer, info.model)
    }

    /** True for network failures that may go away when the request is tried again. */
    @JvmStatic
    fun isRetryableException(e: Throwable?): Boolean {
        return e is InterruptedIOException || e is SocketException || e is UnknownHostException ||
                e is SSLException
    }

    /** Date and time of [time] (millis) in the user's format. */
    @JvmStatic
    fun formatTime(time: Long): String {
        return DateUtils.formatDateTime(AppContext.get(), time,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
    }

    @JvmStatic
    fun formatSize(bytes: Long): String = Formatter.formatFileSize(AppContext.get(), bytes)

    @JvmStatic
    fun showMessage(activity: Activity?, message: CharSequence?) {
        val ctx = activity ?: AppContext.get()
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
    }

    /** Opens this app's page in the system settings. */
    @JvmStatic
    fun openAppSettings() {
        val context = AppContext.get()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            L.warn("Can't open app settings", e)
        }
    }

    @JvmStatic
    fun openUrl(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            L.warn("Can't open {}", url, e)
        }
    }

    /** Opens this app's page in the store (the market app, else the store's web page). */
    @JvmStatic
    fun openAppInStore(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        } catch (e: ActivityNotFoundException) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.packageName)
        }
    }

    @JvmStatic
    fun rateApp(activity: Activity) = openAppInStore(activity)

    /** Edits a string preference in a dialog; OK stores the text and shows it as the summary. */
    @JvmStatic
    fun editPreferenceValue(context: Context, preference: androidx.preference.Preference, prefs: android.content.SharedPreferences, key: String) {
        val input = android.widget.EditText(context)
        input.setText(prefs.getString(key, ""))
        com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
            .setTitle(preference.title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val value = input.text.toString()
                prefs.edit().putString(key, value).apply()
                preference.summary = value
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Records a usage event (log only). */
    @JvmStatic
    fun logEvent(name: String) {
        L.info("Event: {}", name)
    }

    @JvmStatic
    fun trackEvent(name: String) = logEvent(name)

    /** Records a usage event with its parameters (log only). */
    @JvmStatic
    fun logAnalyticsEvent(name: String, params: Map<String, String>) {
        L.info("Event: {} {}", name, params)
    }

    @JvmStatic
    fun closeResponse(response: Response?) = closeQuietly(response)

    /** The activity a view belongs to, or null. */
    @JvmStatic
    fun findActivity(view: View): Activity? {
        var context: Context? = view.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    @JvmStatic
    fun getActivity(view: View): Activity? = findActivity(view)
}
