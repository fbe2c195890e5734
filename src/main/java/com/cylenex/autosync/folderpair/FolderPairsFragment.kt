package com.cylenex.autosync.folderpair

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylenex.autosync.R
import com.cylenex.autosync.sync.FolderPair
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The Folder pairs page of the main screen: the list of folder pairs. The main screen's add button
 * posts AddFolderPairEvent, which opens the folder pair editor for a new pair.
 */
class FolderPairsFragment : Fragment() {

    class AddFolderPairEvent

    private var list: RecyclerView? = null
    private var emptyText: TextView? = null
    private val adapter = FolderPairAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.folder_pairs_fragment, container, false)
        list = root.findViewById(R.id.folderPairList)
        emptyText = root.findViewById(R.id.folderPairsEmptyText)
        list!!.layoutManager = LinearLayoutManager(requireContext())
        list!!.adapter = adapter
        return root
    }

    /** The pager creates this page when it is first shown, after MainActivity.onResume reloaded a page without a view. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reload()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddFolderPair(event: AddFolderPairEvent) {
        startActivity(Intent().setClassName(requireContext(), "com.cylenex.autosync.syncpairs.SyncPairEditActivity"))
    }

    /**
     * Loads the pairs; may run on a background thread, the list is updated on the main thread.
     */
    fun reload() {
        val pairs = FolderPair.getAll()
        val view = view ?: return
        view.post {
            adapter.pairs = pairs
            adapter.notifyDataSetChanged()
            emptyText?.visibility = if (pairs.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    fun scrollToTop() {
        list?.scrollToPosition(0)
    }

    private class FolderPairAdapter : RecyclerView.Adapter<FolderPairAdapter.Holder>() {
        var pairs: List<FolderPair> = emptyList()

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById<TextView>(android.R.id.text1)!!
            val subtitle: TextView = view.findViewById<TextView>(android.R.id.text2)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val pair = pairs[position]
            holder.title.text = pair.name ?: pair.localFolder
            holder.subtitle.text = pair.localFolder + " \u21c4 " + pair.remoteFolder
        }

        override fun getItemCount(): Int = pairs.size
    }
}
