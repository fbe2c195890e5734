package com.cylenex.onedrive

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Toast
import com.cylenex.autosync.app.BaseActivity
import com.cylenex.autosync.sync.SyncAccount
import com.cylenex.autosync.sync.remote.RemoteAccounts
import com.cylenex.autosync.sync.remote.RemoteAuthenticator
import com.cylenex.autosync.util.BackgroundExecutor
import com.cylenex.autosync.util.MessageTemplate
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.onesyncv2.R
import com.cylenex.sync.app.MainActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tt.AccountLoginActivityBinding
import tt.Logger
import tt.TaskDefs

/**
 * Login screen for a OneDrive account. It runs the authenticator, then loads account info on a
 * background thread and reports the result through an AccountFetchedEvent.
 */
class OneDriveLoginActivity : BaseActivity() {
    protected lateinit var systemInfo: SystemInfo
    private lateinit var authenticator: RemoteAuthenticator
    private lateinit var handler: Handler
    private lateinit var binding: AccountLoginActivityBinding
    private var authRequest: RemoteAuthenticator.AuthRequest? = null

    /**
     * Runs resumeAuth again with the same request 120000 ms (2 minutes) after auth succeeds.
     */
    private fun schedulePolling() {
        handler.postDelayed({ authenticator.resumeAuth(binding.connectButton, authRequest) }, 120000)
    }

    fun doConnectAccount(view: View?) {
        // Kept so later resumeAuth calls continue this same request.
        authRequest = authenticator.startAuth(binding.connectButton)
        authenticator.launch()
    }

    /**
     * MAIN delivery moves the event from the background task onto the UI thread, where finish and
     * startActivity run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountFetched(event: AccountFetchedEvent) {
        if (event.success) {
            finish()
            val launchIntent = Intent(this, MainActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK; // clear activity stack
            startActivity(launchIntent)
        } else {
            // On failure the same request is resumed so the user can try again.
            authenticator.resumeAuth(binding.connectButton, authRequest)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If the authenticator consumes the result, super is not called.
        if (authenticator.handleActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = systemInfo.getAppName()
        supportActionBar?.d(false)
        handler = Handler()
        binding = inflateAndSetContentView(R.layout.account_login_activity)
        val messageConnectAccount = binding.messageConnectAccount
        val messageTemplate = MessageTemplate.from(this, R.string.message_connect_to_cloud)
        messageTemplate.put("app_name", getString(R.string.app_long_name))
        messageTemplate.put("cloud_name", getString(R.string.cloud_name))
        messageConnectAccount.text = messageTemplate.build()
        val buttonTemplate = MessageTemplate.from(this, R.string.label_connect_to_cloud)
        buttonTemplate.put("cloud_name", getString(R.string.cloud_name))
        binding.connectButton.text = buttonTemplate.build()
        val eulaTemplate = MessageTemplate.from(this, R.string.html_message_eula)
        eulaTemplate.put("eula_url", getString(R.string.eula_url))
        eulaTemplate.put("privacy_policy_url", getString(R.string.privacy_policy_url))
        val eulaHtml = eulaTemplate.build().toString()
        val legalMessage = binding.legalMessage
        @Suppress("DEPRECATION") legalMessage.text = Html.fromHtml(eulaHtml)
        legalMessage.movementMethod = LinkMovementMethod.getInstance()
        // Registered in onCreate and unregistered in onDestroy, so events reach this screen only
        // while it exists.
        EventBus.getDefault().register(this)
        // With no stored account a new one is created; otherwise the first stored account is used,
        // and the cast requires it to be a OneDriveAccount.
        val account = if (RemoteAccounts.getAccountCount() == 0) OneDriveAccount() else (RemoteAccounts.getAccounts()[0] as OneDriveAccount)
        // Read before loadAccountInfo so SyncAccount.register gets both the old id and the id
        // after loading.
        val accountId = account.getId()
        binding.userEmail.text = account.getEmail()
        authenticator = OneDriveAuthenticator(this, account)
        authenticator.setListener(object : RemoteAuthenticator.Listener {
            override fun onAuthRetry() {
                handler.post(Runnable { authenticator.resumeAuth(binding.connectButton, authRequest) })
            }

            override fun onAuthSuccess() {
                schedulePolling()
                BackgroundExecutor.execute(object : TaskDefs.Task {
                    override fun run() {
                        var success = true
                        // checking if not able to get account name
                        try {
                            account.loadAccountInfo()
                            SyncAccount.register(accountId, account.getId())
                        } catch (e: Exception) {
                            Logger.error("Error reading account info", e)
                            // This code runs on a background thread, so the Toast is posted to the
                            // handler.
                            handler.post(Runnable { Toast.makeText(this@OneDriveLoginActivity, "Can't read account info:\n" + e.message, Toast.LENGTH_LONG).show() })
                            success = false
                        }

                        // Posted on both success and failure; onAccountFetched decides what
                        // happens next.
                        EventBus.getDefault().post(OneDriveLoginActivity.AccountFetchedEvent(success))
                    }
                })
            }
        })
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    class AccountFetchedEvent(val success: Boolean)
}
