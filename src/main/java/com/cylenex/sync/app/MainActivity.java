/*
 * Hosts the main tabbed screen: a ViewPager of status, sync history, synced folders and, for
 * unpaid users, upgrade pages, with start, stop and sync-folder buttons that updateTabControls
 * recomputes on page changes and sync start/stop events. onStart sends the user to setup,
 * permissions or account login and finishes while any of those is still needed; otherwise it
 * checks for an in-app update. onResume runs integrity, storage and startup-dialog checks and may
 * prompt the first sync, while SystemInfo flags decide how banner and interstitial ads load and
 * show. Event bus registration lasts from onStart to onStop, and preference and update listeners
 * from onCreate to onDestroy.
 */
package com.cylenex.sync.app;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.q;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.cylenex.autosync.app.AppConfig;
import com.cylenex.autosync.app.AppScreens;
import com.cylenex.autosync.app.AppUpdatePolicy;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.ForegroundTracker;
import com.cylenex.autosync.app.RequestPermissionsActivity;
import com.cylenex.autosync.app.RequestPermissionsFragment;
import com.cylenex.autosync.app.SyncApp;
import com.cylenex.autosync.app.UpgradeFragment;
import com.cylenex.autosync.applock.AppLock;
import com.cylenex.autosync.settings.SettingsActivity;
import com.cylenex.autosync.setup.SetupActivity;
import com.cylenex.autosync.status.StatusFragment;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.SyncConfig;
import com.cylenex.autosync.sync.SyncAccount;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.synclog.SyncLogFragment;
import com.cylenex.autosync.syncpairs.SyncPairsFragment;
import com.cylenex.autosync.util.StorageVolumes;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.autosync.util.UiUtil;
import com.cylenex.autosync.util.AppContextProvider;
import com.cylenex.autosync.util.PowerUtil;
import com.cylenex.onesyncv2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;

import tt.MainActivityBinding;
import tt.AdListenerBase;
import tt.AdHelper;
import tt.InterstitialAds;
import tt.ParentWritableChecker;
import tt.SdCardWritableChecker;
import tt.StartupDialog;
import tt.NoticeDialog;
import tt.UpgradeMonitor;
import tt.ra;
import tt.sa;
import tt.ta;
import tt.Logger;

