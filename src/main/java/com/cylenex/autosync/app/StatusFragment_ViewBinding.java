/*
 * Binds StatusFragment's four view fields to views found by id in the inflated layout, each
 * checked against its expected type. unbind nulls those fields again, and it may be called only
 * once per binding.
 */
package com.cylenex.autosync.app;

import android.support.v7.widget.CardView;
import android.view.View;

import butterknife.Unbinder;

import common.thirdparty.tools.ViewFinder;

import com.cylenex.onesyncv2.R;

public class StatusFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks this binding as already released.
   */
  private StatusFragment target;

  public StatusFragment_ViewBinding(StatusFragment target, View source) {
    this.target = target;

    target.mSyncStatusView = ViewFinder.findViewAsType(source, R.id.syncStatusView, "field 'mSyncStatusView'", SyncStatusView.class);
    target.mAccountInfoView = ViewFinder.findViewAsType(source, R.id.accountInfoView, "field 'mAccountInfoView'", AccountInfoView.class);
    target.mRecentChangesView = ViewFinder.findViewAsType(source, R.id.recentChangesView, "field 'mRecentChangesView'", RecentChangesView.class);
    target.mStatusCard = ViewFinder.findViewAsType(source, R.id.statusCard, "field 'mStatusCard'", CardView.class);
  }

  @Override
  public void unbind() {
    StatusFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSyncStatusView = null;
    target.mAccountInfoView = null;
    target.mRecentChangesView = null;
    target.mStatusCard = null;
  }
}
