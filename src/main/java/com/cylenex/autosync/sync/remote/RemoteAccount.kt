/*
 * Serves as the base for a cloud account: subclasses supply provider details, credentials and
 * connections, while this class keeps the user-set name, the Wi-Fi allowlist and the
 * smart-change-detection choice that Gson stores through the @Expose fields. The companion
 * lookups, save and remove all go through RemoteAccountFactory's shared account list, which is
 * loaded from preferences on first use and rewritten after each change.
 */
package com.cylenex.autosync.sync.remote

import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.cylenex.logging.L
import java.util.Collections

abstract class RemoteAccount {

    companion object {
        /**
         * Matches by id with TextUtils.equals, so a null id finds the first account whose id is
         * also null.
         */
        fun findAccount(accountId: String?): RemoteAccount? {
            for (account in RemoteAccountFactory.getAccounts()) {
                if (TextUtils.equals(account.getAccountId(), accountId)) {
                    return account
                }
            }
            return null
        }

        fun getFirstAccount(): RemoteAccount? {
            val accounts = RemoteAccountFactory.getAccounts()
            return if (accounts.isEmpty()) null else accounts[0]
        }

        fun countAccounts(): Int {
            return RemoteAccountFactory.getAccounts().size
        }

        fun getAllAccounts(): List<RemoteAccount> {
            // Returns a read-only view over the factory's live list, so later additions or
            // removals show through.
            return Collections.unmodifiableList(RemoteAccountFactory.getAccounts())
        }
    }

    private var accountId: String? = null

    /**
     * Reading accepts either key, and writing uses wifiAllowlist.
     */
    @Expose @SerializedName(value ="wifiAllowlist", alternate = ["wifiWhitelist"])
    private var _wifiAllowlist: Array<String>? = null

    /**
     * Null means no choice was made and the provider default applies.
     */
    @Expose @SerializedName("smartChangeDetection")
    private var smartChangeDetection: Boolean? = null

    @Expose @SerializedName("accountName")
    private var accountName: String = ""

    abstract fun getConnection(): RemoteConnection

    open fun getStoredAccountId(): String? {
        return accountId
    }

    fun remove() {
        RemoteAccountFactory.removeAccount(this)
    }

    abstract fun getProviderName(): String
    abstract fun getDefaultName(): String?
    abstract fun getLabelResId():Int

    abstract fun getAccountId(): String?
    open fun getTitle(): String? {
        return getNickname() ?: getUsername()
    }
    abstract fun getUsername(): String?
    abstract fun getNickname(): String?
    abstract fun getTotalSpace(): Long
    abstract fun getUsedSpace(): Long
    open fun isRetryCheckRequired(): Boolean {
        return false
    }
    open fun supportsFolderSync(): Boolean {
        return true
    }
    open fun supportsFileFilters(): Boolean {
        return true
    }
    open fun supportsSmartChangeDetection(): Boolean {
        return false
    }
    open fun isSmartChangeDetectionDefault(): Boolean {
        return true
    }

    /**
     * An empty stored name falls back to the provider's default name.
     */
    fun getName(): String? {
        return if (TextUtils.isEmpty(accountName)) { getDefaultName() } else {
            accountName
        }
    }
    abstract fun isLoggedIn(): Boolean
    @Throws(RemoteException::class)
    abstract fun verifyConnection()
    abstract fun clearCredentials()
    fun getWifiAllowlist(): Array<String> {
        return _wifiAllowlist ?: arrayOf()
    }
    fun isSmartChangeDetectionEnabled(): Boolean {
        // Providers that do not support smart change detection always report false; for the
        // others, an unset choice takes isSmartChangeDetectionDefault.
        return supportsSmartChangeDetection() && (smartChangeDetection ?: isSmartChangeDetectionDefault())
    }

    /**
     * Stores this account with the registered accounts.
     */
    fun save() {
        // An account without an id is logged with a stack trace and not stored, because the
        // factory matches accounts by id.
        if (getAccountId() == null) {
            L.error("Can't save RemoteAccount with null accountId: {}", this, Throwable())
            return
        }
        RemoteAccountFactory.updateAccount(this)
    }
    fun setAccountName(name: String) {
        this.accountName = if (name.isNullOrEmpty()) "" else name
    }
    fun setSmartChangeDetection(enabled: Boolean) {
        // Providers that do not support it store null, so the field stays unset.
        smartChangeDetection = if (supportsSmartChangeDetection()) enabled else null
    }
    fun setWifiAllowlist(wifiAllowlist: Array<String>) {
        // An empty array is stored as null, and getWifiAllowlist turns null back into an empty
        // array.
        this._wifiAllowlist = if (wifiAllowlist.isEmpty()) null else wifiAllowlist
    }

    abstract fun createAuthenticator(activity: AppCompatActivity): AbstractRemoteAuthenticator
    abstract fun createFragmentAuthenticator(fragment: Fragment): AbstractRemoteAuthenticator
}
