package com.cylenex.autosync.sync.remote

import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.logging.L
import java.util.ArrayList
import java.util.HashMap

abstract class RemoteAccountFactory {

    companion object {
        /**
         * The accountType JSON field selects the subclass to create. A stored type with no
         * registered subtype makes parsing throw JsonParseException.
         */
        private val typeAdapterFactory = RuntimeTypeAdapterFactory.of(RemoteAccount::class.java, "accountType")
        private val factoriesByType = HashMap<String, RemoteAccountFactory>()
        private val factories = ArrayList<RemoteAccountFactory>()
        /**
         * Null until the first getAccounts call loads it from preferences.
         */
        private var accounts: ArrayList<RemoteAccount>? = null

        @Synchronized
        fun removeAccount(account: RemoteAccount) {
            val accounts = getAccounts()
            for (existing in accounts) {
                // Only the first match is removed. Returning right after the removal keeps the
                // loop from touching the modified list.
                if (existing === account || TextUtils.equals(existing.getAccountId(), account.getAccountId())) {
                    accounts.remove(existing)
                    saveAccounts()
                    return
                }
            }
        }

        /**
         * Return a new account object given the string for the cloud account type.
         *
         * @param accountType must iterate over getRegisteredFactories()[i].getType()
         * @return an account object that is specific depending on the account type.
         */
        fun createAccountOfType(accountType: String): RemoteAccount {
            // Unknown types, and factories returning null, both end in IllegalArgumentException.
            val factory = factoriesByType[accountType]
            if (factory != null) {
                val account = factory.createAccount()
                if (account != null) return account
            }
            throw IllegalArgumentException("Unexpected account type '$accountType'")
        }

        /**
         * Registers a factory so that Gson can deserialize the account subclass it creates.
         */
        fun registerFactory(factory: RemoteAccountFactory) {
            // Builds a throwaway account just to learn its class; a factory returning null here
            // throws. All factories must be registered before the first getAccounts call, or
            // stored accounts fail to parse.
            val type = factory.createAccount()!!::class.java
            typeAdapterFactory.registerSubtype(type, factory.getType())
            factoriesByType[factory.getType()] = factory
            factories.add(factory)
            SystemInfo.addSupportedAccountType(factory.getType())
        }

        /**
         * Replaces the known accounts with the given ones and stores them in the preferences.
         */
        fun storeAccounts(accounts: List<RemoteAccount>) {
            this.accounts = ArrayList(accounts)
            val gson = GsonBuilder().registerTypeAdapterFactory(typeAdapterFactory).excludeFieldsWithoutExposeAnnotation().create()
            val json = gson.toJson(accounts.toTypedArray(), Array<RemoteAccount>::class.java)
            // apply() writes to preferences asynchronously.
            AppContext.getDefaultPreferences().edit().putString("PREF_REMOTE_ACCOUNTS", json).apply()
        }

        @Synchronized
        private fun saveAccounts() {
            storeAccounts(accounts!!)
        }

        @Synchronized
        private fun loadAccounts() {
            val json = AppContext.getDefaultPreferences().getString("PREF_REMOTE_ACCOUNTS", null)
            var accounts: ArrayList<RemoteAccount>
            if (json == null) {
                accounts = ArrayList(0)
                storeAccounts(accounts)
            } else {
                try {
                    val gson = GsonBuilder().registerTypeAdapterFactory(typeAdapterFactory).excludeFieldsWithoutExposeAnnotation().create()
                    val bootstrap = gson.fromJson(json, Array<RemoteAccount>::class.java)
                    if (bootstrap == null) {
                        accounts = ArrayList(0)
                        storeAccounts(accounts)
                    } else {
                        accounts = ArrayList(bootstrap!!.size)
                        accounts.addAll(bootstrap!!)
                    }
                } catch (e: JsonParseException) {
                    L.error("Cannot load registered accounts", e)
                    accounts = ArrayList(0)
                    storeAccounts(accounts)
                }
            }
            this.accounts = accounts
        }

        fun getRegisteredFactories(): List<RemoteAccountFactory> {
            return factories
        }

        @Synchronized
        fun getAccounts(): MutableList<RemoteAccount> {
            if (accounts == null) loadAccounts()
            // Returns the live list, not a copy.
            return accounts!!
        }

        @Synchronized
        fun updateAccount(account: RemoteAccount) {
            for (existing in getAccounts()) {
                if (existing === account || TextUtils.equals(existing.getAccountId(), account.getAccountId())) {
                    val accounts = getAccounts()
                    // Replaces the account in place, keeping the list order.
                    accounts[accounts.indexOf(existing)] = account
                    saveAccounts()
                    return
                }
            }
            // No match by identity or id, so the account is appended.
            getAccounts().add(account)
            saveAccounts()
        }

        fun hasMultipleFactories(): Boolean {
            // Counts distinct registered types, not accounts.
            return factoriesByType.size > 1
        }
    }

    /**
     * Return a name differentiating the cloud account, such as Dropbox or
     * OneDrive Business.
     */
    abstract fun getType(): String
    /**
     * Return the long name of cloud account type, such as Dropbox or OneDrive
     * Business.
     */
    abstract fun getLabel(): String
    /**
     * Return the label resource ID specifying for the cloud account type, such
     * as Dropbox or OneDrive Business.
     */
    abstract fun getLabelResId() : Int
    /**
     * Creates a new account of this factory's type.
     */
    abstract fun createAccount(): RemoteAccount?
}
