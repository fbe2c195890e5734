/*
 * Sets up the whole app process when it starts and holds the process-wide state shared by screens
 * and services. onCreate runs a fixed order: context and injection first, then EventBus, Firebase,
 * the crash handler and analytics, then theme, activity counters, logging, one-time preference
 * migrations and background job scheduling. The companion object tracks foreground state from
 * activity start and stop counts, installs a filtering uncaught-exception handler once per
 * process, and offers checks that end the process when a component runs before the app was set up.
 * Firebase must be initialized before the crash handler or analytics touch it.
 */
package com.cylenex.autosync.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.work.Configuration
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.cylenex.autosync.sync.AppStarterJob
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.util.DozeUtils
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.autosync.util.Utils
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import kotlin.system.exitProcess
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.di.AppInjector
import app.auth.ui.EventBusIndex
import org.greenrobot.eventbus.Logger
import androidx.appcompat.app.AppCompatDelegate
import com.cylenex.logging.L
import app.auth.ui.PurchaseCatalog
import com.cylenex.autosync.R
import app.auth.ui.StartupTasks
import com.cylenex.autosync.util.DocFile
import org.greenrobot.eventbus.EventBus
import com.jakewharton.processphoenix.ProcessPhoenix

/**
 * Main application class for AutoSync.
 */
abstract class SyncApp : Application(), Configuration.Provider {

    /**
     * Returns the unique identifier for this app variant.
     */
    abstract val appId: String?

    /** Start time of this app */
    val appStartTime: Long = System.currentTimeMillis()

    /**
     * Read throughout onCreate; being lateinit, any read before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var systemInfo: SystemInfo

    lateinit var settings: SyncSettings

    lateinit var prefs: SharedPreferences

    /**
     * Assigned only in initFirebaseAnalytics, so it is unusable before onCreate reaches that step.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics
        private set

    /**
     * The version code stored by the previous run, or -1 on a first run; onCreate compares it with
     * the current version to spot an upgrade.
     */
    var installedVersionCode = 0
        private set

    /** The time this process started, from which AbstractSyncService measures the access duration. */
    fun getUnlockTime(): Long = appStartTime

    /** For services started before anything else of the app ran: checks that the app was set up. */
    fun ensureInitialized() {
        // Ends the process instead of returning if AppContext is not ready.
        verifyAppInstance(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate, so AppContext has a base context even for code triggered during
        // attachment.
        AppContext.preinit(baseContext)
    }

    /**
     * Level restored when file logging is turned off; it stays 3 if file logging was never turned
     * on in this process.
     */
    private var savedLogLevel = 3

    /**
     * Restarts the log file if it's larger than 8MB.
     */
    fun trimLogFile() {
        val logFile = L.getLogFile()
        if (logFile != null) {
            val fileSize = logFile.length()
            // The limit is 8 * 1024 * 1024 = 8,388,608 bytes; a smaller file is left untouched.
            if (fileSize > 8 * 1024 * 1024) {
                // Points the logger at the same path again, then writes a fresh header so the new
                // content starts with one.
                L.setLogFile(logFile.path)
                Utils.writeLogHeader()
            }
        }
    }

    /**
     * Turns logging to file on or off.
     */
    fun setupFileLogging(isLogfileEnabled: Boolean) {
        if (isLogfileEnabled) {
            L.openLogFile(
                File(Utils.getLogDir(), LogFiles.getLogFileName()).path,
                true
            )
            // The level is saved before it is raised so the off branch can restore it: a level of
            // 3 is saved as 3, raised to 6, and set back to 3 when logging is disabled.
            savedLogLevel = L.getLevel()
            if (L.getLevel() < 6) {
                L.setLevel(6)
            }
            Utils.writeLogHeader()
            // Runs after the header is written, so a file already over the limit is reset and gets
            // a second header.
            trimLogFile()
        } else {
            L.setLogFile(null)
            L.setLevel(savedLogLevel)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The restart helper process only relaunches the app, so none of the setup below runs in
        // it.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return
        }

        AppContext.init(this)

        // Must come after AppContext.init and before the first read of settings, systemInfo or
        // prefs below.
        AppInjector.injectApp(this)

        initEventBus()
        // Firebase is initialized before Crashlytics and Analytics, which both read from the
        // default Firebase app.
        initFirebase()
        setupCrashlytics()
        initFirebaseAnalytics()

        // Apply theme
        applyThemeMode()

        // These callbacks feed the companion counters; isInForeground compares startCount with
        // stopCount.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumeCount++
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                pauseCount++
                currentActivity = null
            }

            override fun onActivityStarted(activity: Activity) {
                ++startCount
            }

            override fun onActivityStopped(activity: Activity) {
                ++stopCount
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })

