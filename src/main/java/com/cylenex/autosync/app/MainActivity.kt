/*
 * Runs the app's main screen, a ViewPager2 of status, sync history, folder pair and about or
 * upgrade pages, shown either under a bottom navigation bar or under a tab strip depending on the
 * package name checked in onCreate. onCreate builds one of the two layouts and the pager, then
 * sets up interstitial ads, the in-app update manager and the permission helper. onStart sends the
 * user to setup or login when needed, registers for EventBus events and may start a Play in-app
 * update flow. onResume refreshes sync state and works through a chain of dialogs and prompts,
 * running the later ones only while none of the earlier dialogs is open. Page changes drive the
 * floating buttons, the sync history visibility flag, analytics screen views and interstitial ads,
 * and a private extension below supplies the "sync now" confirmation used by the buttons and by
 * onResume.
 */
package com.cylenex.autosync.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.theme.MaterialComponentsViewInflater
import com.google.android.play.core.install.InstallState
import com.cylenex.autosync.settings.SettingsActivity
import com.cylenex.autosync.settings.SettingsSupportFragment
import com.cylenex.autosync.setup.SetupActivity
import com.cylenex.autosync.status.StatusFragment
import com.cylenex.autosync.sync.SyncConditions
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.autosync.sync.SyncScheduler
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.ads.AdUtils
import com.cylenex.autosync.syncevent.SyncEventFragment
import com.cylenex.autosync.util.DozeUtils
import com.cylenex.autosync.util.Utils
import com.cylenex.autosync.app.PermissionRequestDelegate
import com.cylenex.autosync.app.LocationRequestDelegate
import com.cylenex.autosync.app.AppUpdateCheck
import com.cylenex.autosync.app.Brand
import com.cylenex.autosync.app.AppConfig
import org.greenrobot.eventbus.ThreadMode
import com.cylenex.autosync.settings.MoreFragment
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.applock.AppLocker
import androidx.appcompat.app.AlertDialog
import com.cylenex.autosync.iab.AbstractBillingHelper
import com.cylenex.autosync.util.AppContext
import com.cylenex.logging.L
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.cylenex.autosync.R
import app.auth.ui.ContentMainBinding
import org.greenrobot.eventbus.EventBus
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.play.core.install.InstallStateUpdatedListener
import app.auth.ui.MainPhoneBinding
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cylenex.autosync.app.NotificationHelper
import com.cylenex.autosync.ads.InterstitialAds
import com.cylenex.autosync.setup.NotificationPermissionDialog
import com.cylenex.autosync.app.BottomDialog
import com.cylenex.autosync.dialog.FreeTrialWarning as PromptGate
import com.cylenex.autosync.app.AppEvents.RequestFocusSyncHistoryTab as RequestFocusSyncHistoryTabEvent
import androidx.core.content.res.ResourcesCompat
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import org.greenrobot.eventbus.Subscribe
import com.cylenex.autosync.util.AsyncExec
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Also listens for shared preference changes, to react to folder and swipe settings, and for Play
 * install state updates, to react to a finished update download.
 */
