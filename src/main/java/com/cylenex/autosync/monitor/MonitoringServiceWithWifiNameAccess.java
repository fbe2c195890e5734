package com.cylenex.autosync.monitor;

import android.content.Intent;

import com.cylenex.autosync.app.NotificationHelper;

/**
 * Special version of {@link MonitoringService} that has permission to access WiFi name.
 */
public final class MonitoringServiceWithWifiNameAccess extends MonitoringService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base service handles the start first; its result code is returned unchanged after
        // the two extra calls.
        int resultCode = super.onStartCommand(intent, flags, startId);
        MonitoringService.getWifiNameAccessActive().set(true);
        NotificationHelper.INSTANCE.cancelNotification(213);

        return resultCode;
    }
}
