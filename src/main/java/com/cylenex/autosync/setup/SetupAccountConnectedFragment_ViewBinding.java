/*
 * Wires SetupAccountConnectedFragment to its inflated layout. The constructor looks up three views
 * by id into the fragment's fields and gives the setupSyncPair view a debounced listener that
 * calls doSetupSyncPair. unbind reverses all of this and can run only once per binding.
 */
package com.cylenex.autosync.setup;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cylenex.onesyncv2.R;

public class SetupAccountConnectedFragment_ViewBinding implements Unbinder {
  private SetupAccountConnectedFragment target;

  private View syncPairButton;

  public SetupAccountConnectedFragment_ViewBinding(final SetupAccountConnectedFragment target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws with the quoted field description if the id is missing or the view has
    // another type.
    target.mConnectButton = Utils.findRequiredViewAsType(source, R.id.connectAccount, "field 'mConnectButton'", Button.class);
    target.mUserGuideLink = Utils.findRequiredViewAsType(source, R.id.userGuideLink, "field 'mUserGuideLink'", TextView.class);
    target.mCookiePolicy = Utils.findRequiredViewAsType(source, R.id.cookiePolicy, "field 'mCookiePolicy'", TextView.class);
    view = Utils.findRequiredView(source, R.id.setupSyncPair, "method 'doSetupSyncPair'");
    // Kept only so unbind can remove the listener, since this view has no field on the fragment.
    syncPairButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doSetupSyncPair();
      }
    });
  }

  @Override
  public void unbind() {
    SetupAccountConnectedFragment target = this.target;
    // target is cleared before the fields, so a second unbind finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mConnectButton = null;
    target.mUserGuideLink = null;
    target.mCookiePolicy = null;

    syncPairButton.setOnClickListener(null);
    syncPairButton = null;
  }
}
