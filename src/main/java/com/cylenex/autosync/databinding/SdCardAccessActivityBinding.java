/*
 * Holds a Button and five TextViews of one layout as public final fields, assigned once in the
 * protected constructor. It declares no inflate methods, so every instance is a subclass object
 * whose constructor has already located these views, as SdCardAccessActivityBindingImpl does.
 */
package com.cylenex.autosync.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class SdCardAccessActivityBinding extends ViewDataBinding {
  public final Button button;

  public final TextView textView1;

  public final TextView textView2;

  public final TextView textView3;

  public final TextView textView4;

  public final TextView textView5;

  protected SdCardAccessActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button button, TextView textView1, TextView textView2, TextView textView3, TextView textView4,
      TextView textView5) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textView5 = textView5;
  }
}
