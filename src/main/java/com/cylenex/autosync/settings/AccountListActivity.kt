package com.cylenex.autosync.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.PopupMenu
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cylenex.autosync.R
import com.cylenex.autosync.app.AppEvents
import com.cylenex.autosync.databinding.AccountListFooterBinding
import com.cylenex.autosync.databinding.AccountListItemBinding
import com.cylenex.autosync.sync.remote.RemoteAccount
import org.greenrobot.eventbus.EventBus

/**
 * The connected cloud accounts: one row per account with its name, user and state. The footer
 * adds an account through ConnectAccountActivity; a row's menu removes that account; a
 * disconnected account's button connects it again.
 */
class AccountListActivity : SettingsBaseActivity() {
    private lateinit var listView: ListView
    private lateinit var adapter: AccountAdapter
    private lateinit var footer: AccountListFooterBinding

    private val connectLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_accounts)
        setContentView(R.layout.account_list_activity)

        listView = findViewById<ListView>(R.id.accountList)!!
        footer = AccountListFooterBinding.inflate(layoutInflater, listView, false)
        footer.actionButton.setText(R.string.label_add_account)
        footer.actionButton.setOnClickListener { connectAccount() }
        listView.addFooterView(footer.root, null, false)

        adapter = AccountAdapter()
        listView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        adapter.notifyDataSetChanged()
        footer.setItemCount(adapter.count)
        footer.executePendingBindings()
    }

    private fun connectAccount() {
        connectLauncher.launch(Intent(this, ConnectAccountActivity::class.java))
    }

    private fun confirmRemove(account: RemoteAccount) {
        MaterialAlertDialogBuilder(this)
            .setTitle(account.getName())
            .setMessage(R.string.message_remove_account)
            .setNegativeButton(R.string.label_cancel, null)
            .setPositiveButton(R.string.label_remove) { _, _ ->
                account.clearCredentials()
                account.remove()
                EventBus.getDefault().post(AppEvents.RemoteAccountRemoved())
                refresh()
            }
            .show()
    }

    inner class AccountAdapter : BaseAdapter() {
        override fun getCount(): Int = RemoteAccount.getAllAccounts().size

        override fun getItem(position: Int): RemoteAccount = RemoteAccount.getAllAccounts()[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val binding = AccountListItemBinding.inflate(layoutInflater, parent, false)
            val account = getItem(position)
            binding.setViewModel(AccountListItemViewModel(account))
            binding.menuButton.setOnClickListener { v ->
                val popup = PopupMenu(this@AccountListActivity, v)
                popup.menu.add(R.string.label_remove)
                popup.setOnMenuItemClickListener {
                    confirmRemove(account)
                    true
                }
                popup.show()
            }
            binding.executePendingBindings()
            return binding.root
        }
    }

    /**
     * What one row shows for its account. The action button (connect again) is shown only while
     * the account is logged out.
     */
    inner class AccountListItemViewModel(private val account: RemoteAccount) {
        val title: String?
            get() = account.getName()

        val isSubtitleShown: Boolean
            get() = true

        val subtitle: String?
            get() = account.getUsername() ?: account.getStoredAccountId()

        val status: String?
            get() = getString(if (account.isLoggedIn()) R.string.label_account_connected else R.string.account_disconnected_message)

        val iconResId: Int
            get() = R.drawable.ic_space_drive

        val iconColor: Int
            get() = 0

        val summary: String?
            get() = account.getProviderName()

        val isActionHidden: Boolean
            get() = account.isLoggedIn()

        val timeText: String?
            get() = null

        val extra: String?
            get() = null

        fun onItemClick(view: View) {
            connectAccount()
        }
    }
}
