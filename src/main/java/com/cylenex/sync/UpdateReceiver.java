package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import common.util.log.AppLog;

public class UpdateReceiver extends BroadcastReceiver
{
    /**
     * Same launch as at boot, and the intent is ignored, so every delivered broadcast relaunches
     * monitoring.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppLog.info("App was updated, we need to relaunch monitoring services and scheduler");
        MonitoringLauncher.launch();
    }
}
