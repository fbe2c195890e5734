/*
 * Shows one running transfer as a row. setTransferProgress wraps the Transfer in a fresh ViewModel
 * and binds it at once, and the getters derive a message, a clamped percentage and a size label
 * from it.
 */
package com.cylenex.autosync.status

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.databinding.DataBindingUtil
import com.cylenex.autosync.R
import com.cylenex.autosync.databinding.TransferViewBinding
import com.cylenex.autosync.sync.Transfer
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.Utils
import java.io.File

class TransferView(context: Context, parent: ViewGroup) : LinearLayout(context) {
    private val binding: TransferViewBinding

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The inflated layout is attached to this row view, which the caller adds to parent.
        binding = DataBindingUtil.inflate(inflater, R.layout.transfer_view, this, true)
    }

    fun setTransferProgress(transfer: Transfer) {
        binding.setViewModel(ViewModel(transfer))
        binding.executePendingBindings()
    }

    class ViewModel(private val transfer: Transfer) {

        val message: String
            get() {
                // Picks the upload or download string by direction and fills it with only the last
                // path element of the file.
                val formatString = AppContext.get().getString(if (transfer.isUpload()) R.string.uploading_file else R.string.downloading_file)
                return java.lang.String.format(formatString, File(transfer.path).name)
            }

        val progressPercent: Int
            get() = if (transfer.size > 0) {
                // Clamped to 1..100 so that a started transfer never shows 0. For example,
                // progress 250 of size 1000 gives 25, and progress 5 of 1000 gives 0, which is
                // raised to 1. A size of zero or less shows 100.
                Math.min(Math.max((transfer.progress * 100 / transfer.size).toInt(), 1), 100)
            } else {
                100
            }

        /**
         * For example, a size label followed by " - 25%", using the same clamped percentage.
         */
        val sizeText: String
            get() = Utils.formatSize(transfer.size) + " - " + progressPercent + "%"
    }
}
