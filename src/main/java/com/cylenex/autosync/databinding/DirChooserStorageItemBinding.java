package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;
import com.cylenex.autosync.dirchooser.LocalStorageAdapter;

/**
 * Base type for one storage row of the folder chooser: icon, label and description, bound from a
 * LocalStorageViewModel.
 */
public abstract class DirChooserStorageItemBinding extends ViewDataBinding {
    public final View divider;
    public final ImageView iconImage;
    public final TextView titleText;
    public final TextView subtitleText;

    protected LocalStorageAdapter.LocalStorageViewModel mViewModel;

    protected DirChooserStorageItemBinding(Object bindingComponent, View root, int localFieldCount,
            View divider, ImageView iconImage, TextView titleText, TextView subtitleText) {
        super(bindingComponent, root, localFieldCount);
        this.divider = divider;
        this.iconImage = iconImage;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    public abstract void setViewModel(LocalStorageAdapter.LocalStorageViewModel viewModel);

    public LocalStorageAdapter.LocalStorageViewModel getViewModel() {
        return mViewModel;
    }

    public static DirChooserStorageItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static DirChooserStorageItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (DirChooserStorageItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.A, root, attachToRoot, bindingComponent);
    }
}
