/*
 * Screen that lists the registered remote account factories and connects the one the user taps. A
 * tap creates an account and its authenticator, swaps the list for a connecting view and hands the
 * authenticator the result launcher. Results come back through deliverAuthResult or the older
 * onActivityResult path. On success, the callback verifies and saves the account on AsyncExec,
 * then posts RemoteAccountAdded over EventBus, which this activity receives on the main thread and
 * finishes with RESULT_OK. EventBus registration lasts from onCreate to onDestroy.
 */
package com.cylenex.autosync.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cylenex.autosync.app.BaseActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.cylenex.autosync.R
import com.cylenex.autosync.app.AppEvents
import com.cylenex.autosync.sync.remote.AbstractRemoteAuthenticator
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.sync.remote.RemoteAccountFactory
import com.cylenex.autosync.util.AsyncExec
import com.cylenex.logging.L

class ConnectAccountActivity : BaseActivity() {

    private lateinit var binding: ConnectAccountBinding
    private lateinit var cloudListAdapter: CloudListAdapter
    private lateinit var authenticatorLauncher: ActivityResultLauncher<Intent>
    private var accountConnection: AbstractRemoteAuthenticator? = null
    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(getString(R.string.settings_connect_cloud_account))
        binding = ConnectAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val accountFactories = ArrayList<RemoteAccountFactory>()
        accountFactories.addAll(RemoteAccountFactory.getRegisteredFactories())

        binding.cloudList.divider = null
        cloudListAdapter = CloudListAdapter(accountFactories)
        binding.cloudList.adapter = cloudListAdapter
        binding.cloudList.setOnItemClickListener { parent, view, position, id ->
            onCloudItemClick(parent, view, position, id)
        }

        // Registered in onCreate because AndroidX requires result launchers to be registered
        // before the activity is started.
        authenticatorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::deliverAuthResult)

        handler = Handler(Looper.getMainLooper())

        // Stays registered while the activity is paused, which is why the error handler below
        // checks the lifecycle state.
        EventBus.getDefault().register(this)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // make sure the scroll view is scrolled to the top when restored
            binding.scrollView.post { scrollToTop() }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // This is null until a provider has been tapped; the authenticator needs no resume step.
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val conn = accountConnection
        // The authenticator gets the first chance at the result. When it reports the result as
        // handled, super is skipped.
        if (conn != null && conn.onActivityResult(requestCode, resultCode, data)) {
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun onCloudItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // start authentication
        val accountFactory = cloudListAdapter.getItem(position)
        val account = accountFactory.createAccount()!!
        val conn = account.createAuthenticator(this).apply {
            setListener(AccountConnectCallback(account, this@ConnectAccountActivity))
        }
        // Kept so later results reach the authenticator of the most recent tap. Tapping another
        // provider replaces it.
        accountConnection = conn

        // Hides the list while connecting; onFailed reverses this.
        binding.scrollView.visibility = View.GONE
        binding.connectingView.visibility = View.VISIBLE

        conn.registerLauncher(authenticatorLauncher)
    }

    private fun deliverAuthResult(ar: ActivityResult) {
        // Does nothing if no provider has been tapped yet.
        accountConnection?.onResult(ar.resultCode, ar.data)
    }

    private fun scrollToTop() {
        binding.scrollView.scrollTo(0, 0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountAdded(event: AppEvents.RemoteAccountAdded) {
        // we are done!
        setResult(Activity.RESULT_OK)
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthenticationErrorMessage(error: AbstractRemoteAuthenticator.ErrorMessage) {
        // The dialog is shown only while the activity is resumed; a message arriving at any other
        // time is dropped.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            with (MaterialAlertDialogBuilder(this@ConnectAccountActivity)) {
                setTitle(R.string._authentication_error)
                setMessage(error.message)
                setPositiveButton(R.string.label_ok, null)
                show()
            }
        }
    }

    /**
     * Nested rather than inner, so it holds the activity only through this explicit reference. As
     * a nested class it can still reach the activity's private binding and handler.
     */
    class AccountConnectCallback(
        private val account: RemoteAccount,
        private val activity: ConnectAccountActivity
    ) : AbstractRemoteAuthenticator.Listener() {
        override fun onSucceeded() {
            // loadInfo runs through AsyncExec, not on the caller's thread.
            AsyncExec.execute {
                fetchAccountInfo(account, activity)
            }
        }

        /**
         * Puts back the provider list that onCloudItemClick hid.
         */
        override fun onFailed() {
            L.info("Connect failed")
            activity.binding.run {
                scrollView.visibility = View.VISIBLE
                connectingView.visibility = View.GONE
            }
        }

        /**
         * Runs on the AsyncExec thread, so UI work is posted through the activity's main-looper
         * handler.
         */
        private fun fetchAccountInfo(account: RemoteAccount, activity: ConnectAccountActivity) {
            try {
                account.verifyConnection()
            } catch (ex: Exception) {
                L.error("Error fetching account info email={}", account.getStoredAccountId(), ex)

                // run on UI thread
                activity.handler.post { showAccountInfoError(activity, ex) }
            }

            account.save()

            // post AccountEvent to indicate that a new account was added
            EventBus.getDefault().post(AppEvents.RemoteAccountAdded())
        }

        private fun showAccountInfoError(activity: ConnectAccountActivity, ex: Exception) {
            val textToShow = "Can't read account info:\n" + ex.message
            Toast.makeText(activity, textToShow, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Inner class, so getView can call the activity's getSystemService for the inflater.
     */
    inner class CloudListAdapter(private val accountFactories: List<RemoteAccountFactory>) :
        ArrayAdapter<RemoteAccountFactory>(
            this@ConnectAccountActivity,
            R.layout.connect_account_item,
            accountFactories
        ) {

        override fun getItem(position: Int): RemoteAccountFactory = accountFactories[position]

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the binding stored in a recycled row's tag when there is one; otherwise
            // inflates a new binding.
            var binding = convertView?.tag as AccountItemBinding?

            if (binding == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                binding = AccountItemBinding.inflate(inflater, parent, false)
            }

            binding.item = AccountItem(accountFactories[position])
            // Applies the new item immediately, so the returned row already shows this position's
            // values.
            binding.executePendingBindings()
            return binding.root
        }
    }

    /**
     * Row model for one provider: its label text and label resource come from the factory, and
     * every row uses the same add icon.
     */
    inner class AccountItem(accountFactory: RemoteAccountFactory) {

        val displayName: String =
            accountFactory.getLabel()
        val titleResId: Int = accountFactory.getLabelResId()
        val iconResId: Int = R.drawable.ic_add
    }
}
