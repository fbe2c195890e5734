/*
 * Holds an ad card's AdView and dismiss button as final fields set by the constructor, and
 * inflates the card layout through ViewDataBinding.inflateInternal. The three-argument inflate
 * delegates to the four-argument one with DataBindingUtil's default component.
 */
package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.AdView;
import com.cylenex.autosync.R;

public abstract class AdCardViewBinding extends ViewDataBinding {

    public final AdView adView;
    public final Button dismissButton;

    protected AdCardViewBinding(Object bindingComponent, View root, int localFieldCount
        , AdView adView
        , Button dismissButton
        ) {
        super(bindingComponent, root, localFieldCount);
        this.adView = adView;
        this.dismissButton = dismissButton;
    }

    public static AdCardViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static AdCardViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast requires that layout to be bound to this type or a subclass, and otherwise
        // throws ClassCastException.
        return (AdCardViewBinding) ViewDataBinding.inflateInternal(inflater, R.layout.i, root, attachToRoot, bindingComponent);
    }
}
