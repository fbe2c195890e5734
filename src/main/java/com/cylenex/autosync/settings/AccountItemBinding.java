package com.cylenex.autosync.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cylenex.autosync.R;

/**
 * Binding of connect_account_item.xml, one provider row of ConnectAccountActivity: the row shows
 * its item's display name with the item's icon. The binding is kept as the row's tag so a recycled
 * row is bound again.
 */
public final class AccountItemBinding {
    private final TextView rootView;
    private ConnectAccountActivity.AccountItem item;

    private AccountItemBinding(TextView rootView) {
        this.rootView = rootView;
        rootView.setTag(this);
    }

    @NonNull
    public static AccountItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new AccountItemBinding((TextView) inflater.inflate(R.layout.connect_account_item, parent, attachToParent));
    }

    public View getRoot() {
        return rootView;
    }

    public ConnectAccountActivity.AccountItem getItem() {
        return item;
    }

    public void setItem(ConnectAccountActivity.AccountItem item) {
        this.item = item;
        rootView.setText(item.getDisplayName());
        rootView.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
    }

    public void executePendingBindings() {
    }
}
