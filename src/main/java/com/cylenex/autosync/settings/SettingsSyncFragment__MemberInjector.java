package com.cylenex.autosync.settings;

import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SettingsSyncFragment__MemberInjector implements MemberInjector<SettingsSyncFragment> {
  private final MemberInjector<SettingsBaseFragment> superMemberInjector = new SettingsBaseFragment__MemberInjector();

  @Override
  public void inject(SettingsSyncFragment target, Scope scope) {
    superMemberInjector.inject(target, scope);
    target.settings = scope.getInstance(SyncSettings.class);
    target.systemInfo = scope.getInstance(SystemInfo.class);
  }
}
