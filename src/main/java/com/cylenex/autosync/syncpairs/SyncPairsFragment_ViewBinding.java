/*
 * Fills the lock panel and recycler view fields of a SyncPairsFragment from a root View, and makes
 * the unlock button call doUnlock when clicked. Unbind nulls both fields, removes the listener and
 * throws if called twice.
 */
package com.cylenex.autosync.syncpairs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import c.t.t.da;
import c.t.t.db;

import com.cylenex.onesyncv2.R;

public class SyncPairsFragment_ViewBinding implements Unbinder {
  private SyncPairsFragment target;

  /**
   * Kept so that unbind can remove the click listener it set, since the button has no field on the
   * target.
   */
  private View unlockButtonView;

  public SyncPairsFragment_ViewBinding(final SyncPairsFragment target, View source) {
    this.target = target;

    target.mLockPanel = db.a(source, R.id.syncPairsLocking, "field 'mLockPanel'", ViewGroup.class);
    target.mSyncPairsRecyclerView = db.a(source, R.id.syncPairsRecyclerView, "field 'mSyncPairsRecyclerView'", RecyclerView.class);
    View view;
    view = db.a(source, R.id.unlockButton, "method 'doUnlock'");
    unlockButtonView = view;
    view.setOnClickListener(new da() {
      @Override
      public void a(View v) {
        target.doUnlock();
      }
    });
  }

  @Override
  public void unbind() {
    SyncPairsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLockPanel = null;
    target.mSyncPairsRecyclerView = null;

    unlockButtonView.setOnClickListener(null);
    unlockButtonView = null;
  }
}
