package com.cylenex.onedrive

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.cylenex.autosync.R
import com.cylenex.autosync.sync.remote.AbstractRemoteAuthenticator
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.sync.remote.RemoteAccountFactory
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.util.AppContext
import com.cylenex.logging.L
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A OneDrive account (personal or business). It is stored with the other remote accounts in
 * PREF_REMOTE_ACCOUNTS as {"accountType":"OneDrive", ...the @Expose fields below}; the id is the
 * MSAL account id, which MsalAuth matches against its signed-in accounts.
 */
class OneDriveAccount : RemoteAccount() {
    @Expose @SerializedName("msalAccountId")
    private var msalAccountId: String? = null

    @Expose @SerializedName("userId")
    private var userId: String? = null

    @Expose @SerializedName("userName")
    private var userName: String? = null

    @Expose @SerializedName("email")
    private var userEmail: String? = null

    @Expose @SerializedName("quotaTotal")
    private var quotaTotal: Long = 0

    @Expose @SerializedName("quotaUsed")
    private var quotaUsed: Long = 0

    @Expose @SerializedName("business")
    var isBusiness: Boolean = false
        private set

    @Transient
    private var connection: OneDriveConnection? = null

    @Synchronized
    fun connection(): OneDriveConnection {
        if (connection == null) connection = OneDriveConnection(this)
        return connection!!
    }

    override fun getConnection(): OneDriveConnection = connection()

    fun accountId(): String? = msalAccountId

    fun getId(): String? = msalAccountId

    fun email(): String? = userEmail

    fun getEmail(): String? = userEmail

    /**
     * Business accounts also need the SharePoint sites scope; personal accounts can't grant it.
     */
    fun needsSitesScope(): Boolean = isBusiness

    /**
     * Reads the signed-in user and their drive from Graph, keeps them in this account and stores
     * the account. Runs the network calls on the calling thread.
     */
    @Throws(RemoteException::class)
    fun loadAccountInfo() {
        val raw = connection().fetchAccountInfo()
        msalAccountId = raw.msalAccountId
        userId = raw.userId
        userName = raw.userName
        userEmail = raw.email
        quotaTotal = raw.quotaTotal ?: 0
        quotaUsed = raw.quotaUsed ?: 0
        isBusiness = raw.isBusiness
        L.info("OneDrive account {} ({}): quota used {} of {}, business={}", userEmail, msalAccountId, quotaUsed, quotaTotal, isBusiness)
        save()
    }

    override fun getProviderName(): String = PROVIDER_NAME

    override fun getDefaultName(): String? = AppContext.get().getString(R.string.cloud_name)

    override fun getLabelResId(): Int = R.string.cloud_name

    override fun getAccountId(): String? = msalAccountId

    override fun getUsername(): String? = userEmail ?: userName

    override fun getNickname(): String? = userName

    override fun getTotalSpace(): Long = quotaTotal

    override fun getUsedSpace(): Long = quotaUsed

    override fun isLoggedIn(): Boolean = msalAccountId != null

    @Throws(RemoteException::class)
    override fun verifyConnection() {
        loadAccountInfo()
    }

    /**
     * Signs the account out of MSAL and forgets the user; the account keeps its place in the list
     * until remove() is called.
     */
    override fun clearCredentials() {
        connection().disconnect()
        msalAccountId?.let { OneDriveEntryCache.deleteCacheFiles(it) }
        msalAccountId = null
        userId = null
        userName = null
        userEmail = null
        quotaTotal = 0
        quotaUsed = 0
    }

    override fun createAuthenticator(activity: AppCompatActivity): AbstractRemoteAuthenticator =
        OneDriveAuthenticator(activity, this)

    override fun createFragmentAuthenticator(fragment: Fragment): AbstractRemoteAuthenticator =
        OneDriveAuthenticator(fragment, this)

    override fun toString(): String = "OneDriveAccount(id=$msalAccountId, email=$userEmail)"

    /**
     * Registers the "OneDrive" account type with the account factory.
     */
    class Provider : RemoteAccountFactory() {
        override fun getType(): String = PROVIDER_NAME

        override fun getLabel(): String = AppContext.get().getString(R.string.cloud_name)

        override fun getLabelResId(): Int = R.string.cloud_name

        override fun createAccount(): RemoteAccount = OneDriveAccount()
    }

    companion object {
        const val PROVIDER_NAME = "OneDrive"
    }
}