        // Notification channels are created here, not in a screen, because background syncs can
        // post notifications before any screen opens.
        StartupTasks.run()
        // Background syncs post notifications before any screen opens
        NotificationHelper.createNotificationChannels()

        // File logging is forced on during the first run, so the first session is always logged to
        // a file.
        setupFileLogging(settings.isFirstTime() || settings.isLogfileEnabled)

        L.info("totalMem = {} MB", systemInfo.totalMem / (1024 * 1024))
        L.info("memoryClass = {} MB", systemInfo.memoryClass)
        L.info("largeMemoryClass = {} MB", systemInfo.largeMemoryClass)

        if (DozeUtils.isIgnoringBatteryOptimizations2()) {
            L.info("Doze: battery not optimized")
        } else {
            L.info("Doze: battery optimized")
        }

        val installedAt = System.currentTimeMillis()
        val firstInstalledAt = prefs.getLong("PREF_FIRST_INSTALLED_AT", -1)
        // A value of zero or less means unset, so the first install time is written once and kept
        // on later starts.
        if (firstInstalledAt <= 0) {
            prefs.edit().putLong("PREF_FIRST_INSTALLED_AT", installedAt).apply()
        }

        installedVersionCode = prefs.getInt("PREF_INSTALLED_VERSION_CODE", -1)
        // On a first run the stored value is -1, so any version code counts as an upgrade and
        // lastUpdatedAt is set then too.
        val upgraded = systemInfo.versionCode > installedVersionCode

        if (upgraded) {
            settings.setLastUpdatedAt(installedAt)
        }
        // Written on every start, so the next start compares against this run's version.
        prefs.edit().putInt("PREF_INSTALLED_VERSION_CODE", systemInfo.versionCode).apply()

        if (systemInfo.isTestEnvironment) {
            SyncSettings.resetDefaults()
        } else if (upgraded) {
            // Applies only when upgrading from a version code below 24030800; an interval under 2
            // hours (7,200,000 ms), such as 1 hour, is raised to 2 hours, while 0 or less is left
            // alone.
            if (installedVersionCode < 24030800) {
                val autosyncInterval = settings.getAutosyncInterval()
                if (autosyncInterval > 0 && autosyncInterval < 2 * AlarmManager.INTERVAL_HOUR) {
                    settings.setAutosyncInterval(2 * AlarmManager.INTERVAL_HOUR)
                }
            }
        }

        // Migrate the legacy power source setting
        val powerSources = prefs.getString("PREF_AUTOSYNC_POWER_SOURCES", null)
        // Only the value "ac" maps to charging-only; any other stored value becomes false. The old
        // key is removed, so the migration runs once.
        if (powerSources != null) {
            prefs.edit()
                .putBoolean("PREF_AUTOSYNC_CHARGING_ONLY", powerSources == "ac")
                .remove("PREF_AUTOSYNC_POWER_SOURCES")
                .apply()
        }

        // Migrate the legacy SSID lists to the Wi-Fi allow/deny lists
        val wifiWhitelist = prefs.getString("PREF_AUTOSYNC_SSID_WHITELIST", null)
        // Copied and removed together, so on later starts the old key is absent and the allowlist
        // is not overwritten.
        if (wifiWhitelist != null) {
            prefs.edit()
                .putString("PREF_AUTOSYNC_WIFI_ALLOWLIST", wifiWhitelist)
                .remove("PREF_AUTOSYNC_SSID_WHITELIST")
                .apply()
        }
        val wifiBlacklist = prefs.getString("PREF_AUTOSYNC_SSID_BLACKLIST", null)
        // Same one-time move as the allowlist, for the denied networks.
        if (wifiBlacklist != null) {
            prefs.edit()
                .putString("PREF_AUTOSYNC_WIFI_DENYLIST", wifiBlacklist)
                .remove("PREF_AUTOSYNC_SSID_BLACKLIST")
                .apply()
        }

