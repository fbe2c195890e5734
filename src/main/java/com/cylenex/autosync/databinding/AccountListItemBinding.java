/*
 * Declares the holder for one account row, with eleven views as final fields, a row view model and
 * a selected flag. Inflation goes through either static inflate method. setViewModel and
 * setSelected are abstract, so the concrete class decides which of them triggers a rebind. The
 * views reach the constructor already located and cast by the subclass.
 */
package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;
import com.cylenex.autosync.settings.AccountListActivity;

public abstract class AccountListItemBinding extends ViewDataBinding {

    protected Boolean mSelected;
    /**
     * The concrete class reads this both when it binds the views and when the action button is
     * clicked, so a click goes to whichever model is set at click time.
     */
    protected AccountListActivity.AccountListItemViewModel mViewModel;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ConstraintLayout itemLayout;
    public final Button actionButton;
    public final TextView detailText;
    public final TextView statusText;
    public final ImageView iconImage;
    public final TextView timeText;
    public final ImageButton menuButton;
    public final TextView summaryText;
    public final TextView extraText;

    protected AccountListItemBinding(Object bindingComponent, View root, int localFieldCount
        , TextView titleText
        , TextView subtitleText
        , ConstraintLayout itemLayout
        , Button actionButton
        , TextView detailText
        , TextView statusText
        , ImageView iconImage
        , TextView timeText
        , ImageButton menuButton
        , TextView summaryText
        , TextView extraText
        ) {
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.itemLayout = itemLayout;
        this.actionButton = actionButton;
        this.detailText = detailText;
        this.statusText = statusText;
        this.iconImage = iconImage;
        this.timeText = timeText;
        this.menuButton = menuButton;
        this.summaryText = summaryText;
        this.extraText = extraText;
    }

    public static AccountListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static AccountListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The inflated binding is cast to this type, so a layout bound to another type would throw
        // ClassCastException here.
        return (AccountListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.f, root, attachToRoot, bindingComponent);
    }

    public abstract void setViewModel(AccountListActivity.AccountListItemViewModel viewModel);

    public abstract void setSelected(Boolean selected);
}
