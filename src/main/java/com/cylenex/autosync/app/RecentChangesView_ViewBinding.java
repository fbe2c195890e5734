/*
 * Binds the five TextView fields of RecentChangesView to the views with matching ids, and clears
 * them again. The constructor looks up each view by id as a TextView and passes a field
 * description for lookup messages. unbind nulls the fields and the stored target.
 */
package com.cylenex.autosync.app;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import shaded.lib.util.BindingUtils;

import com.cylenex.onesyncv2.R;

public class RecentChangesView_ViewBinding implements Unbinder {

  private RecentChangesView target;

  public RecentChangesView_ViewBinding(RecentChangesView target, View view) {
    this.target = target;

    target.mViewRemoteDeletedLabel = BindingUtils.findViewAsType(view, R.id.label_remote_deleted,
        "field 'mViewRemoteDeletedLabel'", TextView.class);
    target.mViewUpload = BindingUtils.findViewAsType(view, R.id.syncstate_upload, "field 'mViewUpload'",
        TextView.class);
    target.mViewDownload = BindingUtils.findViewAsType(view, R.id.syncstate_download, "field 'mViewDownload'",
        TextView.class);
    target.mViewLocalDeleted = BindingUtils.findViewAsType(view, R.id.syncstate_localdeleted,
        "field 'mViewLocalDeleted'", TextView.class);
    target.mViewRemoteDeleted = BindingUtils.findViewAsType(view, R.id.syncstate_remotedeleted,
        "field 'mViewRemoteDeleted'", TextView.class);
  }

  @Override
  public void unbind() {
    RecentChangesView target = this.target;
    // Clearing the target first means a second unbind call throws IllegalStateException instead of
    // running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewRemoteDeletedLabel = null;
    target.mViewUpload = null;
    target.mViewDownload = null;
    target.mViewLocalDeleted = null;
    target.mViewRemoteDeleted = null;
  }
}
