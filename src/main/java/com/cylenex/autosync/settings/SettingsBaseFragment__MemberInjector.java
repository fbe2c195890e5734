package com.cylenex.autosync.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SettingsBaseFragment__MemberInjector implements MemberInjector<SettingsBaseFragment> {
  @Override
  public void inject(SettingsBaseFragment target, Scope scope) {
    target.activity = scope.getInstance(Activity.class);
    target.ctx = scope.getInstance(Context.class);
    target.prefs = scope.getInstance(SharedPreferences.class);
  }
}