class MainActivity : BaseActivity(), SharedPreferences.OnSharedPreferenceChangeListener,
    InstallStateUpdatedListener {

    /**
     * One instance of each page lives as long as the activity; FragmentTabAdapter derives its item
     * ids from these instances, so they must not be replaced while the pager is attached.
     */
    private val statusFragment: StatusFragment = StatusFragment()
    private val syncEventFragment: SyncEventFragment = SyncEventFragment()
    private val folderPairsFragment: SyncPairsFragment = SyncPairsFragment()
    private val aboutFragment: MoreFragment = MoreFragment()

    /**
     * Assigned in onCreate and used in onStart, showUpdateAvailable and onDestroy, so none of
     * those may run before onCreate has reached the factory call.
     */
    private lateinit var appUpdateManager: AppUpdateManager
    private var permissionsHandler: PermissionRequestDelegate? = null
    /**
     * Built with the activity at construction time, so location permission requests in
     * requestWifiNamePermissions can use it before onCreate's own delegates exist.
     */
    private val permissionLauncher: LocationRequestDelegate = LocationRequestDelegate(this)
    /**
     * Holds the dialog returned by permissionsHandler.showDialog in onResume; while it is non-null
     * the prompt chain at the end of onResume does not run.
     */
    private var updateDialog: Dialog? = null
    private var pendingDialog: BottomDialog? = null
    /**
     * Set to whatever NotificationPermissionDialog.show returns and cleared by the callback passed
     * to it, so it is non-null only while that dialog is tracked.
     */
    private var promoDialog: Dialog? = null
    /**
     * Non-null only while the "enable location service" bottom dialog is on screen; both of its
     * buttons and a later resume with the service on reset it to null.
     */
    private var locationServiceDialog: BottomDialog? = null
    /**
     * Read in setUpBottomNavigation and registered as a listener in onCreate, so it must be
     * initialized before onCreate gets there, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences
    lateinit var syncState: SyncState

    /**
     * Epoch millis before which no new location prompt is shown; the starting 0 lets the first
     * check prompt right away.
     */
    private var locationPromptTime: Long = 0

    /**
     * Time the last review flow finished; as a plain instance field it starts at 0 again whenever
     * the activity is recreated.
     */
    private var reviewPromptTime: Long = 0

    private var interstitialAds: InterstitialAds? = null

    /**
     * Keeps the first onPageSelected after setup from showing an interstitial, so only pages the
     * user moves to later can trigger one.
     */
    private var firstSelection: Boolean = true

    /**
     * Set by detectBatteryOptimizationKill in onCreate and consumed once by
     * showBatteryOptimizationWarning in onResume.
     */
    private var batteryKillDetected: Boolean = false

    /**
     * Set by whichever setup method onCreate runs; updateActionButtons, updateSyncButtons,
     * logScreenView and others dereference it with !!, so it must be set before they are called.
     */
    private var fragmentPager: ViewPager2? = null
    private var pagerAdapter: FragmentTabAdapter? = null

    // Exactly one of these is set, depending on the layout chosen in onCreate
    private var phoneBinding: MainPhoneBinding? = null
    private var tabletBinding: ContentMainBinding? = null

    /**
     * Dark and black themes both map to appThemeDark; every other theme value uses the light
     * appTheme.
     */
    override fun applyTheme() {
        if (settings.getTheme() == SyncSettings.Theme.DARK_THEME || settings.getTheme() == SyncSettings.Theme.BLACK_THEME) {
            setTheme(R.style.appThemeDark)
        } else {
            setTheme(R.style.appTheme)
        }
    }

    /**
     * Called by the update manager registered in onCreate; only the downloaded status leads to
     * showUpdateAvailable, other statuses are ignored.
     */
    override fun onStateUpdate(installState: InstallState) {
        // 11: update has been downloaded
        if (installState.installStatus() == 11) {
            showUpdateAvailable()
        }
    }

    /**
     * Only the in-app update request code is handled here; a cancel is recorded through
     * AppUpdateCheck, OK needs nothing further, and any other result is logged as a failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IN_APP_UPDATE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                L.debug("User declined to update app")
                AppUpdateCheck.recordUpdateDeclined()
            } else if (resultCode != Activity.RESULT_OK) {
                L.error("Update flow failed! Result code: $resultCode")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Runs only while registered on EventBus, between onStart and onStop, which is after onCreate
     * has assigned interstitialAds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppConfigUpdated(event: AppConfig.ConfigUpdated) {
        interstitialAds!!.preloadAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the application instance is checked before any of the
        // base activity's setup.
        SyncApp.verifyAppInstance(this)

        super.onCreate(savedInstanceState)

        // MaterialComponentsViewInflater.a.a(this): dynamic colours, which material 1.2.1 (the version aapt 1 builds) lacks

        detectBatteryOptimizationKill()
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // An exact match with this package id picks the phone layout with bottom navigation; any
        // other package name gets the tab layout.
        if (TextUtils.equals("com.cylenex.autosync", packageName)) {
            setUpBottomNavigation()
            // Restores the page saved in onSaveInstanceState, falling back to the status page; for
            // example a saved navSyncHistory moves the pager to page 1.
            selectNavigationDestination(
                savedInstanceState?.getInt(
                    STATE_SELECTED_NAVIGATION_DESTINATION_ID,
                    R.id.navStatus
                ) ?: R.id.navStatus
            )
        } else {
            // The tab layout restores no saved destination, so the pager opens on its first page.
            setUpTabLayout()
        }
        // Registered after the layout exists, because onSharedPreferenceChanged reads
        // fragmentPager and the sync buttons.
        prefs.registerOnSharedPreferenceChangeListener(this)

        AppLocker.checkLock(this)

        // interstitialAds and permissionsHandler are dereferenced with !! in onResume, the
        // page callbacks and the event handlers, so they must be assigned here in onCreate.
        interstitialAds = InterstitialAds.getOrCreateInstance()
        // The instance is fetched unconditionally so later !! uses are non-null, but an ad is only
        // preloaded when AdUtils allows ads.
        if (AdUtils.canLoadAds()) {
            interstitialAds!!.preloadAd()
        }

        appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.registerListener(this)

        permissionsHandler = PermissionRequestDelegate(this)
    }

    override fun onDestroy() {
        appUpdateManager.unregisterListener(this)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    /**
     * Each handled menu id consumes the event by returning true; unknown ids go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        val id: Int = item.itemId
        if (id == R.id.syncMenuItem) {
            requestSyncOrPermission()
            return true
        }
        if (id == R.id.menuSettings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        if (id == R.id.menuSupport) {
            SettingsSupportFragment.showDialog(this)
            return true
        }
        if (id == R.id.menuUpgrade) {
            Brand.startUpgradeActivity(this)
            return true
        }
        if (id == R.id.menuPurchaseLicense) {
            try {
                // The license activity is looked up by name at run time, so if the class cannot be
                // loaded or started the failure is only logged and the item still counts as
                // handled.
                val clazz: Class<*> =
                    Class.forName("com.cylenex.autosync.app.PurchaseLicenseActivity")
                startActivity(Intent(this, clazz))
            } catch (e: Exception) {
                L.error("Can't open license activity", e)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * On the tablet layout the pager is moved directly; on the phone layout selecting the
     * navigation item lets its listener move the pager, so both views stay in step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRequestFocusSyncHistoryTab(event: RequestFocusSyncHistoryTabEvent) {
        val tablet: ContentMainBinding? = tabletBinding
        if (tablet != null) {
            tablet.fragmentPager.setCurrentItem(
                1,
                true
            )
        } else
            phoneBinding!!.bottomNavigation.setSelectedItemId(R.id.navSyncHistory)
        syncEventFragment.scrollToTop()
    }

    /**
     * Passes results to the permission delegate first, then asks the scheduler to recheck
     * monitoring because granted permissions can change what may be scheduled.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        permissionsHandler!!.onPermissionsResult(requestCode, permissions, grantResults)

        // status of one or more permissions has changed; reschedule
        SyncScheduler.checkMonitoringAndUpdateScheduleAsync()
    }

    /**
     * Order matters here: early returns for an upgraded tab layout or a disabled app skip
     * everything after them, and the final prompt chain depends on the dialogs opened above it.
     */
    override fun onResume() {
        super.onResume()

        if (systemInfo.isProVersion()) {
            val tablet: ContentMainBinding? = tabletBinding
            if (tablet != null) {
                val adapter = tablet.fragmentPager.adapter
                // Four tablet pages means the upgrade page was added while the app was not yet
                // pro, so a pro version now signals an upgrade made since the layout was built;
                // onResume stops after the alert.
                if (adapter != null && adapter.itemCount == 4) {
                    Brand.showAlert(this, getString(R.string.messageUpgradeDetected))
                    return
                }
            }
        }

        logVpnState()

        NotificationHelper.createNotificationChannels()

        // Marks the app as in the foreground and reloads sync state before isUninstallRequired and
        // the button updates read it.
        syncState.setForeground(true)
        syncState.refresh()
        if (syncState.isUninstallRequired()) {
            // The dialog cannot be cancelled, so its only way out is the uninstall button, which
            // finishes this activity.
            AlertDialog.Builder(this)
                .setTitle(R.string.titleAppDisabled)
                .setMessage(R.string.messageAppDisabled)
                .setPositiveButton(R.string.actionUninstall) { _, _ -> this@MainActivity.onUninstallClick() }
                .setCancelable(false)
                .show()
            return
        }
        // The phone layout sets its title per page in onPageSelected, so only the tablet layout
        // uses the brand title here.
        if (phoneBinding == null) {
            setTitle(Brand.titleText)
        }

        if (AdUtils.canLoadAds()) {
            interstitialAds!!.preloadAd()
        }
        updateSyncButtons()

        // With all permissions granted, any open permission dialog is closed and the notification
        // permission dialog is offered; otherwise the permission dialog is shown again unless one
        // is already on screen.
        if (PermissionRequestDelegate.hasAllPermissions()) {
            if (updateDialog?.isShowing == true) updateDialog!!.dismiss()
            updateDialog = null
            promoDialog = NotificationPermissionDialog.show(this) { _ -> promoDialog = null }
        } else {
            if (updateDialog == null) {
                updateDialog = permissionsHandler!!.showDialog()
            } else if (!updateDialog!!.isShowing) {
                updateDialog = permissionsHandler!!.showDialog()
            }
        }

        NotificationHelper.cancelNotification(213)
        NotificationHelper.cancelNotification(214)
        // May open the location service dialog, which the following check then sees and which
        // suppresses the prompt chain for this resume.
        requestWifiNamePermissions()

        if (updateDialog == null
            && promoDialog == null
            && locationServiceDialog == null
            && pendingDialog == null
        ) {
            // Either the first-sync prompt is shown, when no sync has ever run, pairs exist and
            // conditions allow a sync, or the battery warning, the PromptGate warning and the
            // review request are tried in turn, each running only when the one before showed
            // nothing.
            if (syncState.lastSyncTime() == 0L
                && FolderPair.getAll().isNotEmpty()
                && SyncConditions.isReadyToSync
            ) {
                Utils.showSyncPrompt(this, null, null)
            } else if (!showBatteryOptimizationWarning()
                && !PromptGate.showWarning(this)
            ) {
                requestReviewIfEligible()
            }
            // Rescheduling happens only on resumes that reach the prompt chain, whatever that
            // chain ends up showing.
            SyncScheduler.checkMonitoringAndUpdateScheduleAsync()
        }
        statusFragment.refresh(this)

        // Folder pair reload runs through AsyncExec, off the main thread, so a slow read does not
        // hold up resume.
        AsyncExec.execute {
            folderPairsFragment.reload()
        }
    }

    /**
     * Only the phone layout saves its selected destination; onCreate reads this key only on that
     * layout.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        phoneBinding?.let {
            outState.putInt(STATE_SELECTED_NAVIGATION_DESTINATION_ID, it.bottomNavigation.selectedItemId)
        }
    }


    /**
     * Folder list changes update the add button; the swipe setting is applied live, but only once
     * a pager exists.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == "PREF_SYNC_FOLDERS") {
            updateSyncButtons()
        } else if (key == "PREF_SWIPE_TO_SWITCH_TAB" && fragmentPager != null) {
            val swipe: Boolean =
                prefs.getBoolean("PREF_SWIPE_TO_SWITCH_TAB", false)
            fragmentPager!!.isUserInputEnabled = swipe
        }
    }

    /**
     * EventBus registration comes first and is undone in onStop, so the subscriber methods receive
     * events only while the activity is started.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)

        // go to setup activity if necessary info is missing
        if (systemInfo.needsSetup()) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        // With no remote account the login activity from Brand replaces this one, just as a
        // missing setup leads to SetupActivity.
        if (RemoteAccount.countAccounts() == 0) {
            startActivity(Intent(this, Brand.loginActivityClass))
            finish()
            return
        }

        updateSyncEventVisibility()
        updateActionButtons()

        // The update check runs only for a newer version that is either immediate, or flexible and
        // still allowed to ask; a flexible update the user declined earlier can be skipped through
        // shouldAskToUpdate.
        if (AppUpdateCheck.isUpdateNewer
            && (AppUpdateCheck.isImmediateUpdate
                || AppUpdateCheck.isFlexibleUpdate && AppUpdateCheck.shouldAskToUpdate())
        ) {
            val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.getAppUpdateInfo()
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                // 11: update has been downloaded
                if (appUpdateInfo.installStatus() == 11) {
                    showUpdateAvailable()
                }

                // 1: immediate update, 0: flexible update
                val isUpdateTypeFlexible: Int =
                    if (AppUpdateCheck.isImmediateUpdate) 1 else 0
                // 2: update available
                if (appUpdateInfo.updateAvailability() == 2
                    && appUpdateInfo.isUpdateTypeAllowed(isUpdateTypeFlexible)
                ) {
                    startUpdateFlow(appUpdateInfo, isUpdateTypeFlexible)
                }
            }
        }
    }

    /**
     * The sync history page is marked not visible before unsubscribing, matching
     * updateSyncEventVisibility, which turns it back on from page changes.
     */
    override fun onStop() {
        syncEventFragment.setVisible(false)
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Sync start and stop swap the sync and stop buttons through updateActionButtons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncStartStop(event: SyncState.StartStopEvent) {
        updateActionButtons()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpgradeDetectedEvent(event: AbstractBillingHelper.UpgradeDetectedEvent) {
        Brand.showAlert(this, getString(R.string.messageUpgradeDetected))
    }

    /**
     * Three fixed pages are added, plus an UpgradeFragment with showMenu set when the app is not
     * pro; that fourth page is what onResume counts when it checks for an upgrade.
     */
    private fun setUpTabLayout() {
        val binding = ContentMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        tabletBinding = binding

        setSupportActionBar(binding.toolbar)
        binding.syncNowButton.setOnClickListener {
            requestSyncOrPermission()
        }
        binding.stopSyncButton.setOnClickListener {
            requestSyncOrPermission()
        }
        binding.addFolderPairButton.setOnClickListener {
            EventBus.getDefault().post(SyncPairsFragment.AddSyncPairEvent())
        }

        val adapter = FragmentTabAdapter(this)
        pagerAdapter = adapter
        adapter.addFragment(statusFragment)
        adapter.addFragment(syncEventFragment)
        adapter.addFragment(folderPairsFragment)
        if (!systemInfo.isProVersion()) {
            val advanceSettingsFragment: Fragment = UpgradeFragment()
            val args = Bundle()
            args.putBoolean("showMenu", true)
            advanceSettingsFragment.arguments = args
            adapter.addFragment(advanceSettingsFragment)
        }

        fragmentPager = binding.fragmentPager
        fragmentPager!!.adapter = pagerAdapter
        // Each page change logs a screen view, updates sync history visibility and buttons, and
        // shows an interstitial from the second selection on, when ads are allowed.
        fragmentPager!!.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                logScreenView()

                updateSyncEventVisibility()
                updateActionButtons()
                if (AdUtils.canLoadAds() && !firstSelection) {
                    interstitialAds!!.showAd(this@MainActivity)
                }
                firstSelection = false
            }
        })

        val tabLayout = binding.tabs
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        // Only selecting the sync history tab (position 1) scrolls that list to the top; unselect
        // and reselect do nothing.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 1) {
                    syncEventFragment.scrollToTop()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        // The mediator builds one tab per adapter page and asks configureTabTitle for each title.
        TabLayoutMediator(
            tabLayout,
            fragmentPager!!
        ) { tab, position -> configureTabTitle(tab, position) }.attach()
    }

    /**
     * Positions 0 to 3 map to the four possible pages; any other position returns early and leaves
     * the tab without text.
     */
    private fun configureTabTitle(tab: TabLayout.Tab, position: Int) {
        val titleId: Int
        when (position) {
            0 -> titleId = R.string.tabStatus
            1 -> titleId = R.string.tabSyncHistory
            2 -> titleId = R.string.labelFolderPairs
            3 -> titleId = R.string.tabUpgrade
            else -> return
        }
        tab.setText(titleId)
    }


    /**
     * Does nothing on the tablet layout. Choosing the page already shown scrolls it to the top and
     * expands the app bar, otherwise the pager moves; for example navSyncHistory on page 1
     * scrolls, on page 0 switches to 1. The about page only switches, never scrolls.
     */
    private fun selectNavigationDestination(itemId: Int) {
        if (phoneBinding == null)
            return

        if (itemId == R.id.navStatus) {
            if (fragmentPager!!.currentItem == 0) {
                statusFragment.scrollToTop()
                phoneBinding!!.appBarLayout.setExpanded(true, true)
            } else {
                fragmentPager!!.currentItem = 0
            }
        } else if (itemId == R.id.navSyncHistory) {
            if (fragmentPager!!.currentItem == 1) {
                syncEventFragment.scrollToTop()
                phoneBinding!!.appBarLayout.setExpanded(true, true)
            } else {
                fragmentPager!!.currentItem = 1
            }
        } else if (itemId == R.id.navFolderPairs) {
            if (fragmentPager!!.currentItem == 2) {
                folderPairsFragment.scrollToTop()
                phoneBinding!!.appBarLayout.setExpanded(true, true)
            } else {
                fragmentPager!!.currentItem = 2
            }
        } else if (itemId == R.id.navAbout) {
            if (fragmentPager!!.currentItem != 3) {
                fragmentPager!!.currentItem = 3
            }
        }
    }

    /**
     * All four pages are always added here, so the phone layout never shows the upgrade page and
     * the pro check in onResume does not apply to it.
     */
    private fun setUpBottomNavigation() {
        val binding = MainPhoneBinding.inflate(layoutInflater)
        setContentView(binding.root)
        phoneBinding = binding
        setSupportActionBar(binding.toolbar)

        binding.syncNowButton.setOnClickListener {
            requestSyncOrPermission()
        }
        binding.stopSyncButton.setOnClickListener {
            requestSyncOrPermission()
        }
        binding.addFolderPairButton.setOnClickListener {
            EventBus.getDefault().post(SyncPairsFragment.AddSyncPairEvent())
        }

        val adapter = FragmentTabAdapter(this)
        pagerAdapter = adapter
        adapter.addFragment(statusFragment)
        adapter.addFragment(syncEventFragment)
        adapter.addFragment(folderPairsFragment)
        adapter.addFragment(aboutFragment)

        val pager = binding.fragmentPager
        pager.adapter = pagerAdapter
        fragmentPager = pager
        // Swiping between pages is off unless the preference is set; onSharedPreferenceChanged
        // updates it later.
        pager.isUserInputEnabled = prefs.getBoolean("PREF_SWIPE_TO_SWITCH_TAB", false)

        // Returning true lets the navigation bar mark the item as selected.
        val navSelectListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
            selectNavigationDestination(item.itemId)
            true
        }
        binding.bottomNavigation.setOnNavigationItemSelectedListener(navSelectListener)
        // Keeps the navigation bar and title in line with the pager when the page changes by swipe
        // or by code.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                logScreenView()

                updateSyncEventVisibility()
                updateActionButtons()
                // keep the navigation listener from reacting to the programmatic selection
                binding.bottomNavigation.setOnNavigationItemSelectedListener(null)
                // Each page selects its matching navigation item and title; any position outside 0
                // to 3 keeps the current item and uses the app title.
                val titleRes: Int = when (position) {
                    // First tab
                    0 -> {
                        binding.bottomNavigation.setSelectedItemId(R.id.navStatus)
                        R.string.titleStatus
                    }
                    // Second tab
                    1 -> {
                        binding.bottomNavigation.setSelectedItemId(R.id.navSyncHistory)
                        R.string.titleSyncHistory
                    }
                    // Third tab
                    2 -> {
                        binding.bottomNavigation.setSelectedItemId(R.id.navFolderPairs)
                        R.string.labelFolderPairs
                    }
                    3 -> {
                        binding.bottomNavigation.setSelectedItemId(R.id.navAbout)
                        R.string.titleApp
                    }
                    else -> R.string.titleApp
                }
                setTitle(titleRes)
                // The listener is attached again only after the programmatic selection above,
                // which keeps selectNavigationDestination from running twice.
                binding.bottomNavigation.setOnNavigationItemSelectedListener(navSelectListener)
                binding.appBarLayout.setExpanded(true, true)
                if (AdUtils.canLoadAds() && !firstSelection) {
                    interstitialAds!!.showAd(this@MainActivity)
                }
                firstSelection = false
            }
        })
    }

    /**
     * On pages 0 and 1 exactly one of sync and stop is shown, depending on isSyncing, and the add
     * button is hidden; page 2 hides both and leaves the add button to updateSyncButtons; every
     * other page hides all three.
     */
    private fun updateActionButtons() {
        val pos: Int = fragmentPager!!.currentItem

        val tablet: ContentMainBinding? = tabletBinding
        if (tablet != null) {
            when (pos) {
                0, 1 -> {
                    if (syncState.isSyncing()) {
                        tablet.syncNowButton.hide()
                        tablet.stopSyncButton.show()
                    } else {
                        tablet.syncNowButton.show()
                        tablet.stopSyncButton.hide()
                    }
                    tablet.addFolderPairButton.hide()
                }

                2 -> {
                    tablet.syncNowButton.hide()
                    tablet.stopSyncButton.hide()
                    updateSyncButtons()
                }

                else -> {
                    tablet.syncNowButton.hide()
                    tablet.stopSyncButton.hide()
                    tablet.addFolderPairButton.hide()
                }
            }
        } else {
            phoneBinding?.let {
                when (pos) {
                    0, 1 -> {
                        if (syncState.isSyncing()) {
                            it.syncNowButton.hide()
                            it.stopSyncButton.show()
                        } else {
                            it.syncNowButton.show()
                            it.stopSyncButton.hide()
                        }
                        it.addFolderPairButton.hide()
                    }

                    2 -> {
                        it.syncNowButton.hide()
                        it.stopSyncButton.hide()
                        updateSyncButtons()
                    }

                    else -> {
                        it.syncNowButton.hide()
                        it.stopSyncButton.hide()
                        it.addFolderPairButton.hide()
                    }
                }
            }
        }
    }

    /**
     * Acts only on the folder pairs page (2). The add button shows when the app is pro or no pair
     * exists yet, and all permissions are granted; for example a free version with one pair hides
     * it.
     */
    private fun updateSyncButtons() {
        if (fragmentPager!!.currentItem != 2)
            return // folder page doesn't show
        val tabletBinding = this.tabletBinding
        if (tabletBinding != null) {
            if ((systemInfo.isProVersion()
                        || FolderPair.getAll().isEmpty())
                &&
                PermissionRequestDelegate.hasAllPermissions()
            ) {
                tabletBinding.addFolderPairButton.show()
            } else {
                tabletBinding.addFolderPairButton.hide()
            }
        } else {
            phoneBinding?.let {
                if ((systemInfo.isProVersion()
                            || FolderPair.getAll().isEmpty())
                    &&
                    PermissionRequestDelegate.hasAllPermissions()
                ) {
                    it.addFolderPairButton.show()
                } else {
                    it.addFolderPairButton.hide()
                }

            }
        }
    }

    /**
     * Only page 1 counts as visible for the sync history fragment; onStop resets this to false.
     */
    private fun updateSyncEventVisibility() {
        val pos: Int = fragmentPager!!.currentItem
        syncEventFragment.setVisible(pos == 1)
    }

    /**
     * Page order is insertion order; fragments must be added before the adapter is given to the
     * pager, because nothing here notifies it of later changes.
     */
    private class FragmentTabAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        private val fragments: ArrayList<Fragment>

        init {
            fragments = ArrayList()
        }

        override fun getItemCount(): Int {
            return fragments.size
        }

        override fun createFragment(position: Int): Fragment {
            return getFragment(position)
        }

        // Ids follow the fragment instances, so fragments restored from an earlier activity no
        // longer match and are dropped, and createFragment supplies the current ones.
        override fun getItemId(position: Int): Long {
            return fragments.get(position).hashCode().toLong()
        }

        /**
         * Uses the same hash-based ids as getItemId, so only fragments of the current list count
         * as present.
         */
        override fun containsItem(itemId: Long): Boolean {
            return fragments.any { it.hashCode().toLong() == itemId }
        }

        fun addFragment(fragment: Fragment) {
            fragments.add(fragment)
        }

        fun getFragment(position: Int): Fragment {
            return fragments.get(position)
        }
    }

    /**
     * With autosync on, an activity created within 5 seconds of app start and more than a day
     * (86,400,000 ms) after install is treated as a possible kill; for example start 2 s ago and
     * install 3 days ago matches. The warning flag is set only when battery optimization is not
     * ignored, and the event is logged either way.
     */
    private fun detectBatteryOptimizationKill() {
        if (SyncConditions.isAutosyncEnabled) {
            val now: Long = System.currentTimeMillis()
            if (now - (AppContext.app() as SyncApp).appStartTime < 5000
                // at least 1 day after install
                && now - systemInfo.installTime > 24 * 3600000L
            ) {
                L.warn("App was killed by battery optimization?")
                val params: MutableMap<String, String> = HashMap()
                if (!DozeUtils.isIgnoringBatteryOptimizations2()) {
                    batteryKillDetected = true
                    params["batteryOptimization"] = "true"
                } else {
                    params["batteryOptimization"] = "false"
                }
                Utils.logAnalyticsEvent("app_kill", params)
            }
        }
    }

    /**
     * getActiveNetwork needs API 23, so older devices log nothing; a missing capabilities object
     * counts as no VPN.
     */
    private fun logVpnState() {
        if (Build.VERSION.SDK_INT >= 23) {
            val connMgr: ConnectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: Network? = connMgr.getActiveNetwork()
            if (activeNetwork == null) {
                L.debug("No active network")
            } else {
                val capabilities: NetworkCapabilities? =
                    connMgr.getNetworkCapabilities(activeNetwork)
                L.debug(
                    "VPN in use: {}",
                    (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                )
            }
        }
    }

    /**
     * Logs the current page's fragment class simple name as both screen name and screen class in
     * Firebase Analytics.
     */
    private fun logScreenView() {
        val pos: Int = fragmentPager!!.currentItem
        val fragment: Fragment = pagerAdapter!!.getFragment(pos)
        val bundle: Bundle = Bundle()
        val name: String = fragment.javaClass.getSimpleName()
        bundle.putString("screen_name", name)
        bundle.putString("screen_class", name)
        (AppContext.app() as SyncApp).firebaseAnalytics.logEvent("screen_view", bundle)
    }

    /**
     * Returns true only when it showed a location prompt or the location service dialog; false
     * covers both "nothing needed" and "still missing background access".
     */
    private fun requestWifiNamePermissions(): Boolean {
        if (!SyncConditions.hasNetworkRestrictions()) {
            L.debug("MainActivity.requestPermissionsToAccessWifiName: don't need location access for WiFi name")
            return false // no location or background location access needed
        }

        val granted: Boolean = LocationRequestDelegate.hasLocationPermission()
        val backgroundGranted: Boolean = LocationRequestDelegate.hasBackgroundLocationPermission()
        val locationServiceEnabled: Boolean = LocationRequestDelegate.isLocationServiceEnabled()
        // From API 29 onward, network restrictions need background location access as well.
        val isBackgroundLocationRequired: Boolean = (Build.VERSION.SDK_INT >= 29)
                && SyncConditions.hasNetworkRestrictions()

        L.debug(
            "MainActivity.requestPermissionsToAccessWifiName: location access granted: {}",
            granted
        )
        L.debug(
            "MainActivity.requestPermissionsToAccessWifiName: background location access granted: {}",
            backgroundGranted
        )
        L.debug(
            "MainActivity.requestPermissionsToAccessWifiName: location service enabled: {}",
            locationServiceEnabled
        )

        // Once the location service is on, any leftover "enable location service" dialog is
        // closed.
        if (locationServiceEnabled) {
            // close the location service dialog if open
            if (locationServiceDialog != null) {
                locationServiceDialog!!.dismiss()
                locationServiceDialog = null
            }
        }

        val now: Long = System.currentTimeMillis()

        if (locationServiceEnabled) {
            // Prompts at most once per interval: a missing foreground permission is requested
            // first, otherwise the background dialog is shown. For example a prompt at 10:00
            // blocks the next one until 16:00.
            if ((!granted || !backgroundGranted) && now > locationPromptTime) {
                L.debug("MainActivity.requestPermissionsToAccessWifiName: request location permission")
                if (!granted) {
                    permissionLauncher.requestPermission()
                } else {
                    permissionLauncher.showBackgroundPermissionDialog()
                }
                // next location permission prompt...
                locationPromptTime = now + LOCATION_PROMPT_INTERVAL
                return true
            }
        } else {
            // Cancel starts the interval, but opening settings does not, so if location is still
            // off on return the dialog appears again.
            if (locationServiceDialog == null && now > locationPromptTime) {
                L.debug("MainActivity.requestPermissionsToAccessWifiName: ask user to enable location service")
                locationServiceDialog = BottomDialog(this)
                locationServiceDialog!!.setMessage(R.string.messageEnableLocationService)
                locationServiceDialog!!.setSecondButton(R.string.actionOpenSettings) { _ ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    locationServiceDialog!!.dismiss()
                    locationServiceDialog = null
                }
                locationServiceDialog!!.setFirstButton(R.string.actionCancel) { _ ->
                    locationServiceDialog!!.dismiss()
                    locationServiceDialog = null
                    locationPromptTime = now + LOCATION_PROMPT_INTERVAL
                }
                locationServiceDialog!!.show()
                return true
            }
        }

        // Without the needed background access the scheduler is not asked to recheck.
        if (isBackgroundLocationRequired && !backgroundGranted) {
            L.debug("MainActivity.requestPermissionsToAccessWifiName: needs background location permission but doesn't have it")
            return false
        }

        SyncScheduler.checkMonitoringAndUpdateScheduleAsync()
        return false
    }

    /**
     * Asks for a review only when the cached config enables it, no review finished in the last 7
     * days (604,800,000 ms, which fits in Int) and sync reports no problems.
     */
    private fun requestReviewIfEligible() {
        val appSession: AppConfig? = AppConfig.getCachedConfig()
        if (appSession?.askForRating != true) {
            return
        }

        val now: Long = System.currentTimeMillis()
        if (now - reviewPromptTime < 7 * 24 * 3600 * 1000) {
            return  // reviewed less than 7 days ago.
        }

        val syncState = SyncState.get()
        if (syncState.problemCount() != 0) {
            return
        }

        L.debug("Request review flow...")

        val manager: ReviewManager = ReviewManagerFactory.create(this)
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener { taskInfoResult: Task<ReviewInfo> ->
            if (taskInfoResult.isSuccessful()) {
                val reviewInfo: ReviewInfo? = taskInfoResult.getResult()
                L.debug("ReviewInfo: {}", reviewInfo)
                if (reviewInfo != null) {
                    val flow = manager.launchReviewFlow(this@MainActivity, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                        L.debug("Review flow completed")
                        // The time is stored when the flow completes, so a failed ReviewInfo
                        // request leaves the next resume free to try again.
                        reviewPromptTime = System.currentTimeMillis()
                    }
                }
            } else {
                L.debug("Cannot get ReviewInfo", taskInfoResult.getException())
            }
        }
    }

    /**
     * Immediate updates install at once; flexible updates show an indefinite snackbar whose
     * restart action finishes the install.
     */
    private fun showUpdateAvailable() {
        if (AppUpdateCheck.isImmediateUpdate) {
            appUpdateManager.completeUpdate()
        } else {
            val snackbar: Snackbar = Snackbar.make(
                tabletBinding?.coordinatorLayout ?: phoneBinding!!.coordinatorLayout,
                R.string.messageUpdateDownloaded,
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction(
                R.string.actionRestart,
                { v: View? -> appUpdateManager.completeUpdate() })
            snackbar.setActionTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.snackbarAction,
                    null
                )
            )
            val view: View = snackbar.getView()
            // Allows up to five lines so a long message is not cut off.
            val text: TextView? = view.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)
            text?.setMaxLines(5)
            snackbar.show()
        }
    }

    /**
     * The result returns to onActivityResult under REQUEST_IN_APP_UPDATE; a failed intent send is
     * only logged.
     */
    private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo, isUpdateTypeFlexible: Int) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                this,
                AppUpdateOptions.defaultOptions(isUpdateTypeFlexible),
                REQUEST_IN_APP_UPDATE
            )
        } catch (ex: IntentSender.SendIntentException) {
            L.error("Failed to start app update flow", ex)
        }
    }

    /**
     * Both sync and stop buttons call this: a pending stop makes it a no-op, a running sync gets a
     * stop request, and otherwise the user is asked to confirm a sync.
     */
    private fun requestSyncOrPermission() {
        if (syncState.isStopRequested())
            return

        if (syncState.isSyncing()) {
            syncState.requestStop()
            syncState.notifyChanged()
        } else {
            // The interstitial is shown only after the user confirms the sync.
            Utils.showSyncPrompt(this, null) { _, _ ->
                interstitialAds!!.showAd(this)
            }
        }
    }

    private fun showBatteryOptimizationWarning(): Boolean {
        // Clearing the flag first means the snackbar appears at most once per kill detection, and
        // returning true stops the rest of onResume's prompt chain.
        if (batteryKillDetected) {
            // show the warning only once
            batteryKillDetected = false
            val snackbar: Snackbar = Snackbar.make(
                tabletBinding?.coordinatorLayout ?: phoneBinding!!.coordinatorLayout,
                R.string.messageBatteryOptimization, Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction(R.string.actionLearnMore) {
                val url = getString(R.string.batteryOptimizationHelpLink)
                Utils.openUrl(this, url)
            }
            snackbar.setActionTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.snackbarAction,
                    null
                )
            )
            val view: View = snackbar.getView()
            val text: TextView? = view.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)
            text?.setMaxLines(5)
            snackbar.show()
            return true
        }
        return false
    }

    /**
     * Opens the system uninstall screen for this package and finishes the activity so it does not
     * stay under that screen.
     */
    private fun onUninstallClick() {
        val intent = Intent(Intent.ACTION_DELETE)
        intent.setData(Uri.parse("package:$packageName"))
        startActivity(intent)
        finish()
    }

    companion object {
        // location prompt interval 6 hours
        private val LOCATION_PROMPT_INTERVAL: Long = TimeUnit.HOURS.toMillis(6)

        private const val REQUEST_IN_APP_UPDATE: Int = 1

        /**
         * Bundle key shared by onSaveInstanceState and onCreate.
         */
        private const val STATE_SELECTED_NAVIGATION_DESTINATION_ID: String =
            "selectedNavigationDestinationId"
    }
}

/**
 * Asks whether to sync now. On yes it starts a manual sync of the given folder pair, or of all
 * pairs when it is null, then calls onSync.
 */
private fun Utils.showSyncPrompt(
    activity: Activity,
    folderPair: FolderPair?,
    onSync: ((android.content.DialogInterface, Int) -> Unit)?
) {
    AlertDialog.Builder(activity)
        .setMessage(R.string.label_sync_now)
        .setPositiveButton(android.R.string.ok) { dialog, which ->
            if (folderPair != null) {
                // A single pair is synced by its id; otherwise a manual sync of everything is
                // started.
                SyncService.startSyncFor(com.cylenex.autosync.sync.SyncMode.MANUAL_SYNC, folderPair.id)
            } else {
                SyncService.startSync(com.cylenex.autosync.sync.SyncMode.MANUAL_SYNC)
            }
            // Runs only after OK and after the sync has been started; cancel closes the dialog
            // without calling it.
            onSync?.invoke(dialog, which)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
