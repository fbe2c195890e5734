/*
 * Connects the seven text-view fields of an AccountInfoView to views looked up by id under a
 * source view, and clears them again. The constructor fills the fields. unbind nulls both the
 * fields and its own target reference, and may be called only once per binding.
 */
package com.cylenex.autosync.app;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.thirdparty.lib.ViewUtils;

import com.cylenex.onesyncv2.R;

public class AccountInfoView_ViewBinding implements Unbinder {
  private AccountInfoView target;

  public AccountInfoView_ViewBinding(AccountInfoView target, View source) {
    this.target = target;

    // findViewAsType looks up the id under source and returns it as a TextView; the quoted label
    // names the field being filled.
    target.mViewAccountInfoCaption = ViewUtils.findViewAsType(source, R.id.accountInfoCaption, "field 'mViewAccountInfoCaption'", TextView.class);
    target.mViewAccountName = ViewUtils.findViewAsType(source, R.id.accountName, "field 'mViewAccountName'", TextView.class);
    target.mViewAccountEmail = ViewUtils.findViewAsType(source, R.id.accountEmail, "field 'mViewAccountEmail'", TextView.class);
    target.mViewAccountQuota = ViewUtils.findViewAsType(source, R.id.accountQuota, "field 'mViewAccountQuota'", TextView.class);
    target.mViewAccountFreeLabel = ViewUtils.findViewAsType(source, R.id.accountFreeLabel, "field 'mViewAccountFreeLabel'", TextView.class);
    target.mViewAccountFree = ViewUtils.findViewAsType(source, R.id.accountFree, "field 'mViewAccountFree'", TextView.class);
    target.mViewAccountUsed = ViewUtils.findViewAsType(source, R.id.accountUsed, "field 'mViewAccountUsed'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field is nulled before the fields are cleared, so a
    // second unbind finds null and throws.
    AccountInfoView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewAccountInfoCaption = null;
    target.mViewAccountName = null;
    target.mViewAccountEmail = null;
    target.mViewAccountQuota = null;
    target.mViewAccountFreeLabel = null;
    target.mViewAccountFree = null;
    target.mViewAccountUsed = null;
  }
}
