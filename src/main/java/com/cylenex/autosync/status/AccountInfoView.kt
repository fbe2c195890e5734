/*
 * A card that lists the remote accounts, one row per account, under a header line. The binding and
 * an empty row list are set up when the view is built. After that, refresh() picks the header text
 * and either rebuilds all rows or reuses the current ones. The rows are kept in itemViews in the
 * same order as the container's children and the account list.
 */
package com.cylenex.autosync.status

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.google.android.material.card.MaterialCardView
import com.cylenex.autosync.R
import com.cylenex.autosync.databinding.AccountInfoViewBinding
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.sync.remote.RemoteAccountFactory
import com.squareup.phrase.Phrase

class AccountInfoView(context: Context, attrs: AttributeSet?) : MaterialCardView(context, attrs) {
    /**
     * The lateinit fields declared below have no initializer, so the values set here stay in place
     * even though this block runs before their declarations.
     */
    init {
        initView(context)
    }

    private lateinit var binding: AccountInfoViewBinding
    /**
     * Parallel to binding.container's children; refresh() only reuses it while its size matches
     * the account count.
     */
    private lateinit var itemViews: ArrayList<AccountInfoItemView>

    private fun initView(context: Context) {
        preventCornerOverlap = false

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = AccountInfoViewBinding.inflate(inflater, this, true)
        itemViews = arrayListOf()
    }

    fun refresh() {
        // With more than one factory the header stays generic; otherwise it names the cloud and
        // uses the plural title only when more than one account exists.
        if (RemoteAccountFactory.hasMultipleFactories()) {
            binding.headerText.setText(R.string.generic_accounts_title)
        } else {
            val multi = RemoteAccount.countAccounts() > 1
            val infoText = Phrase
                .from(this, if (multi)
                    R.string.accounts_title
                else
                    R.string.account_title)
                .put("cloud_name", context.getString(R.string.cloud_name))
                .format()

            binding.headerText.text = infoText
        }

        val accounts = RemoteAccount.getAllAccounts()
        val numAccounts = accounts.size
        // Rows are rebuilt only when the count changes (for example, 2 rows and 3 accounts clears
        // both and creates 3); an equal count rebinds the rows in place. The second argument is
        // true only for the last index, for example index 2 of 3.
        if (numAccounts != itemViews.size) {
            binding.container.removeAllViews()
            itemViews.clear()

            for (i in 0 until numAccounts) {
                val v = AccountInfoItemView(context, binding.container)
                v.setRemoteAccount(accounts[i], i == numAccounts - 1)
                binding.container.addView(v)
                itemViews.add(v)
            }
        } else {
            for (i in 0 until numAccounts) {
                itemViews[i].setRemoteAccount(accounts[i], i == numAccounts - 1)
            }
        }
    }
}
