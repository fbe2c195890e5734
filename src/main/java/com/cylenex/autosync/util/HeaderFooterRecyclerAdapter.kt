package com.cylenex.autosync.util

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter

/**
 * HeaderFooterRecyclerAdapter wraps an adapter and adds an optional header view and an optional footer view.
 * A null view means no header or footer item is shown.
 */
class HeaderFooterRecyclerAdapter(
    adapter: RecyclerView.Adapter<*>,
    // Optional views used as header and footer
    private val headerView: View?,
    private val footerView: View?,
) : AbstractHeaderFooterWrapperAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>() {
    // --------------------------------------------------------
    // We override these to supply our specific header and footer view holders
    // --------------------------------------------------------
    override fun onCreateFooterItemViewHolder(
        parent: ViewGroup,
        footerViewType: Int,
    ): RecyclerView.ViewHolder = VH(footerView)

    /**
     * The header and footer views are fixed, so there is nothing to bind.
     */
    override fun onBindFooterItemViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // do nothing
    }

    override fun onCreateHeaderItemViewHolder(
        parent: ViewGroup,
        headerViewType: Int,
    ): RecyclerView.ViewHolder = VH(headerView)

    override fun onBindHeaderItemViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // do nothing
    }

    // --------------------------------------------------------
    override fun getFooterItemCount(): Int = if (footerView == null) 0 else 1

    /**
     * One header item only when headerView is non-null, and the same rule applies to the footer.
     * VH throws on a null view.
     */
    override fun getHeaderItemCount(): Int = if (headerView == null) 0 else 1

    // --------------------------------------------------------
    class VH(
        itemView: View?,
    ) : RecyclerView.ViewHolder(itemView!!)

    /**
     * Wraps the given adapter. The header and footer fields are already set from the constructor
     * at this point.
     */
    init {
        setAdapter(adapter)
    }
}
