/*
 * Fills a ConnectAccountActivity's injected fields from a Toothpick scope by first running the
 * BaseActivity injector on the same target, then setting systemInfo.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.BaseActivity__MemberInjector;
import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class ConnectAccountActivity__MemberInjector implements MemberInjector<ConnectAccountActivity> {
  private MemberInjector<BaseActivity> superMemberInjector = new BaseActivity__MemberInjector();

  @Override public void inject(ConnectAccountActivity target, Scope scope) {
    // Inherited BaseActivity fields are injected before this class's own field.
    this.superMemberInjector.inject(target, scope);
    target.systemInfo = scope.getInstance(SystemInfo.class);
  }
}
