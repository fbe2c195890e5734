package com.cylenex.autosync.app;

import android.content.SharedPreferences;

import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SyncApp__MemberInjector implements MemberInjector<SyncApp> {
  @Override
  public void inject(SyncApp target, Scope scope) {
    target.systemInfo = scope.getInstance(SystemInfo.class);
    target.settings = scope.getInstance(SyncSettings.class);
    target.prefs = scope.getInstance(SharedPreferences.class);
  }
}
