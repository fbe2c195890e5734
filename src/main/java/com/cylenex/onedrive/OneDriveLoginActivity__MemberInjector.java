/*
 * Fills OneDriveLoginActivity's injected fields from a toothpick scope: the BaseActivity injector
 * runs first for inherited fields, then systemInfo is taken from the scope's SystemInfo instance.
 */
package com.cylenex.onedrive;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.BaseActivity__MemberInjector;
import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class OneDriveLoginActivity__MemberInjector implements MemberInjector<OneDriveLoginActivity> {
  private MemberInjector<BaseActivity> superMemberInjector = new BaseActivity__MemberInjector();

  @Override
  public void inject(OneDriveLoginActivity target, Scope scope) {
    superMemberInjector.inject(target, scope);
    target.systemInfo = scope.getInstance(SystemInfo.class);
  }
}
