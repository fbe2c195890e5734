/*
 * Fills eight view fields of a SyncPairEditActivity from a root View when constructed, and sets
 * them back to null in unbind. The constructor keeps the target so that unbind can clear that same
 * object. Unbind then drops the reference, so each instance can be unbound once and a second call
 * throws IllegalStateException.
 */
package com.cylenex.autosync.syncpairs;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;

import c.t.t.db;

import com.cylenex.onesyncv2.R;

public class SyncPairEditActivity_ViewBinding implements Unbinder {
  private SyncPairEditActivity target;

  /**
   * Each field gets the result of db.a for one id, together with a text naming the field and the
   * class the field expects.
   */
  public SyncPairEditActivity_ViewBinding(SyncPairEditActivity target, View source) {
    this.target = target;

    target.mLocalFolderEditText = db.a(source, R.id.syncPairLocalFolderEditText, "field 'mLocalFolderEditText'", EditText.class);
    target.mLocalFolderErrorTextView = db.a(source, R.id.syncPairLocalFolderErrorMessage, "field 'mLocalFolderErrorTextView'", TextView.class);
    target.mRemoteFolderEditText = db.a(source, R.id.syncPairRemoteFolderEditText, "field 'mRemoteFolderEditText'", EditText.class);
    target.mRemoteFolderErrorTextView = db.a(source, R.id.syncPairRemoteFolderErrorMessage, "field 'mRemoteFolderErrorTextView'", TextView.class);
    target.mMethodSpinner = db.a(source, R.id.syncPairMethodSpinner, "field 'mMethodSpinner'", Spinner.class);
    target.mUnwriteableFolderErrorTextView = db.a(source, R.id.syncPairUnwriteableFolderErrorTextView, "field 'mUnwriteableFolderErrorTextView'", TextView.class);
    target.mSyncPairAlreadyConfiguredTextView = db.a(source, R.id.syncPairAlreadyConfiguredErrorTextView, "field 'mSyncPairAlreadyConfiguredTextView'", TextView.class);
    target.mSyncEnabledSwitch = db.a(source, R.id.syncPairEnabledCheckBox, "field 'mSyncEnabledSwitch'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    SyncPairEditActivity target = this.target;
    // A null target means unbind has already run, so a repeated call fails at once instead of
    // clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before the views, so a later call sees null and throws, while the local
    // copy is still used to null the eight fields below.
    this.target = null;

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
