/*
 * Declares the footer binding's seven view fields and its two variables, a pair count and a footer
 * flag, and provides static inflate methods that build the binding from a layout resource. The
 * shorter inflate overload uses DataBindingUtil's default component. Both overloads go through
 * ViewDataBinding.inflateInternal and cast the result to this type.
 */
package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public abstract class FolderPairsFooterBinding extends ViewDataBinding {
  public final Button primaryButton;

  public final TextView firstLabel;

  public final LinearLayout emptyStateLayout;

  public final TextView countLabel;

  public final LinearLayout actionLayout;

  public final TextView thirdLabel;

  public final Button secondaryButton;

  /**
   * Count of pairs; the implementation shows a different section for 0, exactly 1, and more than
   * 1.
   */
  protected int pairCount;

  /**
   * Only matters when pairCount is 1, where true hides actionLayout.
   */
  protected boolean showFooter;

  /**
   * The parameter order must match the slot casts in FolderPairsFooterBindingImpl.
   */
  protected FolderPairsFooterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button primaryButton, TextView firstLabel, LinearLayout emptyStateLayout, TextView countLabel,
      LinearLayout actionLayout, TextView thirdLabel, Button secondaryButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.primaryButton = primaryButton;
    this.firstLabel = firstLabel;
    this.emptyStateLayout = emptyStateLayout;
    this.countLabel = countLabel;
    this.actionLayout = actionLayout;
    this.thirdLabel = thirdLabel;
    this.secondaryButton = secondaryButton;
  }

  public abstract void setPairCount(int pairCount);

  public abstract void setShowFooter(boolean showFooter);

  public static FolderPairsFooterBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static FolderPairsFooterBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // The cast succeeds only if the binding generated for this layout resource extends
    // FolderPairsFooterBinding.
    return (FolderPairsFooterBinding) ViewDataBinding.inflateInternal(inflater, R.layout.F, root, attachToRoot, component);
  }
}
