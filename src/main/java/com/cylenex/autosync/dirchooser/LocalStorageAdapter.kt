/*
 * Lists local storages as rows. Each getView call reuses or inflates a
 * DirChooserStorageItemBinding and binds a LocalStorageViewModel, which reads the icon, label and
 * description from the Storage itself instead of using DirItemViewModel's path rules.
 */
package com.cylenex.autosync.dirchooser

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.databinding.DataBindingUtil
import com.cylenex.autosync.R
import com.cylenex.autosync.databinding.DirChooserStorageItemBinding
import com.cylenex.autosync.util.Storage

/**
 * Adapter listing local storages.
 */
class LocalStorageAdapter(
    context: Context,
    private val localStorages: List<Any>
) : ArrayAdapter<Any>(context, R.layout.dir_chooser_storage_item, localStorages) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var binding: DirChooserStorageItemBinding? =
            if (view != null) DataBindingUtil.getBinding<DirChooserStorageItemBinding>(view) else null
        if (binding == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            binding = DataBindingUtil.inflate<DirChooserStorageItemBinding>(inflater, R.layout.dir_chooser_storage_item, parent, false)
        }

        // Every element of localStorages must be a Storage; any other type throws
        // ClassCastException here.
        val localStorage = localStorages[position] as Storage
        binding!!.viewModel = LocalStorageViewModel(localStorage)
        binding.executePendingBindings()
        return binding.root
    }

    /**
     * Built with the base no-argument constructor, so the base label is null and used is false;
     * both overridden getters ignore those values.
     */
    class LocalStorageViewModel(private val localStorage: Storage) : DirItemViewModel() {
        override fun getIconRes(): Int = localStorage.iconResId
        override fun getLabel(): CharSequence = localStorage.displayName
        /**
         * A storage with no path shows an empty description instead of null.
         */
        fun getDescription(): CharSequence = localStorage.path ?: ""
    }
}
