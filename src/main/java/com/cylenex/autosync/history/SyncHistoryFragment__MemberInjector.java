/*
 * Sets the fragment's systemInfo and settings fields from the instances that the given Toothpick
 * scope provides for those two classes.
 */
package com.cylenex.autosync.history;

import com.cylenex.autosync.sync.SyncSettings;

import toothpick.MemberInjector;
import toothpick.Scope;

import tt.SystemInfo;

public final class SyncHistoryFragment__MemberInjector implements MemberInjector<SyncHistoryFragment> {
  @Override public void inject(SyncHistoryFragment target, Scope scope) {
    target.systemInfo = scope.getInstance(SystemInfo.class);
    target.settings = scope.getInstance(SyncSettings.class);
  }
}
