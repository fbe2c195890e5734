package com.cylenex.autosync.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.logging.L;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Starts a sync for each alarm it receives, unless a normal sync would begin too soon after the
 * last one ended.
 */
public class AlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    SyncMode syncType;
    // Any other action, including none, means a normal sync.
    if ("com.cylenex.sync.INSTANT_UPLOAD".equals(intent.getAction())) {
      syncType = SyncMode.INSTANT_UPLOAD_SYNC;
    }
    else {
      syncType = SyncMode.NORMAL_SYNC;
    }

    if (syncType == SyncMode.NORMAL_SYNC) {
      // Workaround for stamina bug in Sony Android, where autoSync sometimes starts incorrectly.
      // Check when previous sync was performed (above 10s ago, or it's a false start)
      L.debug("AlarmReceiver: check stamina bug");
      SyncState syncState = SyncState.getInstance();
      L.debug("AlarmReceiver: syncState.endTime = {}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(syncState.endTime)));
      // endTime is in milliseconds. A normal sync within 10 s of the last one ending is dropped,
      // for example one that ended 4 s ago. Instant uploads skip this check.
      if (System.currentTimeMillis() - syncState.endTime < 10000) {
        L.error("AlarmReceiver: Autosync scheduled to run too soon after last sync. Sony stamina bug?");
        return;
      }
    }

    SyncService.startSync(syncType);
  }

}
