/*
 * Click listener that SyncPairMethodActivity$$ViewBinder puts on the OK button; it extends
 * DebouncingOnClickListener, and each click that reaches doClick calls doOK on the activity it was
 * built with.
 */
package com.cylenex.syncapp;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class SyncPairMethodActivity$$ViewBinder$1 extends DebouncingOnClickListener {
  final SyncPairMethodActivity$$ViewBinder binder;

  final SyncPairMethodActivity target;

  SyncPairMethodActivity$$ViewBinder$1(SyncPairMethodActivity$$ViewBinder binder, SyncPairMethodActivity target) {
    super();
    this.binder = binder;
    this.target = target;
  }

  @Override
  public void doClick(View view) {
    target.doOK();
  }
}
