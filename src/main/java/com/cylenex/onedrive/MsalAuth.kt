/*
 * Holds the MSAL sign-in state for one OneDriveAccount and hands out the access token that
 * ODConnection puts on Graph requests. A single multiple-account MSAL app is created lazily, and
 * its cached account list is read once, at creation. login runs the interactive flow and reports
 * the result through an AuthListener. loginSilently matches the stored account id against the
 * cached accounts and renews the token without UI, and logout drops the account. The public
 * methods and the creation getter are synchronized on the instance, and the login callback also
 * takes that lock before it writes any fields.
 */
package com.cylenex.onedrive

import android.app.Activity
import android.text.TextUtils

import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.Logger
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalDeclinedScopeException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalUiRequiredException
import com.cylenex.autosync.R
import com.cylenex.autosync.util.AppContext
import com.cylenex.logging.L

import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit

class MsalAuth(private val remoteAccount: OneDriveAccount) {
    private var multiAccountApp: IMultipleAccountPublicClientApplication? = null

    /**
     * Filled only when the MSAL app is created, and replaced by an empty list if that step fails.
     * loginSilently searches this list for the stored account.
     */
    private var accounts: MutableList<IAccount>? = null
    private var account: IAccount? = null
    var accessToken: String? = null
        private set
    /**
     * Expiry time of accessToken, which loginSilently checks to decide whether to force a refresh.
     */
    private var expiresOn: Date? = null

    val accountId: String?
        get() = if (account != null) account!!.id else null

    val graphBaseUrl: String
        get() =
            "https://graph.microsoft.com/v1.0"

    /**
     * True once login or loginSilently has set an account, and false again after logout.
     */
    val isLoggedIn: Boolean
        get() = account != null

    /**
     * Returns the single MSAL app, building it from the raw msal_config resource on first use and
     * reusing it after that. On an MSAL or interrupt failure it logs the error and returns
     * whatever was assigned, which is null if creation itself threw. In that case accounts becomes
     * an empty list, so the loop in loginSilently does not hit null.
     */
    @get:Synchronized
    private val orCreateApp: IMultipleAccountPublicClientApplication?
        get() {
            if (multiAccountApp != null) return multiAccountApp
            try {
                multiAccountApp = PublicClientApplication.createMultipleAccountPublicClientApplication(
                    AppContext.instance.context,
                    R.raw.msal_config
                )
                // Re-applies the companion's logger settings once the app exists.
                applyLoggerSettings()

                accounts = multiAccountApp!!.accounts
            } catch (e: MsalException) {
                L.error("Fatal error: can't create MSAL app", e)
            } catch (e: InterruptedException) {
                L.error("Fatal error: can't create MSAL app", e)
            }
            if (accounts == null) accounts = ArrayList<IAccount>()
            return multiAccountApp
        }

