/*
 * Wifi-name flavor of the monitor service: after the base start handling, it marks
 * wifiNameAccessActive true and cancels notification 213.
 */
package com.cylenex.autosync.sync;

import android.content.Intent;

import com.cylenex.autosync.app.SyncNotifications;

public class AutosyncMonitorServiceWithWifiNameAccess extends AutosyncMonitorService {

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    int result = super.onStartCommand(intent, flags, startId);
    wifiNameAccessActive.set(true);
    SyncNotifications.cancel(213);
    return result;
  }
}
