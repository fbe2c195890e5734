package app.auth.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylenex.autosync.R;
import com.cylenex.autosync.dirchooser.RemoteDirChooser;

/**
 * Binding of account_item.xml, one account row of RemoteDirChooser's account spinner: the
 * account's name and description. The binding is kept as the row's tag so a recycled row is bound
 * again.
 */
public final class AccountItemBinding {
    private final View rootView;
    private final TextView nameText;
    private final TextView descriptionText;
    private RemoteDirChooser.AccountInfo account;

    private AccountItemBinding(View rootView) {
        this.rootView = rootView;
        this.nameText = rootView.findViewById(R.id.accountName);
        this.descriptionText = rootView.findViewById(R.id.accountDescription);
        rootView.setTag(this);
    }

    public static AccountItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new AccountItemBinding(inflater.inflate(R.layout.account_item, parent, attachToParent));
    }

    public View getRoot() {
        return rootView;
    }

    public RemoteDirChooser.AccountInfo getAccount() {
        return account;
    }

    public void setAccount(RemoteDirChooser.AccountInfo account) {
        this.account = account;
        nameText.setText(account.getName());
        descriptionText.setText(account.getDescription());
    }

    public void executePendingBindings() {
    }
}
