/*
 * Binds SetupActivity's mContentView to the setupContent view of the given root, where a missing
 * id throws, and clears it on unbind; a second unbind throws IllegalStateException.
 */
package com.cylenex.autosync.setup;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.cylenex.onesyncv2.R;

public class SetupActivity_ViewBinding implements Unbinder {
  private SetupActivity target;

  public SetupActivity_ViewBinding(SetupActivity target, View source) {
    this.target = target;

    target.mContentView = Utils.findRequiredView(source, R.id.setupContent, "field 'mContentView'");
  }

  @Override
  public void unbind() {
    SetupActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentView = null;
  }
}
