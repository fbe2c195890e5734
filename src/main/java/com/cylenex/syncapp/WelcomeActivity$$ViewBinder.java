/*
 * Wires WelcomeActivity's three text views to its fields through ButterKnife. bind looks up each
 * required view by resource id in source and casts it to the field type, reporting the quoted
 * field description if either step fails. unbind sets the same fields back to null.
 */
package com.cylenex.syncapp;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;

import com.cylenex.onesyncv2.R;

public class WelcomeActivity$$ViewBinder<T extends com.cylenex.syncapp.WelcomeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.welcome_subtitle_select_local_folder, "field 'mSubtitleLocalFolder'");
    target.mSubtitleLocalFolder = finder.castView(view, R.id.welcome_subtitle_select_local_folder, "field 'mSubtitleLocalFolder'");
    view = finder.findRequiredView(source, R.id.welcome_title_select_remote_folder, "field 'mTitleRemoteFolder'");
    target.mTitleRemoteFolder = finder.castView(view, R.id.welcome_title_select_remote_folder, "field 'mTitleRemoteFolder'");
    view = finder.findRequiredView(source, R.id.welcome_subtitle_select_remote_folder, "field 'mSubtitleRemoteFolder'");
    target.mSubtitleRemoteFolder = finder.castView(view, R.id.welcome_subtitle_select_remote_folder, "field 'mSubtitleRemoteFolder'");
  }

  @Override public void unbind(T target) {
    // Nulls exactly the three fields assigned in bind.
    target.mSubtitleLocalFolder = null;
    target.mTitleRemoteFolder = null;
    target.mSubtitleRemoteFolder = null;
  }
}
