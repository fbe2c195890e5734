package com.cylenex.autosync.sync.remote

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.cylenex.autosync.R
import com.cylenex.autosync.sync.SyncScheduler
import com.squareup.phrase.Phrase

/**
 * Base class for the authenticators of the cloud providers.
 */
abstract class AbstractRemoteAuthenticator {

    /**
     * Taken once at construction; requireContext throws if the fragment is not attached.
     */
    private val context: Context
    /**
     * Exactly one of activity and fragment is set, depending on the constructor used.
     */
    private var activity: AppCompatActivity? = null
    private var fragment: Fragment? = null
    private var listener: Listener? = null

    constructor(activity: AppCompatActivity) {
        this.context = activity
        this.activity = activity
    }

    constructor(fragment: Fragment) {
        this.context = fragment.requireContext()
        this.fragment = fragment
    }

    /**
     * Disables the connect button and shows the connecting text.
     *
     * @param connectButton
     * the connectButton
     * @return the previous state of the button, or null if there is no button
     */
    fun showConnecting(connectButton: Button?): ConnectButtonState? {
        if (connectButton == null) {
            return null
        }

        // Text and color are captured before they change, so restoreButton can undo this.
        val savedState = ConnectButtonState()
        savedState.setText(connectButton.text)
        savedState.setTextColor(connectButton.textColors)

        connectButton.isEnabled = false
        connectButton.setText(R.string.connecting)
        // use the theme's secondary text color
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.textColorSecondary))
        try {
            connectButton.setTextColor(typedArray.getColor(0, 0))
        } finally {
            typedArray.recycle()
        }
        return savedState
    }

    /**
     * Enables the connect button and shows the text to connect to the cloud.
     *
     * @param connectButton
     * the connectButton
     */
    fun showConnectButton(connectButton: Button?) {
        if (connectButton == null) {
            return
        }

        connectButton.isEnabled = true
        // Uses fixed white text and the cloud name label, not the state saved by showConnecting.
        connectButton.setTextColor(Color.WHITE)
        connectButton.text = Phrase.from(context, R.string.connect_to_cloud)
            .put("cloud_name", context.getString(R.string.cloud_name)).format()
    }

    /**
     * Restores a saved state of the connect button.
     *
     * @param connectButton
     * the connectButton
     * @param savedState
     * the saved state of the connect button
     */
    fun restoreButton(connectButton: Button?, savedState: ConnectButtonState?) {
        if (connectButton == null || savedState == null) {
            return
        }

        // Always enables the button, whatever its state was when it was saved.
        connectButton.isEnabled = true
        connectButton.setTextColor(savedState.getTextColor())
        connectButton.text = savedState.getText()
    }

    /**
     * Returns the hosting activity, if any.
     *
     * @return the hosting activity
     */
    protected fun getActivity(): AppCompatActivity? {
        return activity
    }

    /**
     * Returns the fragment used to start the authenticator.
     *
     * @return the fragment
     */
    protected fun getFragment(): Fragment? {
        return fragment
    }

    /**
     * Notifies the listener that linking the cloud provider account failed.
     */
    fun notifyFailed() {
        listener?.onFailed()
    }

    /**
     * Updates the sync schedule and notifies the listener that linking succeeded.
     */
    fun notifySucceeded() {
        // The schedule update runs asynchronously and may not have finished when onSucceeded runs.
        SyncScheduler.updateAutosyncScheduleAsync()
        listener?.onSucceeded()
    }

    /**
     * @return true if this authenticator handled the activity result
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Subclasses return true only for results they consume.
        return false
    }

    open fun onResult(requestCode: Int, data: Intent?) {

    }

    open fun onCleared() {

    }

    /**
     * Sets the listener that is notified about the result of the authentication.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    abstract fun registerLauncher(resultLauncher: ActivityResultLauncher<*>?)

    /**
     * Receives the result of linking the cloud provider account.
     */
    abstract class Listener {
        /**
         * Invoked when cloud provider account linking fails.
         */
        open fun onFailed() {}

        /**
         * Invoked when cloud provider account linking succeeds.
         */
        open fun onSucceeded() {}
    }

    /**
     * Holds the text and text color of the connect button.
     */
    class ConnectButtonState {
        private var textColor: ColorStateList? = null
        private var text: CharSequence? = null

        /**
         * Returns the text color of the connect button.
         */
        fun getTextColor(): ColorStateList? {
            return textColor
        }

        /**
         * Returns the text on the connect button.
         */
        fun getText(): CharSequence? {
            return text
        }

        /**
         * Sets the text color for the connect button.
         */
        fun setTextColor(textColor: ColorStateList?) {
            this.textColor = textColor
        }

        /**
         * Sets the text on the connect button.
         */
        fun setText(text: CharSequence?) {
            this.text = text
        }
    }

    class ErrorMessage {
        /**
         * A user-presentable error message, or null if there is none.
         */
        var message: String? = null
            private set
    }
}
