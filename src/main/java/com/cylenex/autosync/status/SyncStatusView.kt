package com.cylenex.autosync.status

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.cylenex.autosync.R
import com.cylenex.autosync.databinding.SyncStatusViewBinding
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.util.Utils

/**
 * The sync card of the status page: what the last or running sync did, when autosync runs next,
 * and one TransferView per running transfer. StatusFragment calls refresh() whenever SyncState
 * changes.
 */
class SyncStatusView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val binding: SyncStatusViewBinding

    init {
        orientation = VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = SyncStatusViewBinding.inflate(inflater, this, true)
    }

    fun refresh() {
        val state = SyncState.getInstance()

        val lastSyncTime = state.lastSyncTime()
        binding.timeText.text = if (lastSyncTime > 0L) Utils.formatTime(lastSyncTime)
                else context.getString(R.string.label_no_sync_has_been_run)

        binding.summaryText.setText(when {
            state.isSyncing() -> R.string.label_sync_status_running
            lastSyncTime <= 0L -> R.string.dash
            state.syncResult == 0 -> R.string.label_sync_status_completed
            state.syncResult == 2 -> R.string.label_sync_status_canceled
            else -> R.string.label_sync_status_error
        })

        val message = state.statusMessage
        binding.detailText.text = message ?: ""
        binding.detailText.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE

        val nextRun = state.getNextAutosyncTime()
        binding.hintText.text = if (nextRun > 0L) Utils.formatTime(nextRun) else context.getString(R.string.dash)

        // One row per running transfer; the rows are rebuilt on each refresh.
        binding.statusLayout.removeAllViews()
        for (transfer in ArrayList(state.getTransfers())) {
            val row = TransferView(context, binding.statusLayout)
            row.setTransferProgress(transfer)
            binding.statusLayout.addView(row)
        }
        binding.statusLayout.visibility = if (binding.statusLayout.childCount > 0) View.VISIBLE else View.GONE
    }
}
