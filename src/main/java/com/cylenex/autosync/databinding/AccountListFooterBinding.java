/*
 * Declares the footer holder, which keeps five footer views as final fields and an item count that
 * the concrete class turns into footer visibility. Callers inflate through either static method
 * and then call setItemCount. That setter is abstract so that the implementation can mark itself
 * dirty and schedule a rebind.
 */
package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public abstract class AccountListFooterBinding extends ViewDataBinding {

    /**
     * Written by setItemCount in AccountListFooterBindingImpl and read by its executeBindings; as
     * an unset int it defaults to 0.
     */
    protected int mItemCount;
    public final LinearLayout containerLayout;
    public final LinearLayout infoLayout;
    public final TextView messageText;
    public final TextView footerText;
    public final Button actionButton;

    protected AccountListFooterBinding(Object bindingComponent, View root, int localFieldCount
        , LinearLayout containerLayout
        , LinearLayout infoLayout
        , TextView messageText
        , TextView footerText
        , Button actionButton
        ) {
        super(bindingComponent, root, localFieldCount);
        this.containerLayout = containerLayout;
        this.infoLayout = infoLayout;
        this.messageText = messageText;
        this.footerText = footerText;
        this.actionButton = actionButton;
    }

    public static AccountListFooterBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static AccountListFooterBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The inflated binding is cast to this type, so a layout bound to another type would throw
        // ClassCastException here.
        return (AccountListFooterBinding) ViewDataBinding.inflateInternal(inflater, R.layout.e, root, attachToRoot, bindingComponent);
    }

    public abstract void setItemCount(int itemCount);
}
