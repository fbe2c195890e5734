/*
 * Fills the message and connect button fields of a OneDriveLoginActivity from a root View, and
 * routes clicks on that button to doConnectAccount with the clicked view. Unbind nulls both
 * fields, removes the listener and throws if called a second time.
 */
package com.cylenex.onedrive;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import c.t.t.da;
import c.t.t.db;

import com.cylenex.onesyncv2.R;

public class OneDriveLoginActivity_ViewBinding implements Unbinder {
  private OneDriveLoginActivity target;

  private View connectButtonView;

  public OneDriveLoginActivity_ViewBinding(final OneDriveLoginActivity target, View source) {
    this.target = target;

    target.mMessageConnectAccount = db.a(source, R.id.messageConnectAccount, "field 'mMessageConnectAccount'", TextView.class);
    View view;
    view = db.a(source, R.id.connectAccount, "field 'mConnectButton' and method 'doConnectAccount'");
    // The same view object backs both the mConnectButton field and the click listener, so it is
    // also kept in connectButtonView for unbind.
    target.mConnectButton = db.b(view, R.id.connectAccount, "field 'mConnectButton'", Button.class);
    connectButtonView = view;
    view.setOnClickListener(new da() {
      @Override
      public void a(View v) {
        target.doConnectAccount(v);
      }
    });
  }

  @Override
  public void unbind() {
    OneDriveLoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMessageConnectAccount = null;
    target.mConnectButton = null;

    connectButtonView.setOnClickListener(null);
    connectButtonView = null;
  }
}
