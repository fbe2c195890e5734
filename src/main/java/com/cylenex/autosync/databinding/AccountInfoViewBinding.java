/*
 * Declares the holder for a layout with a header text view and a LinearLayout container, and
 * exposes both as final fields assigned once by the constructor. The static inflate methods
 * inflate that layout through ViewDataBinding.inflateInternal; the three-argument form passes
 * DataBindingUtil's default component.
 */
package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public abstract class AccountInfoViewBinding extends ViewDataBinding {

    public final TextView headerText;
    public final LinearLayout container;

    protected AccountInfoViewBinding(Object bindingComponent, View root, int localFieldCount
        , TextView headerText
        , LinearLayout container
        ) {
        super(bindingComponent, root, localFieldCount);
        this.headerText = headerText;
        this.container = container;
    }

    public static AccountInfoViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static AccountInfoViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The inflated binding is cast to this type, so a layout bound to another type would throw
        // ClassCastException here.
        return (AccountInfoViewBinding) ViewDataBinding.inflateInternal(inflater, R.layout.c, root, attachToRoot, bindingComponent);
    }
}
