package com.cylenex.autosync.app;

import android.content.SharedPreferences;

import com.cylenex.autosync.sync.SyncState;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class MainActivity__MemberInjector implements MemberInjector<MainActivity> {
  private MemberInjector<BaseActivity> superMemberInjector = new BaseActivity__MemberInjector();

  @Override
  public void inject(MainActivity target, Scope scope) {
    // BaseActivity's fields first, then this activity's own.
    superMemberInjector.inject(target, scope);
    target.prefs = scope.getInstance(SharedPreferences.class);
    target.syncState = scope.getInstance(SyncState.class);
  }
}
