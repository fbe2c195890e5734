/*
 * Login screen that shows the sign-in text, gives the button to a OneDrive authenticator, and
 * after authentication loads account info on a background task. The result returns as an
 * AccountFetchedEvent on the main thread. Success replaces the task with MainActivity, and failure
 * resumes the authenticator. A two-minute delayed retry guards the load and is cancelled when the
 * event arrives or the activity is destroyed.
 */
package com.cylenex.autosync.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.text.HtmlCompat
import com.squareup.phrase.Phrase
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.onedrive.OneDriveAccount
import app.auth.ui.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.auth.ui.Account
import app.auth.ui.AppLogger
import app.auth.ui.Authenticator
import app.auth.ui.ContentScrollBinding
import app.auth.ui.OneDriveAuthenticator
import app.auth.ui.ResourceIds
import app.auth.ui.TaskRunner

class OneDriveLoginActivity : BaseActivity() {
    private lateinit var binding: ContentScrollBinding
    private lateinit var handler: Handler
    private lateinit var authenticator: Authenticator
    private lateinit var authenticatorLauncher: ActivityResultLauncher<Intent>
    /**
     * Built on each button click and passed to every resume call, so a retry reuses the last
     * attempt's request. It is null before the first click.
     */
    private var pendingRequest: Authenticator.Request? = null

    /** Resumes the authenticator again after two minutes. */
    private fun postRetry() {
        handler.postDelayed({
            authenticator.resume(binding.button, pendingRequest)
        }, 1000 * 120)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountFetched(ev: AccountFetchedEvent) {
        // Cancels the pending retry from postRetry so it cannot resume the authenticator after the
        // result is handled.
        handler.removeCallbacksAndMessages(null)
        if (ev.isSuccess) {
            finish()
            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK with CLEAR_TASK drops this screen and every other activity in the task,
            // leaving MainActivity as the root.
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        } else {
            authenticator.resume(binding.button, pendingRequest)
        }
    }

    class AccountFetchedEvent(private val success: Boolean) {
        val isSuccess: Boolean get() = success
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(appConfig().appTitle())
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        handler = Handler(Looper.getMainLooper())

        binding = ContentScrollBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.messageView.text = Phrase.from(this, ResourceIds.loginMessage)
            .put("app_name", getString(ResourceIds.appName))
            .put("cloud_name", getString(ResourceIds.cloudName))
            .format()

        binding.titleView.text = HtmlCompat.fromHtml(
            Phrase.from(this, ResourceIds.loginTerms)
                .put("eula_url", getString(ResourceIds.eulaUrl))
                .put("privacy_policy_url", getString(ResourceIds.privacyPolicyUrl))
                .format().toString(), 0
        )

        binding.titleView.movementMethod = LinkMovementMethod.getInstance()

        EventBus.getDefault().register(this)

        // With no stored account a fresh OneDriveAccount is used; otherwise the first stored
        // account is reused and its email is shown.
        val account: OneDriveAccount = when (Account.count()) {
            0 -> OneDriveAccount()
            else -> Account.first() as OneDriveAccount
        }

        // Captured before loadInfo so FolderPair.updateAccount receives both the id held before
        // loading and the id after it.
        val curAccountId = account.id

        binding.detailView.text = account.email
        authenticator = OneDriveAuthenticator(this, account)
        authenticator.attach(binding.button)
        authenticator.setCallback(object : Authenticator.Callback {
            override fun onAuthRetry() {
                handler.post {
                    authenticator.resume(binding.button, pendingRequest)
                }
            }

            override fun onAuthCompleted() {
                // Armed before the load, so a load that never posts its event still resumes the
                // authenticator after two minutes.
                postRetry()

                TaskRunner.run {
                    var success = false

                    try {
                        account.loadInfo()
                        FolderPair.updateAccount(curAccountId, account.id)
                        success = true
                    } catch (ex: Exception) {
                        AppLogger.error("Error reading account info", ex)
                    }

                    // Posted from the worker thread; the MAIN thread mode delivers it to
                    // onAccountFetched on the UI thread.
                    EventBus.getDefault().post(AccountFetchedEvent(success))
                }
            }
        })

        binding.button.setOnClickListener {
            pendingRequest = authenticator.prepareRequest(binding.button)
            authenticator.launch(authenticatorLauncher)
        }
        // Registered during onCreate, before the activity starts; the click listener uses it only
        // later.
        authenticatorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            authenticator.handleResult(it.resultCode, it.data)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // Stops a queued retry from running against the destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