        // Setup cellular upload/download max file size
        if (prefs.getLong("PREF_UPLOAD_MAX_FILE_SIZE_3G", -1) == -1L) {
            // -1 marks an unset cellular limit, which starts equal to the general upload limit;
            // once stored, it is no longer copied.
            settings.setUploadMaxFileSize3g(settings.getUploadMaxFileSize())
        }
        if (prefs.getLong("PREF_DOWNLOAD_MAX_FILE_SIZE_3G", -1) == -1L) {
            settings.setDownloadMaxFileSize3g(settings.getDownloadMaxFileSize())
        }

        // Scheduled after all migrations, so the job sees the updated settings.
        AppStarterJob.scheduleSelf()
        initAppSetId()

        PurchaseCatalog.INSTANCE.getInstance()

        // Runs last, once settings and context are ready.
        DocFile.validateSdCardMappings()
    }

    fun resetLogFile() {
        L.openLogFile(File(Utils.getLogDir(), LogFiles.getLogFileName()).path, true)
    }

    private fun initAppSetId() {
        try {
            val client = AppSet.getClient(applicationContext)
            // The ID arrives asynchronously, so installId is set only after onCreate has returned.
            // setupCrashlytics already ran and recorded whatever installId held then.
            client.appSetIdInfo.addOnSuccessListener { info ->
                val scope = info.scope
                val id = info.id
                L.info("AppSet ID: {}, scope: {}", id, scope)
                // The prefix tells apart IDs shared across the developer's apps from IDs scoped to
                // this app.
                if (scope == AppSetIdInfo.SCOPE_DEVELOPER) {
                    Installation.installId = "dev-$id"
                } else {
                    Installation.installId = "app-$id"
                }
            }
        } catch (ex: Exception) {
            // Reported only when the crash handler step ran, since only then has Crashlytics been
            // set up by this class.
            if (isCrashHandlerInstalled) {
                Firebase.crashlytics.recordException(ex)
            }
        }
    }

    private fun initEventBus() {
        // installDefaultEventBus fails if a default bus already exists, so the flag keeps a second
        // onCreate in the same process from installing again.
        if (eventBusInitialized) return
        val logger: Logger = EventBusLogger()
        // With throwSubscriberException(true), an exception thrown by a subscriber is rethrown to
        // the code that posted the event. The generated index spares EventBus from finding
        // subscriber methods by reflection.
        EventBus.builder()
            .logger(logger)
            .logNoSubscriberMessages(false)
            .sendNoSubscriberEvent(false)
            .throwSubscriberException(true)
            .addIndex(EventBusIndex())
            .installDefaultEventBus()
        eventBusInitialized = true
    }

    private fun initFirebase() {
        val apiKey = getString(R.string.firebase_api_key)
        // fromResource returns null when the resources lack Firebase settings; the !! then throws
        // and onCreate stops.
        var options = FirebaseOptions.fromResource(this)
        // Keeps every option from resources but replaces the API key with the app's own string
        // resource.
        options = FirebaseOptions.Builder(options!!)
            .setApiKey(apiKey)
            .build()
        FirebaseApp.initializeApp(this, options)
    }

    private fun initFirebaseAnalytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(AppContext.getContext())
        firebaseAnalytics.setUserProperty("upgrade", systemInfo.upgradeInfo)
        // Collection follows the user's usage statistics setting every time the app starts.
        firebaseAnalytics.setAnalyticsCollectionEnabled(settings.isSendUsageStats())
    }

    /**
     * Sends every EventBus message to the app logger at error level, whatever its Level.
     */
    private class EventBusLogger : Logger {
        override fun log(level: Level, message: String) {
            L.error("(EventBus) {}", message)
        }

        override fun log(level: Level, message: String, throwable: Throwable) {
            L.error("(EventBus) {}", message, throwable)
        }
    }

    /**
     * WorkManager reads this through Configuration.Provider when it initializes, setting its
     * minimum log level to INFO.
     */
    override val workManagerConfiguration: Configuration
        get() {
            val loggingLevel = android.util.Log.INFO
            return Configuration.Builder()
                .setMinimumLoggingLevel(loggingLevel)
                .build()
        }

    companion object {
        /**
         * Process-wide, so it outlives any single Application instance within the process.
         */
        private var eventBusInitialized = false

        private var resumeCount = 0L
        private var pauseCount = 0L

        /** Current activity in the foreground */
        @SuppressLint("StaticFieldLeak")
        private var currentActivity: Activity? = null

        /** Whether the app is in the foreground based on current activity count */
        val isInForeground: Boolean
            get() = startCount > stopCount

        /**
         * Incremented in onActivityStarted and onActivityStopped; when one screen opens another,
         * the new start comes before the old stop, so the difference stays above zero, for example
         * 2 starts against 1 stop.
         */
        private var startCount = 0L
        private var stopCount = 0L

        /** Ensure crash handler is installed only once */
        private val crashHandlerInstalled = AtomicBoolean(false)

        /**
         * True once setupCrashlytics has run in this process, whether from onCreate or from
         * dieWithMessage.
         */
        val isCrashHandlerInstalled: Boolean
            get() = crashHandlerInstalled.get()

        fun applyThemeMode() {
            // Light forces day mode and both dark variants force night mode; any other value
            // follows the system.
            when (SyncSettings.getSettings().getTheme()) {
                SyncSettings.Theme.LIGHT_THEME -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                SyncSettings.Theme.DARK_THEME, SyncSettings.Theme.BLACK_THEME -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

                else -> {
                    // Android 10 (API 29) and later have a system dark mode to follow; older
                    // versions switch to night mode when battery saver is on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                    }
                }
            }
        }

        /**
         * Relaunch this app. Use with caution!
         */
        fun relaunchApp() {
            // Force shutdown and relaunch
            try {
                // If the rebirth fails with IllegalStateException, the process exits with status 0
                // and is not restarted.
                ProcessPhoenix.triggerRebirth(AppContext.getContext())
            } catch (ex: IllegalStateException) {
                L.error("Can't relaunch app, unexpected exception", ex)
                // Exit anyway...
                exitProcess(0)
            }
        }

        /**
         * Initializes AppContext and Firebase itself, since the app's onCreate may not have done
         * so.
         */
        private fun dieWithMessage(appContext: Context, message: String) {
            // Any failure while reporting is logged and ignored, so the process still reaches
            // exitProcess.
            try {
                AppContext.init(appContext)
                FirebaseApp.initializeApp(appContext)
                setupCrashlytics()
                L.error("{}", message)
                if (isCrashHandlerInstalled) {
                    Firebase.crashlytics.recordException(UninitializedAppException(message))
                }
            } catch (ex: Exception) {
                L.error("Unexpected exception when trying to report crash", ex)
            }
            // Never returns; the process ends with status 0 whether or not the report was sent.
            exitProcess(0)
        }

        /**
         * Setup default handler to catch non-fatal crashes
         */
        private fun setupCrashlytics() {
            // getAndSet makes only the first caller do the setup, even when onCreate and
            // dieWithMessage both call this.
            if (!crashHandlerInstalled.getAndSet(true)) {
                val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
                // With no existing default handler nothing is wrapped, but the custom keys below
                // are still set.
                if (previousHandler != null) {
                    Thread.setDefaultUncaughtExceptionHandler(
                        FilteringExceptionHandler(previousHandler)
                    )
                }
                val info = SystemInfo.getInstance()
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.setCustomKey("packageName", info.packageName)
                // 1048576 is bytes per MB, so the key holds whole megabytes, like the log line in
                // onCreate.
                crashlytics.setCustomKey("totalMem", info.totalMem / 1048576)
                crashlytics.setCustomKey("memoryClass", info.memoryClass)
                crashlytics.setCustomKey("largeMemoryClass", info.largeMemoryClass)
                if (info.installer != null) {
                    crashlytics.setCustomKey("installer", info.installer!!)
                }
                crashlytics.setCustomKey("installId", Installation.installId)
                if (info.sigDigest != null) {
                    crashlytics.setCustomKey("sigDigest", info.sigDigest!!)
                }
                crashlytics.setCustomKey("upgrade", info.upgradeInfo)
                crashlytics.setCustomKey("manufacturer", info.manufacturer)
                crashlytics.setCustomKey("modelCode", info.modelCode)
                crashlytics.setCustomKey("modelName", info.modelName)
                crashlytics.setCustomKey("buildNumber", info.buildNumber)
                if (info.kernelVersion != null) {
                    crashlytics.setCustomKey("kernelVersion", info.kernelVersion!!)
                }
                crashlytics.setCustomKey("batteryOptimized", !DozeUtils.isIgnoringBatteryOptimizations2())
            }
        }

        private class FilteringExceptionHandler(
            private val delegate: Thread.UncaughtExceptionHandler
        ) : Thread.UncaughtExceptionHandler {

            override fun uncaughtException(t: Thread, e: Throwable) {
                // Remote-service and dead-object errors are only recorded, and the handler returns
                // without calling the delegate or exiting.
                if (isRemoteServiceException(e) || isDeadObjectException(e)) {
                    // Don't kill the app, instead log it to help investigation
                    Firebase.crashlytics.recordException(e)
                } else if (isFinalizerTimeout(e) || isIncompatibleClassChange(e)) {
                    // Exit, but log it
                    Firebase.crashlytics.recordException(e)
                    // These two kinds are recorded as non-fatal, then the process exits without
                    // passing them to the previous handler.
                    exitProcess(0)
                } else {
                    // Warn Firebase, exit..
                    delegate.uncaughtException(t, e)
                    // All other errors go to the previous handler first; the exit then ensures the
                    // process ends even if that handler returns.
                    exitProcess(0)
                }
            }

            /**
             * Walks the whole cause chain, so a matching exception wrapped inside another one
             * still counts.
             */
            private fun isRemoteServiceException(ex: Throwable): Boolean {
                var throwable: Throwable? = ex
                while (throwable != null) {
                    // Compared by class name, so the check does not need to reference these
                    // Android classes directly.
                    val className = throwable::class.java.name
                    if ("android.app.RemoteServiceException" == className) {
                        return true
                    }
                    if ("android.app.RemoteServiceException\$CannotDeliverBroadcastException" == className) {
                        return true
                    }
                    throwable = throwable.cause
                }
                return false
            }

            /**
             * Also walks the cause chain, matching either of the two system exception names.
             */
            private fun isDeadObjectException(ex: Throwable): Boolean {
                var throwable: Throwable? = ex
                while (throwable != null) {
                    val className = throwable::class.java.name
                    if ("android.os.DeadObjectException" == className) {
                        return true
                    }
                    if ("android.os.DeadSystemException" == className) {
                        return true
                    }
                    throwable = throwable.cause
                }
                return false
            }

            private fun isFinalizerTimeout(ex: Throwable): Boolean {
                // Only the top-level exception is checked, with no walk through causes, and its
                // message must contain the finalize timeout text.
                if ("java.util.concurrent.TimeoutException" != ex::class.java.name) return false
                val message = ex.message ?: return false
                return message.contains(".finalize() timed out after")
            }

            private fun isIncompatibleClassChange(ex: Throwable): Boolean {
                // Matches the exact class name only, so subclasses of this error are not caught
                // here.
                return "java.lang.IncompatibleClassChangeError" == ex::class.java.name
            }
        }

        /**
         * Reports to Crashlytics and exits the process if the app wasn't initialized
         * or the context's application is not a SyncApp.
         */
        @JvmStatic
        fun init(context: Context) {
            // Kept for callers that need a static, Java-visible entry point.
            verifyAppInstance(context)
        }

        /** True while a screen of the app is shown, so a login screen can be opened directly. */
        @JvmStatic
        fun isLoggedIn(): Boolean = isInForeground

        @JvmStatic
        fun verifyAppInstance(context: Context) {
            // dieWithMessage ends the process, so code after it runs only when AppContext is
            // ready.
            if (!AppContext.isReady()) {
                dieWithMessage(context, "SyncApp wasn't initialized. Die!")
            }

            var application: Application? = null
            // Only activities and services expose their application; for any other context this
            // stays null and only the readiness check applies.
            when (context) {
                is Activity -> application = context.application
                is Service -> application = context.application
            }
            // A null application skips this check instead of ending the process.
            if (application != null && application !is SyncApp) {
                dieWithMessage(
                    context,
                    application.javaClass.name + " is not SyncApp instance. Die!"
                )
            }
        }

        /**
         * Gives the Crashlytics report a clear type with the die message as its text.
         */
        private class UninitializedAppException(message: String) : Exception(message)
    }
}
