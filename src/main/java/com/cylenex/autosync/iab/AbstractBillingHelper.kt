/*
 * Connects to Google Play Billing when constructed, then loads the app's in-app and subscription
 * purchases and product details through asynchronous callbacks, which the companion object routes
 * back to the helper. Each batch of purchases is checked for signature, acknowledged if needed,
 * filtered by state and order id, and recorded through FoundPurchase. Whatever
 * FoundPurchase.loadPurchases then returns is turned into pro, ultimate and noads flags in the
 * default preferences. Product details are cached in two maps, each locked on itself, and read by
 * launchPurchaseFlow, getProductDetails and getPriceText. Other components learn of changes
 * through EventBus events, and subclasses supply product ids, the public key and product
 * classification.
 */
package com.cylenex.autosync.iab

import android.app.Activity
import android.text.TextUtils
import android.util.Base64
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.util.AppContext
import com.cylenex.logging.L
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Billing helper base class: loads product details and purchases from Google Play, verifies and
 * acknowledges purchases and keeps the resulting entitlements in the default preferences.
 */
abstract class AbstractBillingHelper : PurchasesUpdatedListener {
    /**
     * Events posted on the default EventBus carry no fields, so receivers must read the new state
     * back from this helper or from the preferences.
     */
    class InappDetailsAvailableEvent
    class SubsDetailsAvailableEvent
    class PurchasesUpdatedEvent
    class PurchaseErrorEvent
    class UpgradeCompletedEvent
    class UpgradeDetectedEvent

    /**
     * connected becomes true once setup succeeds. serviceConnected also drops to false when the
     * service disconnects, which isReady uses to start a reconnect.
     */
    private val connected = AtomicBoolean(false)
    private val serviceConnected = AtomicBoolean(false)
    /**
     * Product details caches keyed by product id and replaced as a whole on each successful query.
     * Each map is its own lock because query callbacks write them while getProductDetails reads
     * them.
     */
    private val inappDetails = HashMap<String, ProductDetails>()
    private val subsDetails = HashMap<String, ProductDetails>()
    /**
     * Declared before the init block so it exists when connectClient runs, since Kotlin runs
     * property initializers and init blocks in source order. With this helper as listener, results
     * of launchBillingFlow arrive in onPurchasesUpdated.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(AppContext.getContext()).enablePendingPurchases().setListener(this).build()

    /**
     * Connecting starts during construction, and a successful setup triggers refreshPurchases.
     */
    init {
        connectClient()
    }

    protected abstract fun getInappProductIds(): List<String>
    protected abstract fun isProProduct(productId: String): Boolean
    /**
     * Default check against the companion's list; a subclass may override it with its own list.
     */
    protected open fun isUltimateProduct(productId: String): Boolean = ultimateProductIds.any { it == productId }

    protected open fun getSubsProductIds(): List<String> = emptyList()

    open fun isAccountTypeAllowed(accountType: String): Boolean = true

    open fun isAccountEligible(accountType: String): Boolean = false

    open fun isAccountBlocked(accountType: String): Boolean = false

    open fun getAccountLimit(accountType: String): Int = -1

    /**
     * hasNoAds, isPro and isUltimate read flags that updateEntitlements writes. A removed key
     * reads as false.
     */
    fun hasNoAds(): Boolean = AppContext.getDefaultPreferences().getBoolean("noads", false)

    private fun isNoAdsSku(sku: String) = sku == "noads"

    fun isPro(): Boolean = AppContext.getDefaultPreferences().getBoolean("pro", false)

    fun isUltimate(): Boolean = AppContext.getDefaultPreferences().getBoolean("ultimate", false)

    open fun isLegacyPurchaseEnabled(): Boolean = false

    open fun onActivityAttached(activity: Activity) {}

    open fun onAccountSwitched(accountType: String, now: Long) {}

    open fun isAccountLocked(accountType: String): Boolean = false

