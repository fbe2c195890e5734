/*
 * Turns directory entries into list rows: each getView call reuses or inflates a row binding,
 * takes the item's string form, checks it against the used set and binds a DirItemViewModel built
 * from both.
 */
package com.cylenex.autosync.dirchooser

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.databinding.DataBindingUtil
import com.cylenex.autosync.R
import com.cylenex.autosync.databinding.DirChooserItemBinding
import java.util.Locale

class DirListingAdapter(
    context: Context,
    private val items: List<Any>,
    private val usedItems: Set<Any>
) : ArrayAdapter<Any>(context, R.layout.dir_chooser_item, items) {

    override fun getItem(position: Int): String {
        return items[position].toString()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // A recycled row is reused only if it carries a DirChooserItemBinding; otherwise a fresh
        // row is inflated.
        var binding: DirChooserItemBinding? =
            if (view != null) DataBindingUtil.getBinding<DirChooserItemBinding>(view) else null
        if (binding == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            binding = DataBindingUtil.inflate<DirChooserItemBinding>(inflater, R.layout.dir_chooser_item, parent, false)
        }

        val localPath = items[position].toString()
        val caseInsensitivePath = localPath.lowercase(Locale.getDefault())
        // The lookup is on the lowercased string, so usedItems only matches when it holds
        // lowercase String paths; "Music" matches an entry "music".
        val isUsed = usedItems.contains(caseInsensitivePath)

        val viewModel = DirItemViewModel(localPath, isUsed)
        binding!!.viewModel = viewModel
        // Binds now rather than on the next frame, so a recycled row never briefly shows the
        // previous item.
        binding.executePendingBindings()

        return binding.root
    }
}
