/*
 * Runs the sign-in screen for the cloud account. onCreate fills the texts from Phrase templates,
 * takes the first stored account or a new OneDriveAccount, and creates an OneDriveAuthenticator
 * whose listener drives the rest. Pressing the button shows the connecting state and registers the
 * launcher, and activity results go to the authenticator first. On success, account info is loaded
 * on a background thread, folder pairs are moved to the account's new id, and an
 * AccountFetchedEvent goes through EventBus to onAccountFetched, which opens MainActivity in a
 * fresh task or restores the button.
 */
package com.cylenex.onedrive

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.cylenex.autosync.app.BaseActivity
import com.cylenex.autosync.app.MainActivity
import com.cylenex.autosync.databinding.AccountLoginActivityBinding
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.autosync.sync.remote.AbstractRemoteAuthenticator
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.util.AsyncExec
import com.cylenex.logging.L
import com.cylenex.onesyncv2.R
import com.squareup.phrase.Phrase
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.util.AsyncExecutor

class OneDriveLoginActivity : BaseActivity() {
    private lateinit var authenticator: AbstractRemoteAuthenticator
    private lateinit var handler: Handler
    private lateinit var binding: AccountLoginActivityBinding
    /**
     * Holds the state returned by showConnecting so restoreButton can put it back; it stays null
     * until the button is first pressed.
     */
    private var authRequest: AbstractRemoteAuthenticator.ConnectButtonState? = null

    /**
     * Restores the connect button again with the saved state 120000 ms (2 minutes) after auth succeeds.
     */
    private fun schedulePolling() {
        // This pending restore is dropped by removeCallbacksAndMessages in onDestroy, so it cannot
        // touch the button after the activity is gone.
        handler.postDelayed({ authenticator.restoreButton(binding.loginButton, authRequest) }, 120000)
    }

    /**
     * Saving the returned state first lets every later failure path restore the button.
     */
    fun doConnectAccount(view: View?) {
        authRequest = authenticator.showConnecting(binding.loginButton)
        authenticator.registerLauncher(null)
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread even though the event is posted from the
     * AsyncExec worker, so finish, startActivity and button updates are allowed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountFetched(event: AccountFetchedEvent) {
        if (event.success) {
            finish()
            val launchIntent = Intent(this, MainActivity::class.java)
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK; // clear activity stack
            startActivity(launchIntent)
        } else {
            authenticator.restoreButton(binding.loginButton, authRequest)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The authenticator sees the result first; when it returns true, the result is not passed
        // on to the base class.
        if (authenticator.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = systemInfo.appName
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // The handler is created on the thread running onCreate and is used to post UI work from
        // the listener callbacks and the background task.
        handler = Handler()
        binding = DataBindingUtil.setContentView(this, R.layout.account_login_activity)
        val messageConnectAccount = binding.passwordText
        val messageTemplate = Phrase.from(this, R.string.message_connect_to_cloud)
        messageTemplate.put("app_name", getString(R.string.app_long_name))
        messageTemplate.put("cloud_name", getString(R.string.cloud_name))
        messageConnectAccount.text = messageTemplate.format()
        val buttonTemplate = Phrase.from(this, R.string.label_connect_to_cloud)
        buttonTemplate.put("cloud_name", getString(R.string.cloud_name))
        binding.loginButton.text = buttonTemplate.format()
        binding.loginButton.setOnClickListener { doConnectAccount(it) }
        val eulaTemplate = Phrase.from(this, R.string.html_message_eula)
        eulaTemplate.put("eula_url", getString(R.string.eula_url))
        eulaTemplate.put("privacy_policy_url", getString(R.string.privacy_policy_url))
        val eulaHtml = eulaTemplate.format().toString()
        val legalMessage = binding.helpText
        // The one-argument Html.fromHtml is deprecated from API 24; LinkMovementMethod is what
        // makes the parsed links clickable.
        @Suppress("DEPRECATION") legalMessage.text = Html.fromHtml(eulaHtml)
        legalMessage.movementMethod = LinkMovementMethod.getInstance()
        // Registered here and unregistered in onDestroy, so AccountFetchedEvent is only delivered
        // while the activity exists.
        EventBus.getDefault().register(this)
        // With no stored account a new OneDriveAccount is used; otherwise the first stored account
        // is cast, and one of another type throws ClassCastException.
        val account = if (RemoteAccount.countAccounts() == 0) OneDriveAccount() else (RemoteAccount.getAllAccounts()[0] as OneDriveAccount)
        // Read before loadAccountInfo so replaceRemoteAccountId gets both the old id and the id
        // after loading.
        val accountId = account.getId()
        binding.emailText.text = account.getEmail()
        authenticator = OneDriveAuthenticator(this, account)
        authenticator.setListener(object : AbstractRemoteAuthenticator.Listener() {
            override fun onFailed() {
                // The restore is posted through the handler so it runs on the handler's thread,
                // whichever thread reports the failure.
                handler.post(Runnable { authenticator.restoreButton(binding.loginButton, authRequest) })
            }

            override fun onSucceeded() {
                schedulePolling()
                AsyncExec.execute(object : AsyncExecutor.RunnableEx {
                    override fun run() {
                        // success stays true unless loadAccountInfo or replaceRemoteAccountId
                        // throws; any exception is logged, shown as a long toast through the
                        // handler, and reported as false so the button gets restored.
                        var success = true
                        // checking if not able to get account name
                        try {
                            account.loadAccountInfo()
                            FolderPair.replaceRemoteAccountId(accountId, account.getId())
                        } catch (e: Exception) {
                            L.error("Error reading account info", e)
                            handler.post(Runnable { Toast.makeText(this@OneDriveLoginActivity, "Can't read account info:\n" + e.message, Toast.LENGTH_LONG).show() })
                            success = false
                        }

                        // The event is posted on both outcomes, so onAccountFetched always runs
                        // once per successful authentication.
                        EventBus.getDefault().post(OneDriveLoginActivity.AccountFetchedEvent(success))
                    }
                })
            }
        })
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message, including the two-minute
        // restore from schedulePolling.
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Carries the background result to onAccountFetched through EventBus.
     */
    class AccountFetchedEvent(val success: Boolean)
}
