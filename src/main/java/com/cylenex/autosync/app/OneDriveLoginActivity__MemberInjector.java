/*
 * Toothpick member injector for OneDriveLoginActivity: it runs the BaseActivity injector on the
 * target first, then sets systemInfo to the SystemInfo instance obtained from the scope.
 */
package com.cylenex.autosync.app;

import toothpick.MemberInjector;
import toothpick.Scope;

import tt.SystemInfo;

public final class OneDriveLoginActivity__MemberInjector implements MemberInjector<OneDriveLoginActivity> {
  private MemberInjector<BaseActivity> superMemberInjector = new BaseActivity__MemberInjector();

  @Override
  public void inject(OneDriveLoginActivity target, Scope scope) {
    superMemberInjector.inject(target, scope);
    target.systemInfo = scope.getInstance(SystemInfo.class);
  }

}
