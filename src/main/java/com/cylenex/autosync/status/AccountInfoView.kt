package com.cylenex.autosync.status

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.google.android.material.card.MaterialCardView
import app.auth.ui.Account
import app.auth.ui.AccountInfoBinding
import app.auth.ui.AccountItemView
import app.auth.ui.AccountProvider
import app.auth.ui.ResourceIds
import app.auth.ui.StringBuilderFactory

class AccountInfoView(context: Context, attrs: AttributeSet?) : MaterialCardView(context, attrs) {
    init {
        initView(context)
    }

    private lateinit var binding: AccountInfoBinding
    private lateinit var itemViews: ArrayList<AccountItemView>

    private fun initView(context: Context) {
        // Turning overlap prevention off stops the card from adding padding inside its rounded
        // corners.
        preventCornerOverlap = false

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = AccountInfoBinding.inflate(inflater, this, true)
        itemViews = arrayListOf()
    }

    fun refresh() {
        if (AccountProvider.useGenericTitle()) {
            binding.headerText.setText(ResourceIds.genericAccountsTitle)
        } else {
            // With 2 accounts the plural title is used; with 1 or 0 the singular one is.
            val multi = Account.count() > 1
            val infoText = StringBuilderFactory
                .from(this, if (multi)
                    ResourceIds.accountsTitle
                else
                    ResourceIds.accountTitle)
                .put("cloud_name", context.getString(ResourceIds.cloudName))
                .format()

            binding.headerText.text = infoText
        }

        val accounts = Account.all()
        val numAccounts = accounts.size
        // Child views are rebuilt only when the account count changes. Otherwise the existing
        // views are rebound in place and keep their order.
        if (numAccounts != itemViews.size) {
            binding.accountList.removeAllViews()
            itemViews.clear()

            for (i in 0 until numAccounts) {
                val v = AccountItemView(context, binding.accountList)
                // True only for the final item, e.g. index 2 of 3 accounts.
                v.bind(accounts[i], i == numAccounts - 1)
                binding.accountList.addView(v)
                itemViews.add(v)
            }
        } else {
            for (i in 0 until numAccounts) {
                itemViews[i].bind(accounts[i], i == numAccounts - 1)
            }
        }
    }
}
