/*
 * Exposes two Buttons and a TextView of one layout as public final fields. It keeps a
 * SetupConnectAccountFragment in mFragment, stored by subclasses through setFragment. The static
 * inflate pair forwards DataBindingUtil.e() as the component when none is given, and has
 * inflateInternal inflate R.layout.U, casting the result to this type.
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
import com.cylenex.autosync.setup.SetupConnectAccountFragment;

public abstract class SetupConnectAccountFragmentBinding extends ViewDataBinding {
  /**
   * Null until setFragment runs; the subclass in this package only stores it and wires no view to
   * it.
   */
  protected SetupConnectAccountFragment mFragment;

  public final Button button1;

  public final Button button2;

  public final TextView textView1;

  protected SetupConnectAccountFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button button1, Button button2, TextView textView1) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button1 = button1;
    this.button2 = button2;
    this.textView1 = textView1;
  }

  public abstract void setFragment(SetupConnectAccountFragment fragment);

  public static SetupConnectAccountFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.e());
  }

  public static SetupConnectAccountFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return (SetupConnectAccountFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.U, root, attachToRoot, component);
  }
}