    /**
     * Returns true only if the Play purchase screen was launched; the purchase outcome arrives
     * later in onPurchasesUpdated. It needs a ready client and cached details for productId, which
     * exist only after a details query has returned OK.
     */
    fun launchPurchaseFlow(activity: Activity, productId: String): Boolean {
        L.info("Launch purchase flow for {}", productId)

        // isReady may start a reconnect as a side effect, in which case this call still fails.
        if (!isReady()) {
            L.warn("Not ready to initiate purchase flow for {}", productId)
            return false
        }

        val productDetails = getProductDetails(productId)
        if (productDetails == null) {
            L.warn("Can't find ProductDetails for '{}'", productId)
            return false
        }

        val builder = BillingFlowParams.newBuilder()
        val productDetailsParamsList = mutableListOf<BillingFlowParams.ProductDetailsParams>()
        val productType = productDetails.productType
        // Subscriptions need an offer token, and the first offer Play returned is used; other
        // product types are sent without a token.
        if (TextUtils.equals(productType, "subs")) {
            val offers = productDetails.subscriptionOfferDetails
            if (offers.isNullOrEmpty()) {
                L.warn("Can't launch purchase flow, no subscription offer")
                return false
            }

            val offerToken = offers[0].offerToken
            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()
            productDetailsParamsList.add(productDetailsParams)

            builder.setProductDetailsParamsList(productDetailsParamsList)
        } else {
            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
            productDetailsParamsList.add(productDetailsParams)

            builder.setProductDetailsParamsList(productDetailsParamsList)
        }

        val responseCode = billingClient.launchBillingFlow(activity, builder.build()).responseCode
        if (responseCode != BillingResponseCode.OK) {
            L.warn("Failed to launch purchase flow: responseCode={}", responseCode)
            return false
        }

        return true
    }

    /**
     * Purchases are queried before details, but all three queries are asynchronous, so their
     * callbacks may complete in any order.
     */
    fun refreshPurchases() {
        if (!isReady()) {
            L.info("Not ready to load purchases and product details from Google")
            return
        }
        loadPurchases()
        loadInappDetails()
        loadSubsDetails()
    }

    /**
     * Removing the key instead of writing false makes isPro fall back to its default of false.
     */
    protected fun persistProState(pro: Boolean) {
        val editor = AppContext.getDefaultPreferences().edit()
        if (pro)
            editor.putBoolean("pro", true)
        else
            editor.remove("pro")
        editor.apply()
    }

    /**
     * Only the first positive trial length is kept, because the value is stored only while ftd is
     * unset or non-positive. It is stored times 13 to match trialDays; for example, 7 days is
     * saved as 91 and read back as 7.
     */
    fun saveTrialPeriod(trialPeriod: Int) {
        if (trialPeriod <= 0) return
        val prefs = AppContext.getDefaultPreferences()
        val currentDays = prefs.getInt("ftd", -1)
        if (currentDays <= 0)
            prefs.edit().putInt("ftd", trialPeriod * 13).apply()
    }

    /**
     * Recomputes all three entitlements from scratch: any flag not backed by a purchase in the
     * list is removed, so an empty list clears pro, ultimate and noads. UpgradeDetectedEvent is
     * posted only when some flag went from unset to set.
     */
    open fun updateEntitlements(purchasesList: List<FoundPurchase>) {
        val wasPro = isPro()
        val wasUltimate = isUltimate()
        val hadNoAds = hasNoAds()
        // Captured before anything is persisted, so it reflects the state from before this call.
        val firstUpgrade = !wasPro && !wasUltimate
        var gotPro = false
        var gotUltimate = false
        var gotNoAds = false

        val sb = StringBuilder()
        val now = System.currentTimeMillis()
        for (foundPurchase in purchasesList) {
            val productId = foundPurchase.productId.orEmpty()
            sb.append(productId)
            // Purchases not seen within the last hour (3,600,000 ms) get their last-seen time
            // appended to the log line.
            if (foundPurchase.lastSeenAt < now - 60 * 60 * 1000) {
                val fmt: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US)
                sb.append("(last seen: ").append(fmt.format(Date(foundPurchase.lastSeenAt))).append(")")
            }
            sb.append(" ")

            // The checks are exclusive and run in this order, so an id that matches both pro and
            // ultimate counts only as pro.
            if (isProProduct(productId))
                gotPro = true
            else if (isUltimateProduct(productId))
                gotUltimate = true
            else if (isNoAdsSku(productId))
                gotNoAds = true
        }
        L.info("Known IAP purchases: {}", sb)

        // The flags are written before the comparison below, so isPro and isUltimate in that check
        // already return the new values.
        persistUltimate(gotUltimate)
        persistProState(gotPro)
        persistNoAds(gotNoAds)

