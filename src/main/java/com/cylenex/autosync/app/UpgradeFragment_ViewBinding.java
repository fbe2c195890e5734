/*
 * Finds the upgradeItemRecyclerView view in source and stores it in the fragment's field, then
 * clears that field in unbind so the fragment keeps no view after teardown.
 */
package com.cylenex.autosync.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cylenex.onesyncv2.R;

public class UpgradeFragment_ViewBinding implements Unbinder {
  private UpgradeFragment fragment;

  public UpgradeFragment_ViewBinding(UpgradeFragment fragment, View source) {
    this.fragment = fragment;

    fragment.mUpgradeItemRecyclerView = Utils.findRequiredViewAsType(source, R.id.upgradeItemRecyclerView, "field 'mUpgradeItemRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    UpgradeFragment fragment = this.fragment;
    // A repeated unbind throws, because the first call nulled the fragment reference.
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;
    fragment.mUpgradeItemRecyclerView = null;
  }
}
