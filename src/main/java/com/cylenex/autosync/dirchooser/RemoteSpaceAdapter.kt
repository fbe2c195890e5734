/*
 * Lists remote spaces as rows. Each getView call reuses or inflates a DirChooserItemBinding and
 * binds a RemoteSpaceViewModel, whose icon and label come directly from the RemoteSpace rather
 * than from the path and used-flag rules in DirItemViewModel.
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
import com.cylenex.autosync.sync.remote.RemoteSpace

/**
 * Adapter listing remote storage spaces.
 */
class RemoteSpaceAdapter(
    context: Context,
    private val remoteSpaces: List<Any>
) : ArrayAdapter<Any>(context, R.layout.dir_chooser_item, remoteSpaces) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var binding: DirChooserItemBinding? =
            if (view != null) DataBindingUtil.getBinding<DirChooserItemBinding>(view) else null
        // No binding means the view is null or is not a bound dir_chooser_item row, so a new row
        // is inflated.
        if (binding == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            binding = DataBindingUtil.inflate<DirChooserItemBinding>(inflater, R.layout.dir_chooser_item, parent, false)
        }

        // Every element of remoteSpaces must be a RemoteSpace; any other type throws
        // ClassCastException here.
        val remoteSpace = remoteSpaces[position] as RemoteSpace
        binding!!.viewModel = RemoteSpaceViewModel(remoteSpace)
        binding.executePendingBindings()
        return binding.root
    }

    class RemoteSpaceViewModel(private val remoteSpace: RemoteSpace) : DirItemViewModel() {
        override fun getIconRes(): Int = remoteSpace.iconRes
        override fun getLabel(): CharSequence = remoteSpace.label
    }
}
