package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;
import com.cylenex.autosync.status.AccountInfoItemView;

/**
 * Base type for one account row of the status page: title, names, description, usage, limit and
 * extra rows, bound from an AccountInfoItemView.ViewModel.
 */
public abstract class AccountInfoItemBinding extends ViewDataBinding {
    public final TextView loadingText;
    public final TextView titleText;
    public final Guideline guideline;
    public final View divider;
    public final TextView displayNameText;
    public final TextView userNameText;
    public final TextView descriptionText;
    public final TextView usageText;
    public final TextView usageLabel;
    public final TextView limitText;
    public final TextView limitLabel;
    public final TextView extraText;
    public final TextView extraLabel;

    protected AccountInfoItemView.ViewModel viewModel;

    protected AccountInfoItemBinding(Object bindingComponent, View root, int localFieldCount,
            TextView loadingText, TextView titleText, Guideline guideline, View divider,
            TextView displayNameText, TextView userNameText, TextView descriptionText,
            TextView usageText, TextView usageLabel, TextView limitText, TextView limitLabel,
            TextView extraText, TextView extraLabel) {
        super(bindingComponent, root, localFieldCount);
        this.loadingText = loadingText;
        this.titleText = titleText;
        this.guideline = guideline;
        this.divider = divider;
        this.displayNameText = displayNameText;
        this.userNameText = userNameText;
        this.descriptionText = descriptionText;
        this.usageText = usageText;
        this.usageLabel = usageLabel;
        this.limitText = limitText;
        this.limitLabel = limitLabel;
        this.extraText = extraText;
        this.extraLabel = extraLabel;
    }

    public abstract void setViewModel(AccountInfoItemView.ViewModel viewModel);

    public AccountInfoItemView.ViewModel getViewModel() {
        return viewModel;
    }

    public static AccountInfoItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static AccountInfoItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (AccountInfoItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.account_info_item, root, attachToRoot, bindingComponent);
    }
}
