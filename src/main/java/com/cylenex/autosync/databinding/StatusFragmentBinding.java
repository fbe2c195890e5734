/*
 * Exposes five views of one layout as public final fields: an AccountInfoView, an AdCardView, a
 * RecentChangesView, a SyncStatusView and a NestedScrollView, each assigned once in the protected
 * constructor. The static inflate pair forwards DataBindingUtil.e() as the component when none is
 * given and has inflateInternal inflate R.layout.Z. The cast to this type throws
 * ClassCastException if that layout maps to another class.
 */
package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;
import com.cylenex.autosync.ads.AdCardView;
import com.cylenex.autosync.status.AccountInfoView;
import com.cylenex.autosync.status.RecentChangesView;
import com.cylenex.autosync.status.SyncStatusView;

public abstract class StatusFragmentBinding extends ViewDataBinding {
  public final AccountInfoView accountInfoView;

  public final AdCardView adCardView;

  public final RecentChangesView recentChangesView;

  public final NestedScrollView nestedScrollView;

  public final SyncStatusView syncStatusView;

  /**
   * Arguments are stored without checks, so a null view passed here stays null in its public
   * field.
   */
  protected StatusFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AccountInfoView accountInfoView, AdCardView adCardView, RecentChangesView recentChangesView,
      NestedScrollView nestedScrollView, SyncStatusView syncStatusView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.accountInfoView = accountInfoView;
    this.adCardView = adCardView;
    this.recentChangesView = recentChangesView;
    this.nestedScrollView = nestedScrollView;
    this.syncStatusView = syncStatusView;
  }

  public static StatusFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.e());
  }

  /**
   * The component argument is passed through to inflateInternal as is; the three-argument overload
   * supplies it when the caller has none.
   */
  public static StatusFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return (StatusFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.Z, root, attachToRoot, component);
  }
}
