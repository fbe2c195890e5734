package com.cylenex.autosync.status

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.databinding.DataBindingUtil
import com.cylenex.autosync.R
import com.cylenex.autosync.databinding.AccountInfoItemBinding
import com.cylenex.autosync.settings.AccountListActivity
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.util.LinkUtils
import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L

class AccountInfoItemView(context: Context, parent: ViewGroup) :
        LinearLayout(context) {
    private var binding: AccountInfoItemBinding

    init {
        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot set to true, the inflated layout is added straight to parent.
        binding = DataBindingUtil
                .inflate(inflater, R.layout.account_info_item, parent, true)
    }

    fun setRemoteAccount(account: RemoteAccount, flag: Boolean) {
        binding.setViewModel(ViewModel(account, flag))
        // This applies the bindings now instead of on the next frame, so the views hold this
        // account's values before the link text below is set.
        binding.executePendingBindings()
        if (!account.isLoggedIn) {
            // The href is only a placeholder. The click is handled by the Runnable, not by
            // following the link.
            val linkText = java.lang.String.format("%s<br><a href=\"#\">(%s)</a>",
                    context.getString(R.string.account_disconnected_message),
                    context.getString(R.string.manage_accounts_link))
            LinkUtils.makeLinkClickable(binding.accountDisconnectedMessage, linkText, Runnable {
                try {
                    // When no Activity can be found for this view, the click does nothing.
                    val activity = Utils.getActivity(this)
                    if (activity != null) {
                        activity.startActivity(Intent(activity, AccountListActivity::class.java))
                    }
                } catch (e: Exception) {
                    L.error("Unexpected exception", e)
                }
            })
        }
    }

    /**
     * This is an inner class so the getters can read the view's context for resource strings.
     */
    inner class ViewModel(private val account: RemoteAccount, val isFlag: Boolean) {

        val displayName: String
            get() = account.name

        val subtitle: String
            get() = account.nickname

        val quotaUsedText: String?
            get() {
                // A logged-out account shows no quota text at all.
                if (!account.isLoggedIn) return null
                return if (account.usedSpace <= 0) {
                    context.getString(R.string.quota_unknown)
                } else {
                    // The percentage is 100 minus the one shown as remaining. For example,
                    // totalSpace 30 and usedSpace 120 give 100 - 25 = 75.
                    String.format("%s (%s%%)", Utils.formatSize(account.usedSpace - account.totalSpace),
                            (100 - Math.ceil(100.0 * account.totalSpace / account.usedSpace).toInt()))
                }
            }

        val username: String
            get() = account.username

        val email: String
            get() = account.storedAccountId

        val quotaTotalText: String?
            get() {
                if (!account.isLoggedIn) return null
                return if (account.usedSpace <= 0) {
                    context.getString(R.string.quota_unknown)
                } else {
                    Utils.formatSize(account.usedSpace)
                }
            }

        val quotaRemainingText: String?
            get() {
                if (!account.isLoggedIn) return null
                return if (account.usedSpace <= 0) {
                    Utils.formatSize(account.totalSpace)
                } else {
                    // Example: totalSpace 30 and usedSpace 120 give ceil(100 * 30 / 120) = 25,
                    // shown as "(25%)".
                    String.format("%s (%s%%)", Utils.formatSize(account.totalSpace),
                            Math.ceil(100.0 * account.totalSpace / account.usedSpace).toInt())
                }
            }

        val isConnected: Boolean
            get() = account.isLoggedIn

        /**
         * This is also true for a negative usedSpace, which the text getters above treat as
         * unknown.
         */
        val hasQuota: Boolean
            get() = account.isLoggedIn && account.usedSpace != 0L

        val isQuotaAvailable: Boolean
            get() = account.isLoggedIn && account.totalSpace > 0
    }
}