public class MainActivity extends BaseActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener,
    com.google.android.play.core.install.b {
    SharedPreferences prefs;
    SystemInfo systemInfo;
    /**
     * Shared sync status record: onResume marks it active and refreshes it, and startOrStopSync
     * writes the start time and counters before saving.
     */
    SyncState syncState;

    private MainActivityBinding binding;
    private InterstitialAds adManager;
    private sa appUpdateManager;
    private boolean bannerAdEnabled;
    /**
     * Set only by the banner listener's onAdLoaded and cleared when AdHelper refuses ads; the
     * page-change listener shows the banner only while it is true.
     */
    private boolean bannerAdLoaded = false;
    /**
     * Time of the last successful banner load, 0 until one succeeds, so an onResume after a failed
     * load passes the 30-second check and retries.
     */
    private long lastAdLoadTime;
    /**
     * Set by checkBatteryOptimizationKill during onCreate and consumed by showBatteryWarning,
     * which clears it so the snackbar appears at most once per activity instance.
     */
    private boolean killedByBatteryOptimization = false;
    /**
     * Per-instance guards so ParentWritableChecker and SdCardWritableChecker each run at most once
     * rather than on every resume; a recreated activity starts with both false again.
     */
    private boolean upgradeFlowShown = false;
    private boolean otherSetupShown = false;
    /**
     * Request code passed to startUpdateFlow; onActivityResult matches it to separate the update
     * flow's result from other results, which go to super.
     */
    private static int updateRequestCode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SyncApp.initActivity(this);
        super.onCreate(savedInstanceState);

        // Runs before the first onResume, so the flag is already set when showBatteryWarning reads
        // it.
        checkBatteryOptimizationKill();
        androidx.appcompat.app.a actionBar = j();
        if (actionBar != null) {
            actionBar.d(false);
        }

        binding = (MainActivityBinding) setContentViewBinding(R.layout.main_activity);

        a(binding.toolbar);
        // setupViewPager must run before updateTabControls, which reads the pager's current item,
        // and before tabs.setupWithViewPager below, which takes its tab titles from the adapter.
        setupViewPager(binding.viewPager);
        updateTabControls();

        binding.startSyncButton.setOnClickListener(v -> startOrStopSync());
        binding.stopSyncButton.setOnClickListener(v -> startOrStopSync());
        binding.syncFolderButton.setOnClickListener((e) -> org.greenrobot.eventbus.c.d().b(new SyncPairsFragment.SyncFolderButtonEvent()));
        // On each page change: recompute button states, show the banner only if it is enabled,
        // allowed and already loaded, offer an interstitial, and report the page's fragment class
        // name to analytics.
        binding.viewPager.a(new ViewPager.n() {
            @Override
            public void b(int i) {
                updateTabControls();
                if (bannerAdEnabled && systemInfo.shouldShowBannerAds() && bannerAdLoaded) {
                    binding.adView.setVisibility(View.VISIBLE);
                } else {
                    binding.adView.setVisibility(View.GONE);
                }
                if (systemInfo.shouldShowInterstitialAds()) {
                    adManager.showIfReady();
                }
                // Analytics is skipped when there is no adapter or no app context, since both are
                // dereferenced below.
                if (binding.viewPager.getAdapter() == null || AppContextProvider.get() == null) {
                    return;
                }

                // Index i maps straight into the adapter's fragment list, whose order matches the
                // addFragment calls in setupViewPager.
                Fragment fragment = ((TabPagerAdapter) binding.viewPager.getAdapter()).c(i);
                AppContextProvider.get().getAnalytics().setCurrentScreen(MainActivity.this, fragment.getClass().getSimpleName(), fragment.getClass().getSimpleName());
            }
        });

        // Registered here and unregistered in onDestroy, so folder-button updates follow
        // preference changes for the whole activity lifetime.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        binding.tabs.setupWithViewPager(binding.viewPager);
        binding.tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        // A blank or whitespace-only banner id string turns the banner off entirely, whatever
        // SystemInfo says.
        bannerAdEnabled = !getString(R.string.admob_banner_id).trim().isEmpty();
        if (systemInfo.shouldInitMobileAds()) {
            MobileAds.initialize(this, getString(R.string.admob_app_id));
            MobileAds.setAppMuted(true);
        }

        if (bannerAdEnabled && systemInfo.shouldShowBannerAds()) {
            // The listener is attached before the first loadBannerAd so that onAdLoaded can record
            // the load time and reveal the view.
            binding.adView.setAdListener(new AdListenerBase("admain") {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerAdLoaded = true;
                    lastAdLoadTime = System.currentTimeMillis();
                    binding.adView.setVisibility(View.VISIBLE);
                }
            });
            loadBannerAd();
        } else {
            binding.adView.setVisibility(View.GONE);
        }

        // Fetched regardless of the ad flags, because onAppConfigUpdated and the sync dialog
        // callback call it without checking shouldShowInterstitialAds.
        adManager = InterstitialAds.getInstance();
        if (systemInfo.shouldShowInterstitialAds()) {
            adManager.load();
        }

        // appUpdateManager stays null below API 21, which is why onStart and onDestroy check it
        // before use; this activity is registered as its install state listener until onDestroy.
        if (Build.VERSION.SDK_INT >= 21) {
            appUpdateManager = ta.a(this);
            appUpdateManager.a(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.syncMenu:
                startOrStopSync();
                return true;
            case R.id.helpMenu:
                UiUtil.openUrl(this, AppScreens.getHelpUrl());
                return true;
            case R.id.upgrade: {
                AppScreens.openUpgrade(this);
                return true;
            }
            case R.id.settings: {
                Intent intentSettings = new Intent(this, SettingsActivity.class);
                startActivity(intentSettings);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate set up: the update listener, the preference listener, then the
        // banner view.
        if (appUpdateManager != null) {
            appUpdateManager.b(this);
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        binding.adView.destroy();
        super.onDestroy();
    }

    @org.greenrobot.eventbus.l(threadMode = ThreadMode.MAIN)
    public void onAppConfigUpdated(AppConfig.UpdatedEvent event) {
        // Reloads the interstitial after a config update; unlike onResume, this path does not
        // consult shouldShowInterstitialAds.
        adManager.load();
    }

    @org.greenrobot.eventbus.l(threadMode = ThreadMode.MAIN)
    public void onUpgradeDetectedEvent(UpgradeMonitor.UpgradeDetectedEvent event) {
        String message = getString(R.string.message_upgrade_confirmation);
        AppScreens.showUpgradeConfirmation(this, message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.adView.resume();

        // upgrade tab is still shown although the user has already upgraded
        if (systemInfo.isPaidUser() && Objects.requireNonNull(binding.viewPager.getAdapter()).a() == 4) {
            // Four pages means setupViewPager added the upgrade tab, which it does only for unpaid
            // users; once the user has paid, the confirmation is shown and the rest of onResume is
            // skipped.
            String message = getString(R.string.message_upgrade_confirmation);
            AppScreens.showUpgradeConfirmation(this, message);
            return;
        }

        ForegroundTracker.onForeground();

        // Marks the state active and refreshes it before integrityStatus and lastSyncStartTime are
        // read below.
        syncState.active = true;
        syncState.refresh();

        // A negative integrity status shows a non-cancelable dialog whose only button opens the
        // system uninstall screen for this package and then finishes; the rest of onResume is
        // skipped.
        if (syncState.integrityStatus < 0) {
            androidx.appcompat.app.b.a builder = new androidx.appcompat.app.b.a(this);
            builder.b(R.string.label_damaged_app_installation);
            builder.a(R.string.message_damaged_app_installation);
            builder.c(R.string.label_ok, (dialogInterface, i) -> {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                finish();
            });
            builder.a(false);
            builder.c();
            return;
        }

        if (!upgradeFlowShown) {
            ParentWritableChecker.check(this);
            upgradeFlowShown = true;
        }

        // The SD card check runs only when some storage volume is not writable, and at most once
        // per instance through otherSetupShown.
        if (!StorageVolumes.isAllWritable() && !otherSetupShown) {
            SdCardWritableChecker.check(this);
            otherSetupShown = true;
        }
        setTitle(systemInfo.getAppTitle());

        // Reloads the banner only when it is not already loading and more than 30000 ms have
        // passed since the last successful load; a resume 10 seconds after a load keeps the
        // current ad.
        if (bannerAdEnabled && systemInfo.shouldShowBannerAds() && !binding.adView.isLoading() && (System.currentTimeMillis() - lastAdLoadTime) > 30000 /* 30sec */) {
            loadBannerAd();
        }
        if (systemInfo.shouldShowInterstitialAds()) {
            adManager.load();
        }
        // Page 2 is the synced folders page, the only page whose folder button state comes from
        // updateSyncFolderButton.
        if (binding.viewPager.getCurrentItem() == 2) {
            updateSyncFolderButton();
        }

        StartupDialog.showIfNeeded(this);
        NoticeDialog.checkIfNeeded(this);

        // Prompts a first sync only when neither the startup nor the notice dialog is up, no sync
        // has ever started (lastSyncStartTime is 0, which startOrStopSync replaces with the
        // current time) and at least one sync account exists.
        if (!StartupDialog.isShowing(this) && !NoticeDialog.isShowing(this) && syncState.lastSyncStartTime == 0 && SyncAccount.getAll().size() > 0) {
            UiUtil.showSyncDialog(this, null);
        }

        // Does nothing unless the onCreate check set killedByBatteryOptimization.
        showBatteryWarning();
    }

    /**
     * When AdHelper forbids ads, clears bannerAdLoaded and hides the view, so the page-change
     * listener will not reveal the banner again.
     */
    private void loadBannerAd() {
        if (AdHelper.canShowAds()) {
            binding.adView.loadAd(AdHelper.buildAdRequest());
        } else {
            this.bannerAdLoaded = false;
            binding.adView.setVisibility(View.GONE);
        }
    }

    private void showBatteryWarning() {
        if (this.killedByBatteryOptimization) {
            this.killedByBatteryOptimization = false;
            // Indefinite snackbar whose More info action opens the battery saving help URL; the
            // text view is allowed up to five lines so the long message is not cut short.
            Snackbar snackbar = Snackbar.a(binding.mainLayout, R.string.message_battery_saving_kills_autosync, Snackbar.LENGTH_INDEFINITE);
            snackbar.a(R.string.label_more_info, (v) -> UiUtil.openUrl(MainActivity.this, getString(R.string.battery_saving_warning_snackbar_url)));
            snackbar.e(getResources().getColor(R.color.snackbar_action_text_color));

            TextView snackbarTextView = snackbar.g().findViewById(R.id.snackbar_text);
            if (snackbarTextView != null) {
                snackbarTextView.setMaxLines(5);
            }
            snackbar.l();
        }
    }

    @org.greenrobot.eventbus.l(threadMode = ThreadMode.MAIN)
    public void onSyncStartStop(SyncState.StartStopEvent e) {
        // Received only while registered, between onStart and onStop, so the buttons follow sync
        // start and stop from any source.
        updateTabControls();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers before the redirect checks below; because a finished activity still passes
        // through onStop, the unregister there stays balanced.
        org.greenrobot.eventbus.c.d().c(this);

        if (settings.isSetupNeeded()) {
            Intent setupIntent = new Intent(this, SetupActivity.class);
            startActivity(setupIntent);
            finish();
            return;
        }

        if (!RequestPermissionsFragment.hasRequiredPermissions()) {
            Intent setupIntent = new Intent(this, RequestPermissionsActivity.class);
            startActivity(setupIntent);
            finish();
            return;
        }

        // Stays true when no remote account exists or none is logged in; one logged-in account is
        // enough to skip login.
        boolean setupRequired = true;
        for (RemoteAccount remote : RemoteAccount.getAll()) {
            if (remote.isLoggedIn()) {
                setupRequired = false;
            }
        }

        if (setupRequired) {
            AppScreens.startAccountLogin(this);
            finish();
            return;
        }

        updateTabControls();

        // Update checks need the manager (API 21 and up) and the policy's consent; a flexible
        // update also needs the prompt to be allowed.
        if (appUpdateManager != null && AppUpdatePolicy.isUpdateCheckEnabled()) {
            if (AppUpdatePolicy.isImmediateUpdate() || (AppUpdatePolicy.isFlexibleUpdate() && AppUpdatePolicy.isUpdatePromptAllowed())) {
                appUpdateManager.b().a(appUpdateInfo -> {
                    // 11: update already downloaded
                    if (appUpdateInfo.j() == 11) {
                        showUpdateSnackbar();
                    }

                    // The same immediate or flexible choice, as 1 or 0, goes to both the
                    // availability check and startUpdateFlow.
                    boolean isImmediate = AppUpdatePolicy.isImmediateUpdate();
                    // 2: update available
                    if (appUpdateInfo.m() == 2
                        && appUpdateInfo.a(isImmediate ? 1 : 0)) {
                        startUpdateFlow(appUpdateInfo, isImmediate ? 1 : 0);
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        binding.adView.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        org.greenrobot.eventbus.c.d().d(this);
        super.onStop();
    }

    /**
     * Page indexes follow setupViewPager order: pages 0 and 1 choose between the start and stop
     * buttons by SyncState.isSyncRunning(), page 2 treats both alike and defers the folder button
     * to updateSyncFolderButton, and any other page, such as the upgrade tab at 3, gives all three
     * buttons the same call.
     */
    private void updateTabControls() {
        int currentItem = binding.viewPager.getCurrentItem();
        switch (currentItem) {
            case 0:
            case 1:
                if (SyncState.isSyncRunning()) {
                    binding.startSyncButton.b();
                    binding.stopSyncButton.e();
                } else {
                    binding.startSyncButton.e();
                    binding.stopSyncButton.b();
                }
                binding.syncFolderButton.b();
                break;
            case 2:
                binding.startSyncButton.b();
                binding.stopSyncButton.b();
                updateSyncFolderButton();
                break;
            default:
                binding.startSyncButton.b();
                binding.stopSyncButton.b();
                binding.syncFolderButton.b();
        }
    }

    private void updateSyncFolderButton() {
        // Depends on being paid or having no sync account yet, and on the app lock being open; an
        // unpaid user with one account takes the else branch even when unlocked.
        if ((systemInfo.isPaidUser() || SyncAccount.getAll().size() < 1) && AppLock.isUnlocked()) {
            binding.syncFolderButton.e();
        } else {
            binding.syncFolderButton.b();
        }
    }

    private void startOrStopSync() {
        // Ignored while a sync is starting, so it neither stops nor restarts that sync.
        if (SyncState.isSyncStarting()) {
            return;
        }
        if (SyncState.isSyncRunning()) {
            SyncState.requestStop();
            syncState.save();
        } else {
            // Resets the last-run statistics and saves them before the dialog appears; the
            // dialog's callback offers the interstitial ad.
            syncState.active = true;
            syncState.lastSyncStartTime = System.currentTimeMillis();
            syncState.lastSyncEndTime = 0;
            syncState.lastSyncFileCount = 0;
            syncState.save();

            UiUtil.showSyncDialog(this, (dialogInterface, i) -> adManager.showIfReady());
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // A limit of 4 keeps every page (there are at most four) alive off screen, so fragments
        // are not recreated when switching tabs.
        viewPager.setOffscreenPageLimit(4);
        TabPagerAdapter adapter = new TabPagerAdapter(f());
        adapter.addFragment(new StatusFragment(), getString(R.string.label_status));
        adapter.addFragment(new SyncLogFragment(), getString(R.string.label_sync_history));
        adapter.addFragment(new SyncPairsFragment(), getString(R.string.label_synced_folders));
        // The upgrade page is added only for unpaid users and always last, so a four-page adapter
        // means it is present, which onResume relies on.
        if (!systemInfo.isPaidUser()) {
            Fragment upgradeFragment = new UpgradeFragment();
            Bundle args = new Bundle();
            args.putBoolean("showMenu", true);
            upgradeFragment.setArguments(args);
            adapter.addFragment(upgradeFragment, getString(R.string.label_upgrade));
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only folder list changes matter, and only while page 2 is shown; on other pages the
        // button is set by updateTabControls when the page changes.
        if (key.equals("PREF_SYNC_FOLDERS") && binding.viewPager.getCurrentItem() == 2) {
            updateSyncFolderButton();
        }
    }

    /**
     * Install state callback registered in onCreate; state code 11 takes the same path as the
     * downloaded case checked in onStart.
     */
    @Override
    public void a(com.google.android.play.core.install.a state) {
        if (state.c() == 11) {
            showUpdateSnackbar();
        }
    }

    private void showUpdateSnackbar() {
        // In flexible mode the user confirms through an Install action; in immediate mode the same
        // appUpdateManager call runs at once with no snackbar.
        if (!AppUpdatePolicy.isImmediateUpdate()) {
            Snackbar snackbar = Snackbar.a(binding.mainLayout, R.string.notification_new_app_version_downloaded, Snackbar.LENGTH_INDEFINITE);
            snackbar.a(R.string.label_install, (v) -> appUpdateManager.a());
            snackbar.e(getResources().getColor(R.color.snackbar_action_text_color));

            TextView snackbarTextView = snackbar.g().findViewById(R.id.snackbar_text);
            if (snackbarTextView != null) {
                snackbarTextView.setMaxLines(5);
            }
            snackbar.l();
        } else {
            appUpdateManager.a();
        }
    }

    private void startUpdateFlow(ra appUpdateInfo, int updateType) {
        // A SendIntentException is logged and otherwise ignored, so the activity keeps running
        // without the update.
        try {
            appUpdateManager.a(appUpdateInfo, updateType, this, updateRequestCode);
        } catch (IntentSender.SendIntentException e) {
            Logger.error("Failed to start app update flow", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED is recorded as a declined update in AppUpdatePolicy; other codes except
        // RESULT_OK are only logged, and RESULT_OK needs no action.
        if (requestCode == updateRequestCode) {
            if (resultCode == RESULT_CANCELED) {
                Logger.debug("User declined to update app", new Object[0]);
                AppUpdatePolicy.onUpdateDeclined();
            } else if (resultCode != RESULT_OK) {
                Logger.error("Update flow failed! Result code: " + resultCode, new Object[0]);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // check if the app was killed by android due to battery optimization
    private void checkBatteryOptimizationKill() {
        if (SyncConfig.isAutoSyncEnabled()) {
            long currentTimeMillis = System.currentTimeMillis();
            // Milliseconds since the start time recorded by the app context.
            long afterBoot = currentTimeMillis - AppContextProvider.get().getStartTime();

            // check if the current time is within 5 sec of the recorded start time
            if (afterBoot < 5000) {
                // check if the difference between current and last time update is more than a day
                if ((currentTimeMillis - settings.getLastSyncTime()) > 86400000) {
                    // Example: the app started 3 s ago, the last sync was 2 days ago (172800000
                    // ms, over 86400000) and battery optimization is not ignored, so the flag is
                    // set for showBatteryWarning in onResume.
                    if (!PowerUtil.isIgnoringBatteryOptimizations()) {
                        Logger.info("App was killed by battery optimization?");
                        killedByBatteryOptimization = true;
                    }
                }
            }
        }
    }

    /**
     * Pager adapter backed by two parallel lists; addFragment keeps fragments and titles at
     * matching indexes, and setupViewPager adds every page before setAdapter.
     */
    private static class TabPagerAdapter extends q {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(androidx.fragment.app.m fragmentManager) {
            super(fragmentManager);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * Returns the page at position; an index outside the added range throws
         * IndexOutOfBoundsException from the list.
         */
        @Override
        public Fragment c(int position) {
            return fragments.get(position);
        }

        /**
         * Page count, which onResume compares with 4 to detect the upgrade tab.
         */
        @Override
        public int a() {
            return fragments.size();
        }

        /**
         * Title for the tab at position, which TabLayout reads after setupWithViewPager.
         */
        @Override
        public CharSequence a(int position) {
            return titles.get(position);
        }
    }
}
