package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;
import com.cylenex.autosync.dirchooser.DirItemViewModel;

/**
 * Base type for one row of the folder chooser lists (dir_chooser_item): a TextView showing the
 * view model's label with its icon as the start drawable.
 */
public abstract class DirChooserItemBinding extends ViewDataBinding {
    public final TextView labelText;

    protected DirItemViewModel mViewModel;

    protected DirChooserItemBinding(Object bindingComponent, View root, int localFieldCount, TextView labelText) {
        super(bindingComponent, root, localFieldCount);
        this.labelText = labelText;
    }

    public abstract void setViewModel(DirItemViewModel viewModel);

    public DirItemViewModel getViewModel() {
        return mViewModel;
    }

    public static DirChooserItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static DirChooserItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (DirChooserItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dir_chooser_item, root, attachToRoot, bindingComponent);
    }
}
