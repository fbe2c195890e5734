package com.cylenex.autosync.syncevent

import android.content.Context
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil

/**
 * Pages stored sync events into a RecyclerView.
 */
class SyncEventAdapter(
    context: Context,
) : PagingDataAdapter<SyncEvent, SyncEventViewHolder>(diffCallback) {

    /**
     * Theme colours are resolved once per adapter and shared by every row, instead of being read
     * again for each view holder.
     */
    private val colors = SyncEventColors(context)

    override fun onBindViewHolder(holder: SyncEventViewHolder, position: Int) {
        // PagingDataAdapter.getItem returns null for a placeholder that has not loaded yet, so
        // bind must accept null.
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): SyncEventViewHolder {
        return SyncEventViewHolder.create(colors, parent)
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<SyncEvent>() {
            // Rows are matched by database id; content changes are then detected by equals.
            override fun areItemsTheSame(oldItem: SyncEvent, newItem: SyncEvent): Boolean =
                oldItem.id == newItem.id

            /**
             * Note that in kotlin, == checking on data classes compares all contents, but in Java,
             * typically you'll implement Object#equals, and use it to compare object contents.
             */
            override fun areContentsTheSame(oldItem: SyncEvent, newItem: SyncEvent): Boolean =
                oldItem == newItem
        }
    }
}
