/*
 * Wires the layout's ok view to RequestPermissionsActivity.requestPermissions through a debouncing
 * click listener, and unbind detaches that listener again; the constructor must run before unbind,
 * and unbind is meant to run only once.
 */
package com.cylenex.autosync.app;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cylenex.onesyncv2.R;

public class RequestPermissionsActivity_ViewBinding implements Unbinder {
  private RequestPermissionsActivity activity;

  private View okButton;

  public RequestPermissionsActivity_ViewBinding(final RequestPermissionsActivity activity, View source) {
    this.activity = activity;

    View view;
    view = Utils.findRequiredView(source, R.id.ok, "method 'requestPermissions'");
    okButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.requestPermissions();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws, because the first call has already nulled activity.
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");
    this.activity = null;
    okButton.setOnClickListener(null);
    okButton = null;
  }
}
