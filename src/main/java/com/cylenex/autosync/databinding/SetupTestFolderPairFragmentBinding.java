/*
 * Exposes a Button, two LinearLayouts and a TextView of one layout as public final fields,
 * assigned once in the protected constructor. The static inflate pair forwards DataBindingUtil.e()
 * as the component when none is given, and has inflateInternal inflate R.layout.X, casting the
 * result to this type.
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

public abstract class SetupTestFolderPairFragmentBinding extends ViewDataBinding {
  public final Button button;

  public final LinearLayout layout1;

  public final LinearLayout layout2;

  public final TextView textView1;

  /**
   * _localFieldCount is handed to ViewDataBinding unchanged; the subclass in this package passes 0
   * because it observes nothing.
   */
  protected SetupTestFolderPairFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button button, LinearLayout layout1, LinearLayout layout2,
      TextView textView1) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
    this.layout1 = layout1;
    this.layout2 = layout2;
    this.textView1 = textView1;
  }

  public static SetupTestFolderPairFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.e());
  }

  public static SetupTestFolderPairFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return (SetupTestFolderPairFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.X, root, attachToRoot, component);
  }
}
