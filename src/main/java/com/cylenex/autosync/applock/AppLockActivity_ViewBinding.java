/*
 * Binds AppLockActivity's passcode and fingerprint views from source into the activity's fields,
 * and sends clicks on ok and usePasscode to onOK and onUsePasscode through debouncing listeners.
 * Every lookup runs in the constructor, so a layout that lacks any of these ids fails there rather
 * than at first use. unbind clears each bound field and both listeners, and throws if it is called
 * again.
 */
package com.cylenex.autosync.applock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cylenex.onesyncv2.R;

public class AppLockActivity_ViewBinding implements Unbinder {
  private AppLockActivity activity;

  /**
   * The button references are kept only so that unbind can remove their listeners.
   */
  private View okButton;

  private View usePasscodeButton;

  public AppLockActivity_ViewBinding(final AppLockActivity activity, View source) {
    this.activity = activity;

    View view;
    // Each lookup throws an exception naming the field if the id is absent or the view is not of
    // the given type.
    activity.mViewPasscode = Utils.findRequiredViewAsType(source, R.id.passcode, "field 'mViewPasscode'", EditText.class);
    activity.mViewPasscodeErrorMessage = Utils.findRequiredViewAsType(source, R.id.passcodeErrorMessage, "field 'mViewPasscodeErrorMessage'", TextView.class);
    activity.mViewFingerprintPasscodeSwitcher = Utils.findRequiredViewAsType(source, R.id.fingerprintPasscodeSwitcher, "field 'mViewFingerprintPasscodeSwitcher'", ViewSwitcher.class);
    activity.mViewFingerprintViewGroup = Utils.findRequiredViewAsType(source, R.id.fingerprintViewGroup, "field 'mViewFingerprintViewGroup'", ViewGroup.class);
    activity.mViewFingerprintIcon = Utils.findRequiredViewAsType(source, R.id.fingerprintIcon, "field 'mViewFingerprintIcon'", ImageView.class);
    activity.mViewFingerprintMessage = Utils.findRequiredViewAsType(source, R.id.fingerprintMessage, "field 'mViewFingerprintMessage'", TextView.class);
    activity.mViewFingerprintErrorMessage = Utils.findRequiredViewAsType(source, R.id.fingerprintErrorMessage, "field 'mViewFingerprintErrorMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ok, "method 'onOK'");
    okButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onOK();
      }
    });
    view = Utils.findRequiredView(source, R.id.usePasscode, "method 'onUsePasscode'");
    usePasscodeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onUsePasscode();
      }
    });
  }

  @Override
  public void unbind() {
    // The local copy lets the fields be cleared after this.activity is nulled, and the null marks
    // the binding as used.
    AppLockActivity activity = this.activity;
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");
    this.activity = null;
    activity.mViewPasscode = null;
    activity.mViewPasscodeErrorMessage = null;
    activity.mViewFingerprintPasscodeSwitcher = null;
    activity.mViewFingerprintViewGroup = null;
    activity.mViewFingerprintIcon = null;
    activity.mViewFingerprintMessage = null;
    activity.mViewFingerprintErrorMessage = null;
    // Removing the listeners drops the anonymous classes that capture activity, so the views no
    // longer reference it.
    okButton.setOnClickListener(null);
    okButton = null;
    usePasscodeButton.setOnClickListener(null);
    usePasscodeButton = null;
  }
}
