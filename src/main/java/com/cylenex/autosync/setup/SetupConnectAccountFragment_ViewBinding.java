/*
 * Binds SetupConnectAccountFragment to its layout. The connectAccount view becomes both
 * mConnectButton and the owner of a debounced listener that calls doConnectAccount, and two text
 * views are looked up into fields. unbind nulls the fields, removes the listener and throws if
 * called a second time.
 */
package com.cylenex.autosync.setup;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cylenex.onesyncv2.R;

public class SetupConnectAccountFragment_ViewBinding implements Unbinder {
  private SetupConnectAccountFragment target;

  private View connectButtonView;

  public SetupConnectAccountFragment_ViewBinding(final SetupConnectAccountFragment target,
      View source) {
    this.target = target;

    View view;
    // The view is looked up once as a plain View because it serves both a field and a click
    // handler; the description names both so the error message covers either use.
    view = Utils.findRequiredView(source, R.id.connectAccount, "field 'mConnectButton' and method 'doConnectAccount'");
    // castView throws if the view is not a Button.
    target.mConnectButton = Utils.castView(view, R.id.connectAccount, "field 'mConnectButton'", Button.class);
    connectButtonView = view;
    // The debouncing listener ignores repeat clicks that arrive in quick succession, so one double
    // tap does not enter doConnectAccount twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doConnectAccount();
      }
    });
    target.mUserGuideLink = Utils.findRequiredViewAsType(source, R.id.userGuideLink, "field 'mUserGuideLink'", TextView.class);
    target.mCookiePolicy = Utils.findRequiredViewAsType(source, R.id.cookiePolicy, "field 'mCookiePolicy'", TextView.class);
  }

  @Override
  public void unbind() {
    SetupConnectAccountFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mConnectButton = null;
    target.mUserGuideLink = null;
    target.mCookiePolicy = null;

    // connectButtonView holds the same view as mConnectButton and is kept here because the
    // fragment's field has already been nulled above.
    connectButtonView.setOnClickListener(null);
    connectButtonView = null;
  }
}
