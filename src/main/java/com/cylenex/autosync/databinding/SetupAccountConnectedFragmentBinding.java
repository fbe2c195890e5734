/*
 * Exposes three Buttons and a TextView of one layout as public final fields. It keeps a
 * SetupAccountConnectedFragment in mFragment, which subclasses store through setFragment. The
 * static inflate pair forwards DataBindingUtil.e() as the component when none is given, and has
 * inflateInternal inflate R.layout.S, casting the result to this type.
 */
package com.cylenex.autosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;
import com.cylenex.autosync.setup.SetupAccountConnectedFragment;

public abstract class SetupAccountConnectedFragmentBinding extends ViewDataBinding {
  /**
   * Null until setFragment runs; the subclass in this package checks for null before calling into
   * it on a click.
   */
  protected SetupAccountConnectedFragment mFragment;

  public final Button button1;

  public final Button button2;

  public final Button button3;

  public final TextView textView1;

  protected SetupAccountConnectedFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button button1, Button button2, Button button3, TextView textView1) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.textView1 = textView1;
  }

  /**
   * Subclasses decide whether storing a fragment also marks the binding dirty; the two subclasses
   * in this package differ on that.
   */
  public abstract void setFragment(SetupAccountConnectedFragment fragment);

  public static SetupAccountConnectedFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.e());
  }

  public static SetupAccountConnectedFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return (SetupAccountConnectedFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.S, root, attachToRoot, component);
  }
}
