/*
 * Wires the seven views of the upgrade screen into UpgradeActivity's fields through ButterKnife.
 * bind looks up each view by resource id in the given source and casts it to the field's type, and
 * unbind clears the same fields. bind needs the layout to be in place so the ids resolve, which is
 * why the activity calls ButterKnife.bind right after setContentView.
 */
package com.cylenex.syncapp;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;

import com.cylenex.onesyncv2.R;

public class UpgradeActivity$$ViewBinder<T extends com.cylenex.syncapp.UpgradeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // Every view here is required. The quoted field description is what ButterKnife reports if the
    // id is absent or the view has the wrong type, so onCreate can use these fields without null
    // checks.
    view = finder.findRequiredView(source, R.id.message_upgrade_intro, "field 'mMessageUpgradeIntro'");
    target.mMessageUpgradeIntro = finder.castView(view, R.id.message_upgrade_intro, "field 'mMessageUpgradeIntro'");
    view = finder.findRequiredView(source, R.id.message_upgrade_noads, "field 'mMessageUpgradeNoads'");
    target.mMessageUpgradeNoads = finder.castView(view, R.id.message_upgrade_noads, "field 'mMessageUpgradeNoads'");
    view = finder.findRequiredView(source, R.id.message_upgrade_pro, "field 'mMessageUpgradePro'");
    target.mMessageUpgradePro = finder.castView(view, R.id.message_upgrade_pro, "field 'mMessageUpgradePro'");
    view = finder.findRequiredView(source, R.id.message_upgrade_ultimate, "field 'mMessageUpgradeUltimate'");
    target.mMessageUpgradeUltimate = finder.castView(view, R.id.message_upgrade_ultimate, "field 'mMessageUpgradeUltimate'");
    view = finder.findRequiredView(source, R.id.choice_noads, "field 'mNoadsChoice'");
    target.mNoadsChoice = finder.castView(view, R.id.choice_noads, "field 'mNoadsChoice'");
    view = finder.findRequiredView(source, R.id.choice_pro, "field 'mProChoice'");
    target.mProChoice = finder.castView(view, R.id.choice_pro, "field 'mProChoice'");
    view = finder.findRequiredView(source, R.id.choice_ultimate, "field 'mUltimateChoice'");
    target.mUltimateChoice = finder.castView(view, R.id.choice_ultimate, "field 'mUltimateChoice'");
  }

  @Override public void unbind(T target) {
    // Clears each field set in bind, so the activity no longer holds references to its views after
    // unbinding.
    target.mMessageUpgradeIntro = null;
    target.mMessageUpgradeNoads = null;
    target.mMessageUpgradePro = null;
    target.mMessageUpgradeUltimate = null;
    target.mNoadsChoice = null;
    target.mProChoice = null;
    target.mUltimateChoice = null;
  }
}