    @Synchronized
    fun login(activity: Activity, authListener: AuthListener, loginHint: String?) {
        val app = orCreateApp
        if (app == null) {
            authListener.onError(Exception("Can't create MSAL app"))
            return
        }

        // The interactive request asks for all default scopes, including the sites scope, and
        // passes the login hint through to MSAL.
        app.acquireToken(activity, DEFAULT_SCOPES, loginHint, object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                // The callback runs outside this method's lock, so it takes the instance lock
                // itself before writing the shared fields.
                synchronized(this@MsalAuth) {
                    account = authenticationResult.account
                    accessToken = authenticationResult.accessToken
                    expiresOn = authenticationResult.expiresOn
                    L.info("MsalAuth.login: account: id={} username={}", account!!.id, account!!.username)
                    // Only the first ten characters of the token are logged.
                    L.info("MsalAuth.login: accessToken: {}", if (accessToken != null) accessToken!!.substring(0, 10) + "..." else null)
                }
                L.info("MsalAuth.login: accessToken expiresOn: {}", authenticationResult.expiresOn)
                authListener.onAuthChanged(true)
            }

            override fun onError(e: MsalException) {
                if (e is MsalDeclinedScopeException) {
                    L.info("Declined scopes: {}", e.declinedScopes)
                    // When some scopes are declined, a silent request limited to the scopes that
                    // were granted is started.
                    app.acquireTokenSilentAsync(e.getSilentParametersForGrantedScopes())
                } else {
                    L.error("Can't login", e)
                    authListener.onError(e)
                }
            }

            override fun onCancel() {
                L.info("User cancelled login")
                // A cancel is reported as a failed auth change rather than as an error.
                authListener.onAuthChanged(false)
            }
        })
    }

    @Synchronized
    fun loginSilently(forceRefreshToken: Boolean) {
        val app = orCreateApp ?: return

        val remoteId = remoteAccount.accountId()
        // Picks the cached MSAL account whose id matches the stored remote id. If nothing matches,
        // an account already set by an earlier call is kept.
        for (acc in accounts!!) {
            if (TextUtils.equals(remoteId, acc.id)) {
                account = acc
            }
        }
        if (account == null) {
            L.error(
                "MsalAuth.loginSilent: can't find MSAL account id={} email={}",
                remoteAccount.accountId(),
                remoteAccount.email()
            )
            return
        }

        var forceRefreshToken = forceRefreshToken
        L.debug(
            "MsalAuth.loginSilent: account: id={} username={} forceRefreshToken={} accessToken={} accessTokenExpiresOn={}",
            account!!.id, account!!.username, forceRefreshToken, if (accessToken != null) accessToken!!.substring(0, 10) + "..." else null,
            expiresOn
        )
        // Forces a refresh when the token expires within 20 minutes. An expiry at now+15 min falls
        // before now+20 min, so the refresh is forced. At now+30 min the cached token may be
        // reused.
        if (!forceRefreshToken && expiresOn != null && expiresOn!!.time < System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(20)) {
            L.debug("MsalAuth.loginSilent: token expires soon, force refresh accessTokenExpiresOn={}", expiresOn)
            forceRefreshToken = true
        }
        try {
            // Only accounts that need sites access ask for Sites.ReadWrite.All, and all others use
            // the smaller silent scope set.
            val scopes = (if (remoteAccount.needsSitesScope()) DEFAULT_SCOPES else SILENT_SCOPES).asList()
            // The caller's thread waits here until MSAL returns a result or throws.
            val result = app.acquireTokenSilent(
                AcquireTokenSilentParameters.Builder()
                    .fromAuthority("https://login.microsoftonline.com/common")
                    .withScopes(scopes)
                    .forAccount(account)
                    .forceRefresh(forceRefreshToken)
                    .build()
            )

            account = result.account
            accessToken = result.accessToken
            expiresOn = result.expiresOn
            L.debug("MsalAuth.loginSilent: accessToken: {}", if (accessToken != null) accessToken!!.substring(0, 10) + "..." else null)
            L.debug("MsalAuth.loginSilent: forceRefreshToken={} accessTokenExpiresOn: {}", forceRefreshToken, expiresOn)
        } catch (e: MsalUiRequiredException) {
            L.error("MsalAuth.loginSilent: failed, UI (re)login required", e)
            logout()
        } catch (e: Exception) {
            L.error("MsalAuth.loginSilent: failed", e)
            if (e is MsalDeclinedScopeException) {
                L.error("Declined scopes: {}", e.declinedScopes)
            } else {
                // Walks the whole cause chain, and a missing class anywhere in it also drops the
                // account. Any other failure leaves the current account and token in place.
                var ex = e as Throwable?
                while (ex != null) {
                    if (ex is NoClassDefFoundError || ex is ClassNotFoundException) {
                        L.error("MsalAuth.loginSilent: failed, unexpected exception, relogin required", e)
                        logout()
                    }
                    ex = ex.cause
                }
            }
        }
    }

    @Synchronized
    fun logout() {
        if (account != null) {

            L.info(
                "MsalAuth.logout: account id={} username={}",
                account!!.id, account!!.username
            )

            val app = orCreateApp
            if (app != null) {

                // The id and username are copied first because account is cleared below, possibly
                // before the async removal callback reports.
                val id = account!!.id
                val username = account!!.username
                app.removeAccount(
                    account,
                    object : IMultipleAccountPublicClientApplication.RemoveAccountCallback {
                        override fun onRemoved() {
                            L.info("MsalAuth.logout: account removed id={} username={}", id, username)
                        }

                        override fun onError(e: MsalException) {
                            L.info("MsalAuth.logout: error removing account id={} username={}", id, username, e)
                        }
                    })
            }
        }
        // The fields are cleared at once, without waiting for the removal callback, so isLoggedIn
        // turns false immediately.
        account = null
        accessToken = null
    }

    companion object {
        private val DEFAULT_SCOPES = arrayOf(
            "User.Read", "Files.ReadWrite.All", "Sites.ReadWrite.All"
        )
        private val SILENT_SCOPES = arrayOf("User.Read", "Files.ReadWrite.All")

        /**
         * Runs once when the class is loaded. It turns off MSAL's logcat output and PII, sets the
         * level to ERROR and forwards MSAL messages to the app's L logger.
         */
        init {
            applyLoggerSettings()
            Logger.getInstance().setExternalLogger { tag, level, message, containsPII ->
                forwardMsalLog(tag, level, message, containsPII)
            }
        }

        private fun applyLoggerSettings() {
            Logger.getInstance().setEnableLogcatLog(false)
            Logger.getInstance().setLogLevel(Logger.LogLevel.ERROR)
            Logger.getInstance().setEnablePII(false)
        }

        private fun forwardMsalLog(tag: String?, level: Logger.LogLevel?, message: String?, containsPII: Boolean) {
            // ERROR and WARNING messages keep their level in L, and every other level goes to
            // debug.
            when (level) {
                Logger.LogLevel.ERROR -> L.error("({}) {}", tag, message)
                Logger.LogLevel.WARNING -> L.warn("({}) {}", tag, message)
                else -> L.debug("({}) {}", tag, message)
            }
        }
    }
}
