/*
 * Shows one remote account as a row of bound text. setRemoteAccount wraps the account and the
 * divider flag in an inner ViewModel, hands it to the generated binding and runs the binding at
 * once. The ViewModel getters read the account on each evaluation and turn quota numbers into
 * used, total and free texts. Those texts are null when the account is logged out, and a
 * quota-unknown string when total space is zero or less. For a logged-out account, the loading
 * text is then replaced by a message plus a clickable link that opens AccountListActivity.
 */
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
        // The inflated layout is attached to this row view, which AccountInfoView adds to parent.
        binding = DataBindingUtil
                .inflate(inflater, R.layout.account_info_item, this, true)
    }

    /**
     * flag is passed on as the ViewModel's isDividerHidden. Each call builds a new ViewModel, so
     * rebinding with another account replaces all bound values.
     */
    fun setRemoteAccount(account: RemoteAccount, flag: Boolean) {
        binding.setViewModel(ViewModel(account, flag))
        // Runs the bindings now instead of on the next frame, so the bound values are in place
        // before loadingText is changed below.
        binding.executePendingBindings()
        if (!account.isLoggedIn()) {
            // The anchor's href is only a placeholder; the click is handled by the Runnable given
            // to makeLinkClickable, not by following the link.
            val linkText = java.lang.String.format("%s<br><a href=\"#\">(%s)</a>",
                    context.getString(R.string.account_disconnected_message),
                    context.getString(R.string.manage_accounts_link))
            LinkUtils.makeLinkClickable(binding.loadingText, linkText, Runnable {
                try {
                    // If no Activity is found for this view, the click does nothing. Any exception
                    // while starting the screen is logged rather than thrown out of the click
                    // handler.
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
     * This is an inner class so the getters can read the view's context for resource strings. The
     * names are the ones account_info_item's bindings read (AccountInfoItemBindingImpl); the
     * divider is hidden under the last account.
     */
    inner class ViewModel(private val account: RemoteAccount, val isDividerHidden: Boolean) {

        val title: String?
            get() = account.getName()

        val displayName: String?
            get() = account.getNickname()

        val usageText: String?
            get() {
                // Logged-out accounts get null here, the same as in limitText and extraText.
                if (!account.isLoggedIn()) return null
                return if (account.getTotalSpace() <= 0) {
                    context.getString(R.string.quota_unknown)
                } else {
                    // The percentage is 100 minus the one shown as remaining. For example,
                    // usedSpace 90 of totalSpace 120 gives 100 - 25 = 75.
                    String.format("%s (%s%%)", Utils.formatSize(account.getUsedSpace()),
                            (100 - Math.ceil(100.0 * (account.getTotalSpace() - account.getUsedSpace()) / account.getTotalSpace()).toInt()))
                }
            }

        val userName: String?
            get() = account.getUsername()

        val description: String?
            get() = account.getStoredAccountId()

        val limitText: String?
            get() {
                if (!account.isLoggedIn()) return null
                return if (account.getTotalSpace() <= 0) {
                    context.getString(R.string.quota_unknown)
                } else {
                    // Shows the total quota as formatted by Utils.formatSize.
                    Utils.formatSize(account.getTotalSpace())
                }
            }

        val extraText: String?
            get() {
                if (!account.isLoggedIn()) return null
                return if (account.getTotalSpace() <= 0) {
                    context.getString(R.string.quota_unknown)
                } else {
                    // Example: usedSpace 90 of totalSpace 120 leaves 30, ceil(100 * 30 / 120) = 25,
                    // shown as "(25%)".
                    String.format("%s (%s%%)", Utils.formatSize(account.getTotalSpace() - account.getUsedSpace()),
                            Math.ceil(100.0 * (account.getTotalSpace() - account.getUsedSpace()) / account.getTotalSpace()).toInt())
                }
            }

        /**
         * Follows the login state only; it does not check whether quota values were fetched.
         */
        val isDetailsLoaded: Boolean
            get() = account.isLoggedIn()

        /**
         * True once the account reports some used space.
         */
        val isUsageVisible: Boolean
            get() = account.isLoggedIn() && account.getUsedSpace() > 0L

        /**
         * Visible only for a logged-in account with a known total, which is exactly when extraText
         * holds figures rather than quota_unknown.
         */
        val isExtraVisible: Boolean
            get() = account.isLoggedIn() && account.getTotalSpace() > 0
    }
}
