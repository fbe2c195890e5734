package com.cylenex.autosync.syncevent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.liveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylenex.autosync.R
import com.cylenex.autosync.history.SyncEventDb

/**
 * The history page of the main screen: the stored sync events, newest first. The list follows the
 * database, so events logged while the page is shown appear on top.
 */
class SyncEventFragment : Fragment() {
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var adapter: SyncEventAdapter? = null
    private var isVisibleToUser = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sync_event_fragment, container, false)
        val recyclerView: RecyclerView = view.findViewById(R.id.syncEventList)!!
        emptyView = view.findViewById(R.id.syncEventEmpty)
        val adapter = SyncEventAdapter(requireContext())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        adapter.addOnPagesUpdatedListener { updateEmptyView() }
        this.recyclerView = recyclerView
        this.adapter = adapter

        val pager = Pager(PagingConfig(pageSize = 50)) { SyncEventDb.getDb().getDao().getRecentEvents() }
        pager.liveData.observe(viewLifecycleOwner) { pagingData ->
            adapter.submitData(viewLifecycleOwner.lifecycle, pagingData)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView = null
        emptyView = null
        adapter = null
    }

    private fun updateEmptyView() {
        val count = adapter?.itemCount ?: 0
        emptyView?.visibility = if (count == 0) View.VISIBLE else View.GONE
    }

    fun scrollToTop() {
        recyclerView?.scrollToPosition(0)
    }

    /** MainActivity tells the page when it becomes the shown tab; it then reloads the list. */
    fun setVisible(visible: Boolean) {
        if (visible && !isVisibleToUser) {
            adapter?.refresh()
        }
        isVisibleToUser = visible
    }
}
