/*
 * Exposes two TextViews and three Buttons of one layout as public final fields, assigned once in
 * the protected constructor. The static inflate pair forwards DataBindingUtil.e() as the component
 * when none is given. It has inflateInternal inflate R.layout.V and casts the result to this type,
 * throwing ClassCastException if that layout maps to another class.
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

public abstract class SetupFolderPairFragmentBinding extends ViewDataBinding {
  public final TextView textView1;

  public final Button button1;

  public final Button button2;

  public final Button button3;

  public final TextView textView2;

  /**
   * Parameters arrive in field order; the subclass in this package fills them from slots 2, 4, 5,
   * 3 and 1 of its mapping array.
   */
  protected SetupFolderPairFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView textView1, Button button1, Button button2, Button button3,
      TextView textView2) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView1 = textView1;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.textView2 = textView2;
  }

  public static SetupFolderPairFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.e());
  }

  public static SetupFolderPairFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return (SetupFolderPairFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.V, root, attachToRoot, component);
  }
}
