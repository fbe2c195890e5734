/*
 * Keeps purchase records as a JSON array under one key in the "purchases" SharedPreferences file.
 * recordPurchase turns a billing Purchase into one record per product id. For each record it reads
 * and parses the stored list, replaces the entry with the same product id and token or appends a
 * new one, and writes the whole list back. loadPurchases only reads the list.
 * removeVoidedPurchases filters it by purchase token and writes only when something was dropped.
 * Gson stores only the @Expose fields.
 */
package com.cylenex.autosync.iab

import android.content.Context.MODE_PRIVATE
import android.text.TextUtils
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.cylenex.autosync.util.AppContext
import com.cylenex.logging.L
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A purchase recorded by the app in SharedPreferences.
 */
class FoundPurchase private constructor(productId: String?, purchase: Purchase) {
    /**
     * Per record rather than per purchase: a Purchase covering several products yields several
     * records that share order id, token and times.
     */
    @SerializedName("product_id") @Expose val productId: String? = productId
    @SerializedName("order_id") @Expose private val orderId: String? = purchase.orderId
    @SerializedName("purchase_token") @Expose private val purchaseToken: String = purchase.purchaseToken
    @SerializedName("purchase_time") @Expose private val purchaseTime: Long = purchase.purchaseTime
    @SerializedName("acknowledged") @Expose private val acknowledged: Boolean = purchase.isAcknowledged
    /**
     * Set when the record is built, so recording the same purchase again refreshes it through the
     * upsert.
     */
    @SerializedName("last_seen_at") @Expose val lastSeenAt: Long = System.currentTimeMillis()

    override fun toString(): String {
        // A new formatter is made on each call and uses the device's default time zone; a purchase
        // time of zero or less prints as "unknown".
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US)
        return "FoundPurchase{" +
            "productId='" + productId + '\'' +
            ", orderId='" + orderId + '\'' +
            ", purchaseToken='" + purchaseToken + '\'' +
            ", purchaseTime='" + (if (purchaseTime <= 0) "unknown" else dateFormat.format(Date(purchaseTime))) + '\'' +
            ", acknowledged='" + acknowledged + '\'' +
            ", lastSeenAt='" + dateFormat.format(Date(lastSeenAt)) + '\'' +
            '}'
    }

    companion object {
        /**
         * Null input or malformed JSON both yield a new empty list, so callers can always add to
         * the result; the raw JSON is logged when parsing fails.
         */
        private fun parsePurchases(json: String?): ArrayList<FoundPurchase> {
            json?.let {
                try {
                    return createGson().fromJson(json, object : TypeToken<ArrayList<FoundPurchase>>() {}.type)
                } catch (e: JsonSyntaxException) {
                    L.warn("Can't parse purchases from prefs: {}", json, e)
                }
            }

            return ArrayList(1)
        }

        private fun createGson(): Gson {
            return GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
        }

        /**
         * Records match on both product id and token; TextUtils.equals treats two nulls as equal.
         * The first match is replaced in place, keeping its position. For example, with [A/t1],
         * saving A/t2 appends, while saving A/t1 again replaces the old entry with the newer
         * lastSeenAt.
         */
        private fun upsertPurchase(list: ArrayList<FoundPurchase>, purchase: FoundPurchase) {
            for (i in list.indices) {
                val p = list[i]
                if (TextUtils.equals(p.productId, purchase.productId) && TextUtils.equals(p.purchaseToken, purchase.purchaseToken)) {
                    list[i] = purchase
                    return
                }
            }

            // new distinct purchase
            list.add(purchase)
        }

        /**
         * Adds a new purchase record or update existing.
         * Each purchase is defined by product id + purchase token
         *
         * @param key name of the SharedPreferences key used to store purchases.
         * @param purchase record to be added
         */
        private fun savePurchase(key: String, purchase: FoundPurchase) {
            val prefs = AppContext.getContext().getSharedPreferences("purchases", MODE_PRIVATE)
            // A missing key gives null here, which parsePurchases turns into an empty list.
            val list = parsePurchases(prefs.getString(key, null))
            upsertPurchase(list, purchase)
            val json = createGson().toJson(list)
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            prefs.edit().putString(key, json).apply()
        }

        /**
         * Each product id does its own full read, parse and write round trip.
         */
        fun recordPurchase(details: Purchase) {
            val productIDs = details.products
            for (pid in productIDs) {
                val purchase = FoundPurchase(pid, details)
                savePurchase(KEY_FOUND_PURCHASES, purchase)
            }
        }

        fun loadPurchases(): List<FoundPurchase> {
            val prefs = AppContext.getContext().getSharedPreferences("purchases", MODE_PRIVATE)
            val list = prefs.getString(KEY_FOUND_PURCHASES, null)
            return parsePurchases(list)
        }

        /**
         * A record is dropped when its token is in the set, whatever its product id, so every
         * product record of one voided purchase goes.
         */
        fun removeVoidedPurchases(purchaseTokens: Array<String>) {
            if (purchaseTokens.isEmpty()) {
                return
            }

            val voidedTokens = HashSet(purchaseTokens.toMutableList())

            val purchases = loadPurchases()
            val nonVoidedPurchases: ArrayList<FoundPurchase> = ArrayList(purchases.size)

            for (foundPurchase in purchases) {
                if (!voidedTokens.contains(foundPurchase.purchaseToken)) {
                    nonVoidedPurchases.add(foundPurchase)
                } else {
                    L.debug("Deleting voided purchase: {}", foundPurchase)
                }
            }

            // A size change means at least one record was removed; when none matched, nothing is
            // written.
            if (nonVoidedPurchases.size != purchases.size) {
                val json = createGson().toJson(nonVoidedPurchases)
                AppContext.getContext().getSharedPreferences("purchases", MODE_PRIVATE)
                    .edit()
                    .putString(KEY_FOUND_PURCHASES, json)
                    .apply()
            }
        }

        private const val KEY_FOUND_PURCHASES = "foundPurchases"
    }
}
