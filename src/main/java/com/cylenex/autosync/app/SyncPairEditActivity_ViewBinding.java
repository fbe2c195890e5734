/*
 * Binds SyncPairEditActivity's eight view fields to views looked up by id in the given source
 * view. Each lookup passes the layout id, a description naming the field and the class the view
 * must have, so the edit texts, error labels, method spinner and enabled switch all get the
 * expected types. The target is kept so unbind can later null every one of those fields, after
 * which the activity no longer holds references to the views. unbind may run only once; a second
 * call throws IllegalStateException.
 */
package com.cylenex.autosync.app;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;

import common.thirdparty.tools.ViewFinder;

import com.cylenex.onesyncv2.R;

public class SyncPairEditActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a repeated unbind is detected.
   */
  private SyncPairEditActivity target;

  public SyncPairEditActivity_ViewBinding(SyncPairEditActivity target, View source) {
    this.target = target;

    // Each field name in the description string matches the field assigned, so a lookup error
    // names the field at fault.
    target.mLocalFolderEditText = ViewFinder.findViewAsType(source, R.id.syncPairLocalFolderEditText, "field 'mLocalFolderEditText'", EditText.class);
    target.mLocalFolderErrorTextView = ViewFinder.findViewAsType(source, R.id.syncPairLocalFolderErrorMessage, "field 'mLocalFolderErrorTextView'", TextView.class);
    target.mRemoteFolderEditText = ViewFinder.findViewAsType(source, R.id.syncPairRemoteFolderEditText, "field 'mRemoteFolderEditText'", EditText.class);
    target.mRemoteFolderErrorTextView = ViewFinder.findViewAsType(source, R.id.syncPairRemoteFolderErrorMessage, "field 'mRemoteFolderErrorTextView'", TextView.class);
    target.mMethodSpinner = ViewFinder.findViewAsType(source, R.id.syncPairMethodSpinner, "field 'mMethodSpinner'", Spinner.class);
    target.mUnwriteableFolderErrorTextView = ViewFinder.findViewAsType(source, R.id.syncPairUnwriteableFolderErrorTextView, "field 'mUnwriteableFolderErrorTextView'", TextView.class);
    target.mSyncPairAlreadyConfiguredTextView = ViewFinder.findViewAsType(source, R.id.syncPairAlreadyConfiguredErrorTextView, "field 'mSyncPairAlreadyConfiguredTextView'", TextView.class);
    target.mSyncEnabledSwitch = ViewFinder.findViewAsType(source, R.id.syncPairEnabledCheckBox, "field 'mSyncEnabledSwitch'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    SyncPairEditActivity target = this.target;
    // A second call fails here before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so the binding is marked released even while its
    // fields are being reset.
    this.target = null;

    // Every field set in the constructor is reset here, leaving no view referenced by the
    // activity.
    target.mLocalFolderEditText = null;
    target.mLocalFolderErrorTextView = null;
    target.mRemoteFolderEditText = null;
    target.mRemoteFolderErrorTextView = null;
    target.mMethodSpinner = null;
    target.mUnwriteableFolderErrorTextView = null;
    target.mSyncPairAlreadyConfiguredTextView = null;
    target.mSyncEnabledSwitch = null;
  }
}
