/*
 * A card showing the latest sync counters read from the SyncState singleton. refresh() fills four
 * text fields in turn: action count into actionText, error-folder count into titleText, error
 * count into captionText and success count into labelText. Each count goes through the item_count
 * plural resource. The first two also add a formatted time.
 */
package com.cylenex.autosync.status

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.google.android.material.card.MaterialCardView
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.util.Utils
import app.auth.ui.ErrorPanelBinding
import com.cylenex.autosync.R

class RecentChangesView(context: Context, attrs: AttributeSet?) : MaterialCardView(context, attrs) {
    init {
        initView(context)
    }

    private lateinit var binding: ErrorPanelBinding

    private fun initView(context: Context) {
        preventCornerOverlap = false

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = ErrorPanelBinding.inflate(inflater, this, true)
    }

    fun refresh() {
        val syncState = SyncState.getInstance()

        val latestAction = syncState.latestActionCount()
        // The count is passed twice: once to pick the plural form and once as the format argument.
        var text = resources.getQuantityString(R.plurals.item_count, latestAction, latestAction)
        val actionTime = syncState.latestActionTime()
        // A time of zero or less is treated as not recorded and shows the count alone; otherwise
        // the text becomes the count, then " / ", then the formatted time.
        if (actionTime > 0L) {
            text += " / " + Utils.formatTime(actionTime)
        }
        binding.actionText.text = text

        val latestErrorFolder = syncState.latestErrorFolderCount()
        text = resources.getQuantityString(R.plurals.item_count, latestErrorFolder, latestErrorFolder)
        val errorTime = syncState.latestErrorFolderTime()
        if (errorTime > 0L) {
            text += " / " + Utils.formatTime(errorTime)
        }
        binding.titleText.text = text

        // The error and success counts are shown without a time.
        val latestError = syncState.latestErrorCount()
        text = resources.getQuantityString(R.plurals.item_count, latestError, latestError)
        binding.captionText.text = text

        val latestSuccess = syncState.latestSuccessCount()
        text = resources.getQuantityString(R.plurals.item_count, latestSuccess, latestSuccess)
        binding.labelText.text = text
    }
}
