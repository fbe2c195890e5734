/*
 * Turns an alarm broadcast into a sync start. The intent action picks either an instant-upload
 * sync or a normal sync. A normal sync is dropped when the stored sync state shows the last sync
 * ended less than ten seconds ago.
 */
package com.cylenex.sync.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylenex.sync.SyncState;
import com.cylenex.sync.SyncType;

import common.tools.logging.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SyncType syncType;
        // Any other action, including a null one, gives a normal sync, since equals is called on
        // the literal.
        if ("com.cylenex.dropsync.INSTANT_UPLOAD".equals(intent.getAction())) {
            syncType = SyncType.INSTANT_UPLOAD_SYNC;
        } else {
            syncType = SyncType.NORMAL_SYNC;
        }

        if (syncType == SyncType.NORMAL_SYNC) {
            // Skip an autosync alarm that fires within a few seconds after the last sync ended
            LogUtil.debug("AlarmReceiver: check stamina bug");
            SyncState syncState = SyncState.get(context);
            LogUtil.debug("AlarmReceiver: syncState.endTime = {}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(syncState.endTime)));
            // endTime is in epoch milliseconds: if the last sync ended at 1,000,000 and now is
            // 1,007,000, the 7,000 ms gap is under 10,000 and the alarm is ignored.
            if (System.currentTimeMillis() - syncState.endTime < 10*1000L) {
                LogUtil.error("AlarmReceiver: Autosync scheduled to run too soon after last sync. Sony stamina bug?");
                return;
            }
        }

        ProUpgrade.startSync(context, syncType);
    }
}
