package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import common.util.log.AppLog;

public class BootServiceStarter extends BroadcastReceiver
{
    /**
     * Ignores the intent's action and extras, so any broadcast delivered here triggers a full
     * monitoring launch.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppLog.info("Device booted, launch monitoring services and scheduler");
        MonitoringLauncher.launch();
    }
}
