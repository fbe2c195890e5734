/*
 * Toothpick member injector for ContactSupportActivity: it fills the inherited BaseActivity fields
 * first and then sets systemInfo to the SystemInfo instance the scope returns, so base-class
 * injection is complete before the subclass field is assigned.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.BaseActivity__MemberInjector;

import toothpick.MemberInjector;
import toothpick.Scope;

import com.cylenex.autosync.util.SystemInfo;

public final class ContactSupportActivity__MemberInjector implements MemberInjector<ContactSupportActivity> {
  private MemberInjector<BaseActivity> superMemberInjector = new BaseActivity__MemberInjector();

  @Override
  public void inject(ContactSupportActivity target, Scope scope) {
    superMemberInjector.inject(target, scope);
    target.systemInfo = scope.getInstance(SystemInfo.class);
  }

}