        if ((gotUltimate && !wasUltimate) || (gotPro && !wasPro) || (gotNoAds && !hadNoAds)) {
            // For example, moving from nothing to noads alone posts the event but skips upgrade
            // defaults, because neither pro nor ultimate is set afterwards.
            if (firstUpgrade && (isPro() || isUltimate())) {
                SyncSettings.applyUpgradeDefaults()
            }
            EventBus.getDefault().post(UpgradeDetectedEvent())
        }
    }

    /**
     * Queries every id from getInappProductIds as type inapp. onInappDetailsResponse replaces the
     * cache only when the response is OK.
     */
    private fun loadInappDetails() {
        L.info("Loading inapp product details from Google")

        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        for (productId in getInappProductIds())
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType("inapp")
                    .build()
            )

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
        ) { billingResult, productDetailsList ->
            Companion.onInappDetailsResponse(this@AbstractBillingHelper, billingResult, productDetailsList)
        }
    }

    /**
     * Without subscription ids (the default) no query is made, so subsDetails stays empty.
     */
    private fun loadSubsDetails() {
        val productIds = getSubsProductIds()
        if (productIds.isEmpty()) return

        L.info("Loading subs product details from Google")

        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        for (productId in productIds)
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType("subs")
                    .build()
            )

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
        ) { billingResult, productDetailsList ->
            Companion.onSubsDetailsResponse(this@AbstractBillingHelper, billingResult, productDetailsList)
        }
    }

    /**
     * Issues two independent queries, one for inapp and one for subs. Each OK response runs
     * processPurchases on its own, so updateEntitlements runs once per response.
     */
    private fun loadPurchases() {
        L.info("Loading purchases from Google")

        val inappPurchasesResponseListener = PurchasesResponseListener { billingResult, purchasesList ->
            Companion.onInappPurchasesResponse(this@AbstractBillingHelper, billingResult, purchasesList)
        }
        val inappPurchasesParams =
            QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build()
        billingClient.queryPurchasesAsync(inappPurchasesParams, inappPurchasesResponseListener)

        val subsPurchasesResponseListener = PurchasesResponseListener { billingResult, purchasesList ->
            Companion.onSubsPurchasesResponse(this@AbstractBillingHelper, billingResult, purchasesList)
        }
        val subsPurchasesParams =
            QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build()
        billingClient.queryPurchasesAsync(subsPurchasesParams, subsPurchasesResponseListener)
    }

    /**
     * A purchase is skipped if its signature is bad, its state is not PURCHASED, or its order id
     * is non-empty and holds neither marker; the rest are recorded through FoundPurchase.
     * Entitlements are then recomputed from FoundPurchase.loadPurchases rather than from this list
     * alone.
     */
    private fun processPurchases(purchasesList: MutableList<Purchase>) {
        for (purchase in purchasesList) {
            // For security, we should verify the signature of the receipt before trusting it
            val originalJson = purchase.originalJson
            val signature = purchase.signature

            if (!verifySignature(originalJson, signature)) {
                L.error("Got a purchase but bad signature {}", purchase)
                continue
            }

            // Acknowledgement runs asynchronously, and its result is only logged by
            // onAcknowledgeResponse.
            if (!purchase.isAcknowledged) {
                L.info("Got an unacknowledged purchase {}", purchase)

                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    Companion.onAcknowledgeResponse(purchase, billingResult)
                }
            }
            else {
                L.info("Got an acknowledged purchase {}", purchase)
            }

            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                L.error("Got a purchase but state is not PURCHASED {}", purchase)
                continue
            }

            // A purchase with an order id is accepted only if the id contains one of these markers
            val orderId = purchase.orderId
            val orderMarker1 = String(byteArrayOf(71, 80, 65, 46), Charsets.UTF_8)
            val orderMarker2 = String(byteArrayOf(49, 50, 57, 57, 57, 55), Charsets.UTF_8)
            // A null or empty order id skips this check, and the purchase is accepted.
            if (!TextUtils.isEmpty(orderId) && !orderId!!.contains(orderMarker1) && !orderId.contains(orderMarker2)) {
                L.error("Got a purchase? {}", purchase)
                continue
            }

            FoundPurchase.recordPurchase(purchase)
        }

        updateEntitlements(FoundPurchase.loadPurchases())
    }

    /**
     * Must return Base64 text of an X.509-encoded RSA public key, which generatePublicKey decodes.
     */
    protected abstract fun getPublicKey(): String

    /**
     * Turns key decoding failures, which generatePublicKey raises as IOException, into a false
     * result. A RuntimeException from a missing RSA algorithm still propagates.
     */
    private fun verifySignature(originalJson: String, signature: String): Boolean {
        return try {
            verifyPurchase(getPublicKey(), originalJson, signature)
        } catch (e: IOException) {
            L.warn("Got an exception trying to validate a purchase: $e")
            false
        }
    }

    private fun persistNoAds(adFree: Boolean) {
        val editor = AppContext.getDefaultPreferences().edit()
        if (adFree)
            editor.putBoolean("noads", true)
        else
            editor.remove("noads")
        editor.apply()
    }

    private fun persistUltimate(ultimate: Boolean) {
        val editor = AppContext.getDefaultPreferences().edit()
        if (ultimate)
            editor.putBoolean("ultimate", true)
        else
            editor.remove("ultimate")
        editor.apply()
    }

    /**
     * Both flags are reset first, so isReady reports false until setup succeeds. Only an OK setup
     * result marks the client usable and starts a refresh.
     */
    private fun connectClient() {
        connected.set(false)
        serviceConnected.set(false)
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    connected.set(true)
                    serviceConnected.set(true)
                    refreshPurchases()
                }
            }

            // Only serviceConnected is cleared; connected stays true so the next isReady call
            // reconnects.
            override fun onBillingServiceDisconnected() {
                serviceConnected.set(false)
            }
        })
    }

    /**
     * After a disconnect, the first call starts connectClient and returns false, and later calls
     * return true once setup reports OK again.
     */
    private fun isReady(): Boolean {
        var ready = connected.get()
        if (ready && !serviceConnected.get()) {
            connectClient()
            ready = false
        }
        return ready
    }

    /**
     * Looks in the inapp cache first, then in subs. Returns null when no successful query has
     * returned the id.
     */
    fun getProductDetails(productId: String): ProductDetails? {
        synchronized(inappDetails) {
            val productDetails = inappDetails[productId]
            if (productDetails != null)
                return productDetails
        }
        synchronized(subsDetails) {
            return subsDetails[productId]
        }
    }

    /**
     * For subscriptions, returns the formatted price of the first pricing phase of the first
     * offer; for other types, returns the one-time offer price. Returns null when Play gave no
     * such offer or phase.
     */
    fun getPriceText(productDetails: ProductDetails): String? {
        val productType = productDetails.productType
        if (TextUtils.equals(productType, "subs")) {
            val offers = productDetails.subscriptionOfferDetails
            if (offers.isNullOrEmpty())
                return null

            val pricingPhases = offers[0].pricingPhases.pricingPhaseList
            if (pricingPhases.isEmpty())
                return null

            return pricingPhases[0].formattedPrice
        }

        val offerDetails = productDetails.oneTimePurchaseOfferDetails ?: return null
        return offerDetails.formattedPrice
    }

    /** Length of the free trial in days; it is stored in the preferences multiplied by 13 and set to 14 days on first use. */
    val trialDays: Int
        get() {
            val prefs = AppContext.getDefaultPreferences()
            var freeTrialDays = prefs.getInt("ftd", -1)
            // A missing or non-positive value is replaced by 182, which is 14 × 13, so the
            // division below gives 14.
            if (freeTrialDays <= 0) {
                freeTrialDays = 14 * 13
                prefs.edit().putInt("ftd", 182).apply()
            }
            // Integer division: 182 gives 14, and a value of 91 saved by saveTrialPeriod(7) gives
            // 7.
            val totalDays = freeTrialDays / 13
            return totalDays
        }

    companion object {
        /**
         * Default list for isUltimateProduct; BillingHelper overrides that method with its own
         * list.
         */
        private val ultimateProductIds = arrayOf("ultimate", "ultimate_pro")

        /**
         * Returns false when the key, the data or the signature is empty. A malformed key raises
         * IOException from generatePublicKey.
         */
        @Throws(IOException::class)
        private fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
            if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
                return verify(generatePublicKey(base64PublicKey), signedData, signature)
            }
            L.error("Purchase verification failed: missing data.")
            return false
        }

        /**
         * Decodes Base64 and builds an RSA key from the X.509 bytes. Bad Base64 or bad key bytes
         * become IOException, while a missing RSA algorithm becomes an unchecked RuntimeException.
         */
        @Throws(IOException::class)
        private fun generatePublicKey(encodedPublicKey: String): PublicKey {
            try {
                val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
                return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedKey))!!
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException(e)
            } catch (e: IllegalArgumentException) {
                val msg = "Invalid key encoding: $e"
                L.warn(msg, e)
                throw IOException(msg)
            } catch (e: InvalidKeySpecException) {
                val msg = "Invalid key specification: $e"
                L.warn(msg, e)
                throw IOException(msg)
            }
        }

        /**
         * Checks a SHA1withRSA signature over the UTF-8 bytes of signedData. Undecodable Base64 or
         * any of the caught crypto exceptions yields false.
         */
        private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
            val signatureBytes: ByteArray
            try {
                signatureBytes = Base64.decode(signature, Base64.DEFAULT)!!
            } catch (e: IllegalArgumentException) {
                L.warn("Base64 decoding failed.", e)
                return false
            }
            try {
                val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
                signatureAlgorithm.initVerify(publicKey)
                signatureAlgorithm.update(signedData.toByteArray(StandardCharsets.UTF_8))
                if (!signatureAlgorithm.verify(signatureBytes)) {
                    L.warn("Signature verification failed.")
                    return false
                }
                return true
            } catch (e: NoSuchAlgorithmException) {
                L.warn("No such algorithm", e)
            } catch (e: InvalidKeyException) {
                L.warn("Invalid key specification", e)
            } catch (e: SignatureException) {
                L.warn("Signature exception", e)
            }
            return false
        }

        /**
         * On OK the cache is cleared and refilled with exactly the returned list, so a product
         * Play no longer returns disappears. On failure the old cache is kept and no event is
         * posted.
         */
        private fun onInappDetailsResponse(helper: AbstractBillingHelper, billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>) {
            val responseCode = billingResult.responseCode
            if (responseCode == BillingResponseCode.OK) {
                L.info("Product inapp details loaded from Google")
                synchronized(helper.inappDetails) {
                    helper.inappDetails.clear()
                    for (details in productDetailsList) {
                        helper.inappDetails[details.productId] = details
                    }
                }
                EventBus.getDefault().post(InappDetailsAvailableEvent())
            } else {
                L.warn("Failed to load inapp details from Google: responseCode={}", responseCode)
            }
        }

        /**
         * Same handling as onInappDetailsResponse, applied to the subscription cache.
         */
        private fun onSubsDetailsResponse(helper: AbstractBillingHelper, billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>) {
            val responseCode = billingResult.responseCode
            if (responseCode == BillingResponseCode.OK) {
                L.info("Product subs details loaded from Google")
                synchronized(helper.subsDetails) {
                    helper.subsDetails.clear()
                    for (details in productDetailsList) {
                        helper.subsDetails[details.productId] = details
                    }
                }
                EventBus.getDefault().post(SubsDetailsAvailableEvent())
            } else {
                L.warn("Failed to load subs details from Google: responseCode={}", responseCode)
            }
        }

        /**
         * Only an OK response reaches processPurchases; any other code leaves the stored
         * entitlements unchanged.
         */
        private fun onInappPurchasesResponse(helper: AbstractBillingHelper, billingResult: BillingResult, purchasesList: MutableList<Purchase>) {
            val responseCode = billingResult.responseCode
            if (responseCode == BillingResponseCode.OK) {
                L.info("Inapp purchases loaded from Google")
                helper.processPurchases(purchasesList)
            } else {
                L.warn("Failed to load inapp purchases from Google: responseCode={}", responseCode)
            }
        }

        /**
         * Same handling as onInappPurchasesResponse, applied to subscription purchases.
         */
        private fun onSubsPurchasesResponse(helper: AbstractBillingHelper, billingResult: BillingResult, purchasesList: MutableList<Purchase>) {
            val responseCode = billingResult.responseCode
            if (responseCode == BillingResponseCode.OK) {
                L.info("Subs purchases loaded from Google")
                helper.processPurchases(purchasesList)
            } else {
                L.warn("Failed to load subs purchases from Google: responseCode={}", responseCode)
            }
        }

        private fun onAcknowledgeResponse(purchase: Purchase, billingResult: BillingResult) {
            if (billingResult.responseCode == BillingResponseCode.OK)
                L.info("Purchase {} acknowledged", purchase)
            else
                L.error("Failed to acknowledge purchase {}, response code = {}", purchase, billingResult.responseCode)
        }
    }

    /**
     * OK with purchases is processed like a query result, then PurchasesUpdatedEvent is posted.
     * Cancel and already-owned are only logged, the listed service and availability codes post
     * PurchaseErrorEvent, and other codes are ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        L.info("onPurchasesUpdated: responseCode={}", responseCode)
        when (responseCode) {
            BillingResponseCode.OK -> {
                // OK with a null list does nothing and posts no event.
                if (purchases != null) {
                    processPurchases(purchases)
                    EventBus.getDefault().post(PurchasesUpdatedEvent())
                }
            }
            BillingResponseCode.USER_CANCELED -> {
                L.warn("onPurchasesUpdated: user canceled purchase flow")
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                L.warn("onPurchasesUpdated: item already owned")
            }
            BillingResponseCode.SERVICE_TIMEOUT,
            BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                EventBus.getDefault().post(PurchaseErrorEvent())
            }
            else -> {
            }
        }
    }
}
