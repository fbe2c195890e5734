/*
 * Declares the upgrade list header's single title text view and inflates it from layout
 * R.layout.i0, using either the default binding component or one the caller gives.
 */
package com.cylenex.autosync.databinding;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public abstract class UpgradeFragmentHeaderBinding extends ViewDataBinding {

    protected UpgradeFragmentHeaderBinding(Object bindingComponent, View root, int localFieldCount
        , android.widget.TextView titleText
    ) {
        // localFieldCount goes unchanged to ViewDataBinding; the subclass passes 0 because it
        // observes no fields.
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
    }
    public final android.widget.TextView titleText;
    public static UpgradeFragmentHeaderBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static UpgradeFragmentHeaderBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast requires the binding for layout i0 to extend this class; otherwise it throws
        // ClassCastException.
        return (UpgradeFragmentHeaderBinding)ViewDataBinding.inflateInternal(inflater, R.layout.i0, root, attachToRoot, bindingComponent);
    }
}
