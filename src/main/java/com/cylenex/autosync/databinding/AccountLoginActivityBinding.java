/*
 * Holds the login screen's button and three text views as final fields that the constructor
 * assigns once; it offers no inflate helper and no bound variables, so callers only use the views.
 */
package com.cylenex.autosync.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class AccountLoginActivityBinding extends ViewDataBinding {

    public final Button loginButton;
    public final TextView emailText;
    public final TextView passwordText;
    public final TextView helpText;

    protected AccountLoginActivityBinding(Object bindingComponent, View root, int localFieldCount
        , Button loginButton
        , TextView emailText
        , TextView passwordText
        , TextView helpText
        ) {
        super(bindingComponent, root, localFieldCount);
        this.loginButton = loginButton;
        this.emailText = emailText;
        this.passwordText = passwordText;
        this.helpText = helpText;
    }
}
