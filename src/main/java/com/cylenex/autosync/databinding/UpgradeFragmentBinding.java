/*
 * Holds the upgrade screen's single RecyclerView and inflates it from layout R.layout.g0, using
 * either the default binding component or one the caller supplies.
 */
package com.cylenex.autosync.databinding;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public abstract class UpgradeFragmentBinding extends ViewDataBinding {

    protected UpgradeFragmentBinding(Object bindingComponent, View root, int localFieldCount
        , androidx.recyclerview.widget.RecyclerView list
    ) {
        super(bindingComponent, root, localFieldCount);
        this.list = list;
    }
    public final androidx.recyclerview.widget.RecyclerView list;
    public static UpgradeFragmentBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static UpgradeFragmentBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The result is cast to this class, so layout g0 must be bound by an
        // UpgradeFragmentBinding subclass; otherwise the call throws ClassCastException.
        return (UpgradeFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.g0, root, attachToRoot, bindingComponent);
    }
}
