/*
 * Shows an upgrade screen that lists three purchase tiers in a RecyclerView with a header and a
 * footer link, marks the tiers already bought, fills in store prices and starts a purchase when a
 * row is tapped. onCreate reads the showMenu argument, onCreateView inflates the binding,
 * onViewCreated adds the optional sync menu, and onActivityCreated builds the adapter and runs one
 * price pass from whatever billing details are already available. Between onStart and onStop the
 * fragment is an EventBus subscriber. New billing details trigger a price refresh, and sync
 * start/stop events refresh the menu item. Price updates address rows by fixed position, so the
 * item order set in createUpgradeAdapter must stay no-ads, pro, ultimate.
 */
package com.cylenex.autosync.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.cylenex.autosync.R
import com.cylenex.autosync.databinding.UpgradeFragmentBinding
import com.cylenex.autosync.databinding.UpgradeFragmentFooterBinding
import com.cylenex.autosync.databinding.UpgradeFragmentHeaderBinding
import com.cylenex.autosync.databinding.UpgradeFragmentItemBinding
import com.cylenex.autosync.iab.AbstractBillingHelper
import com.cylenex.autosync.iab.BillingHelper
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.util.HeaderFooterRecyclerAdapter
import com.squareup.phrase.Phrase
import com.cylenex.autosync.util.SystemInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class AbstractUpgradeFragment : Fragment() {

    /**
     * Assigned in onCreateView, so code that runs before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var binding: UpgradeFragmentBinding
    /**
     * Assigned in onActivityCreated. That comes before onStart registers for events, so event
     * handlers always find it set.
     */
    protected lateinit var upgradeItemAdapter: UpgradeItemAdapter
    /**
     * Stays null until the menu is inflated, and stays null for good when showMenu is false.
     * SyncMenuItemUpdater is then called with null.
     */
    private var syncMenuItem: MenuItem? = null
    private var showMenu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to false both when no arguments bundle exists and when the key is absent.
        showMenu = arguments?.getBoolean("showMenu", false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = UpgradeFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()

        // Checks the registration first so that a second onStart without a matching onStop reports
        // a non-fatal exception to Crashlytics instead of registering again.
        if (EventBus.getDefault().isRegistered(this)) {
            val exception = IllegalStateException("Can't register same object as EventBus subscriber twice")
            Firebase.crashlytics.recordException(exception)
        } else {
            EventBus.getDefault().register(this)
        }

        // Refreshes the menu item here because sync may have started or stopped while the fragment
        // was unregistered.
        SyncMenuItemUpdater.update(syncMenuItem)
    }

    override fun onStop() {
        // Pairs with the registration in onStart, so events are never delivered to a stopped
        // fragment.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncStartStop(startStop: SyncState.StartStopEvent?) {
        SyncMenuItemUpdater.update(syncMenuItem)
    }

    @SuppressLint("NotifyDataSetChanged")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateProductPrices(event: AbstractBillingHelper.InappDetailsAvailableEvent?) {
        val systemInfo = SystemInfo.getInstance()
        // The checks run from highest tier to lowest, and each tier implies the cheaper ones. For
        // example, a pro user gets rows 0 and 1 marked purchased, while row 2 stays purchasable.
        if (systemInfo.isUltimateVersion()) {
            upgradeItemAdapter.getItem(0).purchased = true
            upgradeItemAdapter.getItem(1).purchased = true
            upgradeItemAdapter.getItem(2).purchased = true
        } else if (systemInfo.isProVersion()) {
            upgradeItemAdapter.getItem(0).purchased = true
            upgradeItemAdapter.getItem(1).purchased = true
        } else if (systemInfo.isNoAdsVersion()) {
            upgradeItemAdapter.getItem(0).purchased = true
        }

        val helper = BillingHelper.getInstance()
        var details = helper.getProductDetails(SKU_NO_ADS)
        if (details != null) {
            upgradeItemAdapter.getItem(0).price = helper.getPriceText(details)
        }

        details = helper.getProductDetails(SKU_PRO)
        if (details != null) {
            upgradeItemAdapter.getItem(1).price = helper.getPriceText(details)
        }
        // Pro owners are offered the "ultimate_pro" product instead. Its ID replaces the row's
        // productId, so the purchase flow buys that product. If no details exist for it, the row
        // keeps SKU_ULTIMATE and shows no price.
        details = helper.getProductDetails(
            if (systemInfo.isProVersion()) "ultimate_pro" else SKU_ULTIMATE
        )
        if (details != null) {
            val item = upgradeItemAdapter.getItem(2)
            item.productId = details.productId
            item.price = helper.getPriceText(details)
            // For pro owners, the full ultimate price is put into the discount message alongside
            // the reduced price, so the user can compare the two.
            if (systemInfo.isProVersion()) {
                details = helper.getProductDetails(SKU_ULTIMATE)
                if (details != null) {
                    item.discountMessage = Phrase.from(
                        requireContext(),
                        R.string.upgrade_ultimate_discount
                    )
                        .put("price", helper.getPriceText(details))
                        .format().toString()
                }
            }
        }
        // Rebinds every row at once, because any of the three rows' price, purchased flag or
        // discount text may have changed.
        upgradeItemAdapter.notifyDataSetChanged()
    }

    /**
     * Called after the default footer is inflated and set. Subclasses can
     * override this to customize the footer.
     */
    protected open fun onFooterCreated(footer: View) {
    }

    /**
     * Builds the three items in the fixed order that updateProductPrices relies on. It wires the
     * layout manager, header and footer into a HeaderFooterRecyclerAdapter and returns the inner
     * adapter. Callers therefore index tiers 0 to 2 directly, not by wrapper positions. It needs
     * binding to be inflated already.
     */
    private fun createUpgradeAdapter(): UpgradeItemAdapter {
        val items = ArrayList<UpgradeItem>()
        items.add(
            UpgradeItem(
                SKU_NO_ADS,
                getString(R.string.upgrade_noads_title),
                getString(R.string.upgrade_noads_description)
            )
        )

        val description: String = Phrase.from(requireContext(), R.string.upgrade_pro_description)
            .put("cloud_name", getString(R.string.cloud_name))
            .format().toString()
        items.add(
            UpgradeItem(
                SKU_PRO,
                getString(R.string.upgrade_pro_title),
                description
            )
        )

        val description2: String = Phrase.from(requireContext(), R.string.upgrade_ultimate_description)
            .put("app_name_pro", getString(R.string.app_name_pro))
            .put("cloud_name", getString(R.string.cloud_name))
            .format().toString()
        items.add(
            UpgradeItem(
                SKU_ULTIMATE,
                getString(R.string.upgrade_ultimate_title),
                description2
            )
        )

        val adapter = UpgradeItemAdapter(items)

        binding.list.layoutManager = LinearLayoutManager(binding.list.context)
        val inflater = LayoutInflater.from(this.context)
        val headerBinding = UpgradeFragmentHeaderBinding.inflate(inflater, binding.list, false)
        headerBinding.titleText.text = Phrase.from(requireContext(), R.string.upgrade_header_title)
            .put("app_name", getString(R.string.app_name))
            .format()

        val footerBinding = UpgradeFragmentFooterBinding.inflate(inflater, binding.list, false)
        // Builds the footer text as an HTML anchor so that only the link label is shown.
        footerBinding.footerText.text = HtmlCompat.fromHtml(
            String.format("<a href=\"%s\">%s</a>", Brand.buttonText3, getString(R.string.upgrade_footer_link)),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // Without LinkMovementMethod the anchor would render but would not respond to taps.
        footerBinding.footerText.movementMethod = LinkMovementMethod.getInstance()

        // Let subclasses customize the footer view after it is inflated and configured.
        onFooterCreated(footerBinding.root)

        val headerFooterRecyclerAdapter =
            HeaderFooterRecyclerAdapter(adapter, headerBinding.root, footerBinding.root)
        binding.list.adapter = headerFooterRecyclerAdapter

        return adapter
    }

    private fun addOptionsMenu() {
        activity?.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Empties the menu before inflating, so only upgrade_menu's items remain.
                menu.clear()
                if (showMenu) {
                    menuInflater.inflate(R.menu.upgrade_menu, menu)
                    // Keeps a reference to the item so later lifecycle and sync events can update
                    // it.
                    syncMenuItem = menu.findItem(R.id.syncMenuItem)
                    SyncMenuItemUpdater.update(syncMenuItem)
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returns false, so selections are not consumed here and stay available to other
                // handlers.
                return false
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (showMenu) {
            addOptionsMenu()
        }
    }

    /**
     * Runs after onCreateView, so binding exists when createUpgradeAdapter needs it. Passing null
     * works because updateProductPrices never reads its event and only pulls cached details from
     * BillingHelper.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        upgradeItemAdapter = createUpgradeAdapter()
        updateProductPrices(null)
    }

    /**
     * productId is mutable because pro owners have it switched to the "ultimate_pro" product.
     * price stays null until billing details arrive.
     */
    class UpgradeItem(
        var productId: String,
        val title: String,
        val description: String
    ) {
        var price: String? = null
        var discountMessage: String? = null
        var purchased: Boolean = false
    }

    inner class UpgradeItemAdapter(itemList: ArrayList<UpgradeItem>) :
        RecyclerView.Adapter<UpgradeItemAdapter.ViewHolder>() {
        private val items = itemList

        inner class ViewHolder(private val itemBinding: UpgradeFragmentItemBinding) :
            RecyclerView.ViewHolder(itemBinding.root) {
            private var item: UpgradeItem? = null

            /**
             * Because views are recycled, every branch sets the icon, FAB, listeners, detail text
             * and discount visibility explicitly. This stops one row's state from showing on
             * another. A null item leaves the holder unchanged.
             */
            fun bind(upgradeItem: UpgradeItem?) {
                if (upgradeItem == null) return
                item = upgradeItem
                itemBinding.timeText.text = upgradeItem.title
                itemBinding.titleText.text = upgradeItem.description

                if (upgradeItem.purchased) {
                    itemBinding.iconImage.visibility = View.VISIBLE
                    itemBinding.actionFab.hide()
                    // Removing both listeners stops a purchased tier from starting another
                    // purchase.
                    itemView.setOnClickListener(null)
                    itemBinding.actionFab.setOnClickListener(null)
                    itemBinding.detailText.setText(R.string.upgrade_purchased)
                    itemBinding.itemDiscountMessage.text = null
                    itemBinding.itemDiscountMessage.visibility = View.GONE
                } else {
                    itemBinding.iconImage.visibility = View.GONE
                    itemBinding.actionFab.show()
                    // A single listener is shared by the whole row and the FAB, so both start the
                    // same purchase.
                    val onClickListener = View.OnClickListener { onItemClick(this@AbstractUpgradeFragment, upgradeItem, it) }
                    itemView.setOnClickListener(onClickListener)
                    itemBinding.actionFab.setOnClickListener(onClickListener)
                    // Without a price, the detail text is cleared and the discount is hidden, even
                    // if a discount message was set.
                    if (upgradeItem.price != null) {
                        itemBinding.detailText.text = upgradeItem.price
                        itemBinding.itemDiscountMessage.text = upgradeItem.discountMessage
                        // The discount line is visible only when a price exists and a discount
                        // message was set, which happens only for pro owners.
                        itemBinding.itemDiscountMessage.visibility = if (upgradeItem.discountMessage != null) View.VISIBLE else View.GONE
                    } else {
                        itemBinding.detailText.text = null
                        itemBinding.itemDiscountMessage.text = null
                        itemBinding.itemDiscountMessage.visibility = View.GONE
                    }
                }
            }

            /**
             * Does nothing when the fragment is detached and has no activity. Because
             * item.productId is read at tap time, it uses any ID that updateProductPrices swapped
             * in.
             */
            private fun onItemClick(fragment: AbstractUpgradeFragment, item: UpgradeItem, view: View) {
                fragment.activity?.let { activity ->
                    BillingHelper.getInstance().launchPurchaseFlow(activity, item.productId)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Does no bounds check, so positions outside 0 to 2 throw IndexOutOfBoundsException.
         */
        fun getItem(position: Int): UpgradeItem {
            return items[position]
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemBinding = UpgradeFragmentItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return ViewHolder(itemBinding)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            viewHolder.bind(items[position])
        }
    }

    /**
     * These are the product IDs for the three rows. SKU_ULTIMATE is also looked up separately to
     * get the full price shown in the pro owners' discount message.
     */
    companion object {
        private const val SKU_NO_ADS = "noads"
        private const val SKU_PRO = "pro"
        private const val SKU_ULTIMATE = "ultimate"
    }
}
