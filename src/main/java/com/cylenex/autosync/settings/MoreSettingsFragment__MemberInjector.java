package com.cylenex.autosync.settings;

import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class MoreSettingsFragment__MemberInjector implements MemberInjector<MoreSettingsFragment> {
  private final MemberInjector<SettingsBaseFragment> superMemberInjector = new SettingsBaseFragment__MemberInjector();

  @Override
  public void inject(MoreSettingsFragment target, Scope scope) {
    superMemberInjector.inject(target, scope);
    target.systemInfo = scope.getInstance(SystemInfo.class);
  }
}
