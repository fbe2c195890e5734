package com.cylenex.autosync.app;

import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.util.AppContext;
import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

/**
 * Fills the fields of the sync service (and of SyncService, which has none of its own) when
 * AppInjector.injectObject runs in onCreate.
 */
public final class AbstractSyncService__MemberInjector implements MemberInjector<AbstractSyncService> {
  @Override
  public void inject(AbstractSyncService target, Scope scope) {
    target.prefs = AppContext.getDefaultPreferences();
    target.settings = scope.getInstance(SyncSettings.class);
    target.syncState = scope.getInstance(SyncState.class);
    target.systemInfo = scope.getInstance(SystemInfo.class);
  }
}
