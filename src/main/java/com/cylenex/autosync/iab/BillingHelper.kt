/*
 * Singleton that supplies fixed product lists: all six ids are queried as in-app products, two
 * count as pro and three as ultimate, and noads is left to the base class check.
 */
package com.cylenex.autosync.iab

/**
 * Full Google Play implementation of [AbstractBillingHelper].
 */
class BillingHelper private constructor() : AbstractBillingHelper() {

    companion object {
        /**
         * Created eagerly, so the billing connection starts as soon as the companion is
         * initialized.
         */
        @JvmField
        val instance = BillingHelper()

        fun getInstance(): BillingHelper = instance
        private val allProductIds = arrayOf("noads", "pro", "pro_v1", "ultimate", "ultimate_pro", "ultimate_v1")
        private val proProductIds = arrayOf("pro", "pro_v1")
        private val ultimateProductIds = arrayOf("ultimate", "ultimate_pro", "ultimate_v1")
    }

    override fun getPublicKey(): String = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER"

    override fun getInappProductIds(): List<String> = listOf(*allProductIds)

    override fun isProProduct(productId: String): Boolean = proProductIds.any { productId == it }

    override fun isUltimateProduct(productId: String): Boolean = ultimateProductIds.any { productId == it }
}
