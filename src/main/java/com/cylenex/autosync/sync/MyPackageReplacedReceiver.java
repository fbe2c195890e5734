/*
 * Reacts to any broadcast delivered to it by logging the action and asking SyncScheduler to
 * recheck monitoring and update the schedule asynchronously.
 */
package com.cylenex.autosync.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylenex.logging.L;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    L.info("MyPackageReplacedReceiver.onReceive: action={}", intent.getAction());
    SyncScheduler.INSTANCE.checkMonitoringAndUpdateScheduleAsync();
  }
}
