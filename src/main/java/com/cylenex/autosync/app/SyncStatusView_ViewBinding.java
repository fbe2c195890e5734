/*
 * Binds SyncStatusView's fields to views in the inflated layout. The constructor looks up each id
 * under the given view and stores the result in the matching field of the target. unbind releases
 * all of them once and marks the binding as cleared.
 */
package com.cylenex.autosync.app;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cylenex.onesyncv2.R;

public class SyncStatusView_ViewBinding implements Unbinder {
  private SyncStatusView target;

  /**
   * ButterKnife's findRequired calls throw if an id is absent or, for the AsType variant, if the
   * view has the wrong class. The quoted field name appears in that error.
   */
  public SyncStatusView_ViewBinding(SyncStatusView target, View view) {
    this.target = target;

    target.mViewStartTime = Utils.findRequiredViewAsType(view, R.id.syncstate_starttime, "field 'mViewStartTime'", TextView.class);
    target.mViewEndTime = Utils.findRequiredViewAsType(view, R.id.syncstate_endtime, "field 'mViewEndTime'", TextView.class);
    target.mViewDuration = Utils.findRequiredViewAsType(view, R.id.syncstate_duration, "field 'mViewDuration'", TextView.class);
    target.mViewLastResult = Utils.findRequiredViewAsType(view, R.id.syncstate_lastresult, "field 'mViewLastResult'", TextView.class);
    target.mViewNextRun = Utils.findRequiredViewAsType(view, R.id.syncstate_nextrun, "field 'mViewNextRun'", TextView.class);
    // The pane fields are declared as plain View, so they use the lookup without a type check.
    target.mViewAutosyncDisabledMessagePane = Utils.findRequiredView(view, R.id.autosync_disabled_messagepane, "field 'mViewAutosyncDisabledMessagePane'");
    target.mViewAppNewsPane = Utils.findRequiredView(view, R.id.app_news_pane, "field 'mViewAppNewsPane'");
    target.mViewAppNews = Utils.findRequiredViewAsType(view, R.id.appNews, "field 'mViewAppNews'", TextView.class);
    target.mViewMessagePane = Utils.findRequiredView(view, R.id.syncstate_messagepane, "field 'mViewMessagePane'");
    target.mViewMessageLine1 = Utils.findRequiredViewAsType(view, R.id.syncstate_messageline1, "field 'mViewMessageLine1'", TextView.class);
    target.mViewMessageLine2 = Utils.findRequiredViewAsType(view, R.id.syncstate_messageline2, "field 'mViewMessageLine2'", TextView.class);
    target.mViewProgressPane = Utils.findRequiredView(view, R.id.syncstate_progress_pane, "field 'mViewProgressPane'");
    target.mViewProgressMessage1 = Utils.findRequiredViewAsType(view, R.id.syncstate_progress_message1, "field 'mViewProgressMessage1'", TextView.class);
    target.mViewProgressMessage2 = Utils.findRequiredViewAsType(view, R.id.syncstate_progress_message2, "field 'mViewProgressMessage2'", TextView.class);
    target.mViewProgressMessage3 = Utils.findRequiredViewAsType(view, R.id.syncstate_progress_message3, "field 'mViewProgressMessage3'", TextView.class);
    target.mViewProgressBar = Utils.findRequiredViewAsType(view, R.id.progressbar, "field 'mViewProgressBar'", ProgressBar.class);
  }

  /**
   * Unbinding works only once: target is cleared first, so a second call finds it null and throws.
   * Nulling every field drops this view's references to its children.
   */
  @Override
  public void unbind() {
    SyncStatusView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStartTime = null;
    target.mViewEndTime = null;
    target.mViewDuration = null;
    target.mViewLastResult = null;
    target.mViewNextRun = null;
    target.mViewAutosyncDisabledMessagePane = null;
    target.mViewAppNewsPane = null;
    target.mViewAppNews = null;
    target.mViewMessagePane = null;
    target.mViewMessageLine1 = null;
    target.mViewMessageLine2 = null;
    target.mViewProgressPane = null;
    target.mViewProgressMessage1 = null;
    target.mViewProgressMessage2 = null;
    target.mViewProgressMessage3 = null;
    target.mViewProgressBar = null;
  }
}
