/*
 * Connects SyncPairMethodActivity to its layout. bind looks up six required views by id, casts
 * each one to its field's type and stores it on the activity. It then attaches debouncing click
 * listeners to the OK and cancel buttons, which call doOK and doCancel. unbind clears the same six
 * view fields.
 */
package com.cylenex.syncapp;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cylenex.onesyncv2.R;

public class SyncPairMethodActivity$$ViewBinder<T extends SyncPairMethodActivity>
  implements ButterKnife.ViewBinder<T>
{
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source)
  {
    // findRequiredView fails when the id is not in the layout, and the quoted description names
    // the field in that failure; castView reports a view of the wrong type in the same way.
    target.localDirTextView = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.syncPairLocalFolder, "field 'localDirTextView'"), R.id.syncPairLocalFolder, "field 'localDirTextView'"));
    target.dropboxDirTextView = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.syncPairDropboxFolder, "field 'dropboxDirTextView'"), R.id.syncPairDropboxFolder, "field 'dropboxDirTextView'"));
    target.methodSpinner = ((Spinner)finder.castView((View)finder.findRequiredView(source, R.id.syncPairMethodSpinner, "field 'methodSpinner'"), R.id.syncPairMethodSpinner, "field 'methodSpinner'"));
    target.explainSyncMethodCaption = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.explainSyncMethodCaption, "field 'explainSyncMethodCaption'"), R.id.explainSyncMethodCaption, "field 'explainSyncMethodCaption'"));
    target.explainSyncMethodTextView = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.explainSyncMethod, "field 'explainSyncMethodTextView'"), R.id.explainSyncMethod, "field 'explainSyncMethodTextView'"));
    target.unwriteableFolderErrorText = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.unwriteableFolderErrorText, "field 'unwriteableFolderErrorText'"), R.id.unwriteableFolderErrorText, "field 'unwriteableFolderErrorText'"));
    ((View)finder.findRequiredView(source, R.id.okButton, "method 'doOK'")).setOnClickListener(new SyncPairMethodActivity$$ViewBinder$1(this, target));
    ((View)finder.findRequiredView(source, R.id.cancelButton, "method 'doCancel'")).setOnClickListener(new SyncPairMethodActivity$$ViewBinder$2(this, target));
  }

  /**
   * Only the six fields are cleared here; the click listeners set in bind stay attached to their
   * buttons.
   */
  @Override
  public void unbind(T target)
  {
    target.localDirTextView = null;
    target.dropboxDirTextView = null;
    target.methodSpinner = null;
    target.explainSyncMethodCaption = null;
    target.explainSyncMethodTextView = null;
    target.unwriteableFolderErrorText = null;
  }
}
