/*
 * Starts the interactive OneDrive sign-in from an activity or a fragment. It turns AuthListener
 * callbacks into the base authenticator's notifySucceeded and notifyFailed calls, logging an event
 * for each outcome. When an error has an IOException as its cause, a background request to the
 * login host checks whether the network can reach it, and the result is only logged.
 */
package com.cylenex.onedrive

import android.content.Intent

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.cylenex.autosync.sync.remote.AbstractRemoteAuthenticator
import com.cylenex.autosync.util.AsyncExec
import com.cylenex.autosync.util.HttpClient
import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L

import java.io.IOException

import okhttp3.Request

class OneDriveAuthenticator : AbstractRemoteAuthenticator {
    private val authListener: AuthListener = object: AuthListener {
        override fun onError(e: Exception) {
            L.error("OneDriveAuthenticator.AuthListener.onAuthError", e)
            Utils.logEvent("login-auth-error")
            notifyFailed()
            // The check runs only when the cause is an IOException, not when the error itself is
            // one.
            if (e.cause != null && e.cause is IOException) {
                AsyncExec.execute { checkLoginReachability() }
            }
        }

        private fun checkLoginReachability() {
            L.warn("Test if we can talk with login.live.com")
            val client = HttpClient.client()
            // Any response, even an error status, shows that the host can be reached, so only the
            // status code and Content-Length are logged.
            val request = Request.Builder().url("https://login.live.com/favicon.ico").build()
            try {
                client.newCall(request).execute().use { response ->
                    L.warn(
                        "https://login.live.com/favicon.ico returns http={}, Content-Length={}",
                        response.code, response.header("Content-Length")
                    )
                }
            } catch (e: IOException) {
                L.error("Failed to talk to login.live.com", e)
            }
        }

        override fun onAuthChanged(connected: Boolean) {
            L.info("OneDriveAuthenticator.AuthListener.onAuthComplete: connected = {}", connected)
            // A false value is reported the same way as an error, through notifyFailed.
            if (connected) {
                Utils.logEvent("login-success")
                notifySucceeded()
            } else {
                Utils.logEvent("login-fail")
                notifyFailed()
            }
        }
    }
    /**
     * Taken from the account in either constructor and used only to start the login.
     */
    private val oneDriveConnection: OneDriveConnection

    constructor(activity: AppCompatActivity, account: OneDriveAccount) : super(activity) {
        oneDriveConnection = account.connection()
    }

    constructor(fragment: Fragment, account: OneDriveAccount) : super(fragment) {
        oneDriveConnection = account.connection()
    }

    /**
     * The launcher argument is not used, and login runs through the connection with the hosting
     * activity, which is taken from the fragment when one was given. An IllegalStateException
     * along that path is passed to onError, so the failure notification still fires.
     */
    override fun registerLauncher(launcher: ActivityResultLauncher<*>?) {
        Utils.logEvent("login-try")
        try {
            val activity: FragmentActivity? = if (getFragment() != null) getFragment()!!.activity else getActivity()
            if (activity == null) {
                L.error("OneDriveAuthenticator.startAuthentication: no associated activity")
            } else {
                oneDriveConnection.login(activity, authListener)
            }
        } catch (e: IllegalStateException) {
            authListener.onError(e)
        }
    }
}
