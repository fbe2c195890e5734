package com.cylenex.autosync.status;

import android.app.Activity;
import android.content.SharedPreferences;

import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class StatusFragment__MemberInjector implements MemberInjector<StatusFragment> {
  @Override
  public void inject(StatusFragment target, Scope scope) {
    target.hostActivity = scope.getInstance(Activity.class);
    target.prefs = scope.getInstance(SharedPreferences.class);
    target.systemInfo = scope.getInstance(SystemInfo.class);
  }
}
