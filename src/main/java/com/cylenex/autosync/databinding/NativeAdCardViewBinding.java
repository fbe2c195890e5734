package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.ads.nativetemplates.TemplateView;
import com.cylenex.autosync.R;

/**
 * Base type for the native ad card: a label and the native ad template. It binds no variables.
 */
public abstract class NativeAdCardViewBinding extends ViewDataBinding {
    public final TextView titleText;
    public final TemplateView templateView;

    protected NativeAdCardViewBinding(Object bindingComponent, View root, int localFieldCount,
            TextView titleText, TemplateView templateView) {
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
        this.templateView = templateView;
    }

    public static NativeAdCardViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static NativeAdCardViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (NativeAdCardViewBinding) ViewDataBinding.inflateInternal(inflater, R.layout.native_ad_card_view, root, attachToRoot, bindingComponent);
    }
}
