/*
 * Declares the upgrade list footer's button and three text views as final public fields, set once
 * by the constructor. Callers get an instance through inflate, which inflates layout R.layout.h0
 * and returns it typed as this class. The root layout is kept only by the subclass.
 */
package com.cylenex.autosync.databinding;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public abstract class UpgradeFragmentFooterBinding extends ViewDataBinding {

    protected UpgradeFragmentFooterBinding(Object bindingComponent, View root, int localFieldCount
        , android.widget.Button actionButton
        , android.widget.TextView titleText
        , android.widget.TextView messageText
        , android.widget.TextView footerText
    ) {
        super(bindingComponent, root, localFieldCount);
        this.actionButton = actionButton;
        this.titleText = titleText;
        this.messageText = messageText;
        this.footerText = footerText;
    }
    public final android.widget.Button actionButton;
    public final android.widget.TextView titleText;
    public final android.widget.TextView messageText;
    public final android.widget.TextView footerText;
    /**
     * Falls back to DataBindingUtil's default component when the caller has none.
     */
    public static UpgradeFragmentFooterBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static UpgradeFragmentFooterBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // A binding class for h0 that is not a subclass of this one would make the cast throw
        // ClassCastException.
        return (UpgradeFragmentFooterBinding)ViewDataBinding.inflateInternal(inflater, R.layout.h0, root, attachToRoot, bindingComponent);
    }
}
