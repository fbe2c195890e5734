/*
 * Binds four views of StatusFragment's layout to its fields through ViewLookup.requireViewAs,
 * passing each id, a field description and the expected class, and clears all four on unbind. The
 * binding is single-use: once target is cleared, a further unbind throws IllegalStateException.
 */
package com.cylenex.autosync.status;

import android.support.v7.widget.CardView;
import android.view.View;

import butterknife.Unbinder;

import c.t.t.ViewLookup;

import com.cylenex.onesyncv2.R;

public class StatusFragment_ViewBinding implements Unbinder {
  private StatusFragment target;

  public StatusFragment_ViewBinding(StatusFragment target, View source) {
    this.target = target;

    target.mSyncStatusView = ViewLookup.requireViewAs(source, R.id.syncStatusView, "field 'mSyncStatusView'", SyncStatusView.class);
    target.mAccountInfoView = ViewLookup.requireViewAs(source, R.id.accountInfoView, "field 'mAccountInfoView'", AccountInfoView.class);
    target.mRecentChangesView = ViewLookup.requireViewAs(source, R.id.recentChangesView, "field 'mRecentChangesView'", RecentChangesView.class);
    target.mStatusCard = ViewLookup.requireViewAs(source, R.id.statusCard, "field 'mStatusCard'", CardView.class);
  }

  @Override
  public void unbind() {
    StatusFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind fail immediately.
    this.target = null;

    target.mSyncStatusView = null;
    target.mAccountInfoView = null;
    target.mRecentChangesView = null;
    target.mStatusCard = null;
  }
}
