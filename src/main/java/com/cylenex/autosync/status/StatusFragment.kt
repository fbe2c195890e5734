/*
 * A status screen that hosts the sync status, recent changes, account info and ad cards, and keeps
 * them current. Its dependencies are injected on attach. EventBus events are received between
 * onStart and onStop, and preference changes between onResume and onPause; each event refreshes
 * only the cards it affects. onResume may show a blocking exit dialog and then kill the process.
 * refresh(activity) checks each logged-in account off the main thread and posts
 * RemoteAccountUpdated, which in turn refreshes accountInfoView.
 */
package com.cylenex.autosync.status

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Process
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.cylenex.autosync.app.AppConfig
import com.cylenex.autosync.app.AppEvents
import com.cylenex.autosync.app.BaseActivity
import com.cylenex.autosync.app.SyncMenuItemUpdater
import com.cylenex.autosync.di.AppInjector
import com.cylenex.autosync.sync.SyncItemDb
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.sync.remote.AuthRemoteException
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.databinding.StatusFragmentBinding
import com.cylenex.autosync.R
import com.cylenex.logging.L
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.cylenex.autosync.util.SystemInfo
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.ThreadMode
import com.cylenex.autosync.util.AsyncExec

class StatusFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreateView. onDestroy and scrollToTop check isInitialized because they can run when
     * no view was created; the other callbacks use it directly.
     */
    private lateinit var binding: StatusFragmentBinding

    /**
     * Stays null until the menu is created in onCreateMenu.
     */
    private var menuItem: MenuItem? = null

    @Inject
    lateinit var hostActivity: Activity

    @Inject
    lateinit var prefs: SharedPreferences

    @Inject
    lateinit var systemInfo: SystemInfo

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection happens here, so the fields above are set before onCreateView and every later
        // callback.
        AppInjector.injectObject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = StatusFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        if (this::binding.isInitialized) {
            binding.adCardView.destroy()
        }
        super.onDestroy()
    }

    override fun onPause() {
        binding.adCardView.pause()
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    /**
     * This overload handles RemoteAccountUpdated, and the one below with the same name handles
     * RemoteAccountAdded; EventBus picks the method by parameter type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteAccountUpdated(event: AppEvents.RemoteAccountUpdated) {
        binding.accountInfoView.refresh()
    }

    override fun onResume() {
        super.onResume()
        binding.adCardView.resume()

        // The dialog cannot be cancelled, and its button has no listener, so pressing it only
        // closes the dialog; the process is killed in the background either way.
        if (SyncItemDb.isExitRequired()) {
            MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_message)
                .setPositiveButton(R.string.exit_dialog_button, null)
                .setCancelable(false)
                .show()

            // Runs on AsyncExec so that the five-second sleep does not block the main thread.
            AsyncExec.execute {
                killProcessDelayed()
            }
        }

        // Removed again in onPause, so preference changes only arrive while the fragment is
        // resumed.
        prefs.registerOnSharedPreferenceChangeListener(this)
        refreshViews()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Only the sync folders key affects this screen; a null key never matches.
        if ("PREF_SYNC_FOLDERS" == key) {
            binding.syncStatusView.refresh()
        }
    }

    override fun onStart() {
        super.onStart()

        // EventBus throws when the same subscriber registers twice, so a repeat is recorded to
        // Crashlytics instead of crashing the app.
        if (EventBus.getDefault().isRegistered(this)) {
            Firebase.crashlytics.recordException(
                IllegalStateException("Can't register same object as EventBus subscriber twice")
            )
        } else {
            EventBus.getDefault().register(this)
        }

        // Brings the menu item up to date, since start/stop events were not received while the
        // fragment was stopped.
        SyncMenuItemUpdater.update(menuItem)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncStartStop(event: SyncState.StartStopEvent) {
        SyncMenuItemUpdater.update(menuItem)
    }

    /**
     * The SyncState itself is posted as the event, and both counter cards read from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncStateChanged(state: SyncState) {
        binding.syncStatusView.refresh()
        binding.recentChangesView.refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupMenu()
    }

    private fun killProcessDelayed() {
        try {
            // The dialog stays up for about five seconds. An interrupt only ends the wait early,
            // and the kill still follows.
            Thread.sleep(5000)
        } catch (ignore: InterruptedException) {
        }
        // SIGNAL_KILL sent to its own pid ends the process at once, with no further lifecycle
        // callbacks.
        Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL)
    }

    private fun setupMenu() {
        // The provider is tied to the view lifecycle at RESUMED, so the menu is added only while
        // the view is resumed and goes away when it leaves that state.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returning false leaves every item selection to other handlers.
                return false
            }

            override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {
                // Clearing first drops items that other providers put in the menu before this one
                // inflates status_menu.
                menu.clear()
                inflater.inflate(R.menu.status_menu, menu)

                this@StatusFragment.menuItem = menu.findItem(R.id.syncMenuItem)
                SyncMenuItemUpdater.update(this@StatusFragment.menuItem)

                if (systemInfo.hideExtraMenuItem()) {
                    menu.removeItem(R.id.extraMenuItem)
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun refreshViews() {
        binding.syncStatusView.refresh()
        binding.recentChangesView.refresh()
        binding.accountInfoView.refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppConfigUpdated(event: AppConfig.ConfigUpdated) {
        binding.syncStatusView.refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteAccountUpdated(event: AppEvents.RemoteAccountAdded) {
        binding.accountInfoView.refresh()
    }

    /**
     * Smooth scroll to the top over 500 ms; it does nothing if no view has been created.
     */
    fun scrollToTop() {
        if (this::binding.isInitialized) {
            binding.nestedScrollView.smoothScrollTo(0, 0, 500)
        }
    }

    /**
     * Starts one coroutine per logged-in account in the activity's lifecycleScope, so the checks
     * end with the activity. The network work runs on Dispatchers.IO. Posting from that thread is
     * fine, because the subscribers above receive events on the main thread. Any exception other
     * than AuthRemoteException is only logged, and the account is left unchanged.
     */
    fun refresh(activity: BaseActivity) {
        for (remoteAccount in RemoteAccount.getAllAccounts()) {
            if (remoteAccount.isLoggedIn()) {
                activity.lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        try {
                            // verifyConnection reads the account info again. If the account has
                            // lost access, its credentials and cached info are cleared (which
                            // logs it out) and saved, so a stale account is not shown again.
                            try {
                                remoteAccount.verifyConnection()
                                remoteAccount.save()
                                EventBus.getDefault().post(AppEvents.RemoteAccountUpdated(remoteAccount))
                            } catch (e: AuthRemoteException) {
                                L.warn("User probably revoked app access: {}", remoteAccount.getAccountId())
                                remoteAccount.clearCredentials()
                                remoteAccount.save()
                                EventBus.getDefault().post(AppEvents.RemoteAccountUpdated(remoteAccount))
                            }
                        } catch (e: Exception) {
                            L.warn("Error fetching account info: {}", e.message)
                        }
                    }
                }
            }
        }
    }
}
