/*
 * Fills five fields of a MainActivity from a root View when constructed: the ad view, the toolbar,
 * the view pager and two floating action buttons. Unbind sets them back to null.
 */
package com.cylenex.sync.app;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;

import c.t.t.db;

import com.google.android.gms.ads.AdView;
import com.cylenex.onesyncv2.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mAdView = db.a(source, R.id.adView, "field 'mAdView'", AdView.class);
    target.mToolbar = db.a(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mViewPager = db.a(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    target.mFabSync = db.a(source, R.id.fabSync, "field 'mFabSync'", FloatingActionButton.class);
    target.mFabAddSyncPair = db.a(source, R.id.fabAddSyncPair, "field 'mFabAddSyncPair'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // No listeners are set here, so unbind only has to null the fields. A null target means unbind
    // already ran, and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAdView = null;
    target.mToolbar = null;
    target.mViewPager = null;
    target.mFabSync = null;
    target.mFabAddSyncPair = null;
  }
}
