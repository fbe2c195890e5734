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
import com.cylenex.autosync.app.AppSession
import com.cylenex.autosync.sync.SyncItemDb
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.util.SystemInfo
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.ThreadMode
import app.auth.ui.Account
import app.auth.ui.AccountEvent
import app.auth.ui.AccountUpdatedEvent
import app.auth.ui.BaseActivity
import app.auth.ui.DialogBuilder
import app.auth.ui.Injector
import app.auth.ui.Logger2
import app.auth.ui.MenuIds
import app.auth.ui.ResourceIds
import app.auth.ui.StatusFragmentBinding
import app.auth.ui.SyncMenuItemUpdater
import app.auth.ui.TaskRunner
import app.auth.ui.ViewIds
import app.auth.ui.Yh
import app.auth.ui.ng
import app.auth.ui.zO

class StatusFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var binding: StatusFragmentBinding

    private var menuItem: MenuItem? = null

    @Inject
    lateinit var activity: Activity

    @Inject
    lateinit var prefs: SharedPreferences

    @Inject
    lateinit var systemInfo: SystemInfo

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs in onAttach so prefs, systemInfo and activity are set before onCreateView and
        // onResume use them.
        Injector.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = StatusFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        // onDestroy can run without onCreateView having set binding, so the access is guarded.
        if (this::binding.isInitialized) {
            binding.lifecycleView.destroy()
        }
        super.onDestroy()
    }

    override fun onPause() {
        binding.lifecycleView.pause()
        // Paired with the registration in onResume, so preference changes reach this fragment only
        // while it is resumed.
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    @zO(threadMode = ThreadMode.MAIN)
    fun onRemoteAccountUpdated(event: AccountUpdatedEvent) {
        binding.accountInfo.refresh()
    }

    override fun onResume() {
        super.onResume()
        binding.lifecycleView.resume()

        // The dialog cannot be cancelled and its button does nothing. The process is killed 5
        // seconds later whatever the user does.
        if (SyncItemDb.isExitRequired()) {
            DialogBuilder(requireActivity())
                .setTitle(ResourceIds.exitDialogTitle)
                .setMessage(ResourceIds.exitDialogMessage)
                .setPositiveButton(ResourceIds.exitDialogButton, null)
                .setCancelable(false)
                .show()

            // killProcessDelayed blocks for 5 seconds, so it must not run on the main thread.
            TaskRunner.execute {
                killProcessDelayed()
            }
        }

        // refreshViews runs after registering, so changes made while paused are picked up.
        prefs.registerOnSharedPreferenceChangeListener(this)
        refreshViews()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Only the folder list depends on this key.
        if ("PREF_SYNC_FOLDERS" == key) {
            binding.syncFolders.refresh()
        }
    }

    override fun onStart() {
        super.onStart()

        if (Yh.d().k(this)) {
            Firebase.crashlytics.recordException(
                IllegalStateException("Can't register same object as EventBus subscriber twice")
            )
        } else {
            Yh.d().q(this)
        }

        // menuItem stays null until onCreateMenu sets it, and onCreateMenu repeats this update.
        SyncMenuItemUpdater.update(menuItem)
    }

    override fun onStop() {
        Yh.d().s(this)
        super.onStop()
    }

    @zO(threadMode = ThreadMode.MAIN)
    fun onSyncStartStop(event: SyncState.StartStopEvent) {
        SyncMenuItemUpdater.update(menuItem)
    }

    @zO(threadMode = ThreadMode.MAIN)
    fun onSyncStateChanged(state: SyncState) {
        binding.syncFolders.refresh()
        binding.recentChanges.refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupMenu()
    }

    private fun killProcessDelayed() {
        try {
            // An interrupt only shortens the wait. The kill still follows.
            Thread.sleep(5000)
        } catch (ignore: InterruptedException) {
        }
        // SIGNAL_KILL ends the process at once, with no lifecycle callbacks.
        Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL)
    }

    private fun setupMenu() {
        // Tied to viewLifecycleOwner at RESUMED, the menu is present only while the view is
        // resumed. It is dropped when the view is destroyed.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returning false leaves item handling to the activity and other providers.
                return false
            }

            override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {
                // Clearing first removes items already in the menu, so only the status menu shows.
                menu.clear()
                inflater.inflate(MenuIds.statusMenu, menu)

                this@StatusFragment.menuItem = menu.findItem(ViewIds.syncMenuItem)
                SyncMenuItemUpdater.update(this@StatusFragment.menuItem)

                if (systemInfo.hideExtraMenuItem()) {
                    menu.removeItem(ViewIds.extraMenuItem)
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun refreshViews() {
        binding.syncFolders.refresh()
        binding.recentChanges.refresh()
        binding.accountInfo.refresh()
    }

    @zO(threadMode = ThreadMode.MAIN)
    fun onAppConfigUpdated(event: AppSession.ConfigUpdatedEvent) {
        binding.syncFolders.refresh()
    }

    @zO(threadMode = ThreadMode.MAIN)
    fun onRemoteAccountUpdated(event: AccountEvent) {
        binding.accountInfo.refresh()
    }

    fun scrollToTop() {
        if (this::binding.isInitialized) {
            // May be called before the view exists, so the access is guarded.
            binding.root.U(0, 0, 500)
        }
    }

    fun refreshAccountInfo(activity: BaseActivity) {
        for (remoteAccount in Account.all()) {
            if (remoteAccount.isConnected()) {
                // One coroutine per connected account, on the activity's scope. It keeps running
                // after this fragment goes and is cancelled when the activity is destroyed.
                activity.lifecycleScope.launch {
                    withContext(ng.b()) {
                        try {
                            val client = remoteAccount.remoteClient()
                            // If the client is unauthenticated or has lost access, the cached info
                            // is cleared and saved before logout, so a stale account is not shown
                            // again.
                            if (client.isAuthenticated() && client.hasAccountAccess()) {
                                remoteAccount.fetchAccountInfo()
                            } else {
                                Logger2.warn("User probably revoked app access: {}", remoteAccount.accountId())
                                remoteAccount.clearAccountInfo()
                                remoteAccount.save()
                                client.logout()
                                Yh.d().m(AccountUpdatedEvent(remoteAccount))
                            }
                        } catch (e: Exception) {
                            // A failure is only logged. Other accounts' coroutines are unaffected.
                            Logger2.warn("Error fetching account info: {}", e.message)
                        }
                    }
                }
            }
        }
    }
}
