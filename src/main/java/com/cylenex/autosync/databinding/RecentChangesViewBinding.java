/*
 * Exposes a Guideline and eight TextViews of one layout as public final fields, each set once by
 * the protected constructor from views a subclass has already located. Callers go through the
 * static inflate pair. The three-argument form forwards the value of DataBindingUtil.e() as the
 * component. The four-argument form has inflateInternal inflate R.layout.P and casts what it
 * returns to this type.
 */
package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public abstract class RecentChangesViewBinding extends ViewDataBinding {
  public final Guideline guideline;

  public final TextView textView1;

  public final TextView textView2;

  public final TextView textView3;

  public final TextView textView4;

  public final TextView textView5;

  public final TextView textView6;

  public final TextView textView7;

  public final TextView textView8;

  /**
   * _localFieldCount goes straight to ViewDataBinding; the subclass in this package passes 0
   * because it observes no fields.
   */
  protected RecentChangesViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Guideline guideline, TextView textView1, TextView textView2, TextView textView3,
      TextView textView4, TextView textView5, TextView textView6, TextView textView7,
      TextView textView8) {
    super(_bindingComponent, _root, _localFieldCount);
    this.guideline = guideline;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textView5 = textView5;
    this.textView6 = textView6;
    this.textView7 = textView7;
    this.textView8 = textView8;
  }

  public static RecentChangesViewBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.e());
  }

  public static RecentChangesViewBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // If the object returned for R.layout.P is not a RecentChangesViewBinding, this cast throws
    // ClassCastException.
    return (RecentChangesViewBinding) ViewDataBinding.inflateInternal(inflater, R.layout.P, root, attachToRoot, component);
  }
}
