/*
 * Handles the connectivity-change broadcast. It first makes sure the app is initialized and, only
 * when debug logging is on, logs the broadcast extras and the active network's details. It then
 * hands off to PowerSourceMonitor.onPowerChanged with a null second argument, so network changes
 * go through the same path as power changes.
 */
package com.cylenex.autosync.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import c.t.t.AppLog;

import com.cylenex.autosync.app.AppInitializer;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast can arrive in a process started just for it, so initialization runs before
        // anything else.
        AppInitializer.ensureInitialized(context);

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // All extra reading and the system-service lookup are skipped unless debug logging is
            // on, so this block never affects the hand-off below.
            if (AppLog.isDebugEnabled()) {
                String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                AppLog.debug("Network changed: extraInfo={}; reason={}; noConnectivity={}, isFailover={}", extraInfo, reason, intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false), isFailover);
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when there is no default network, which is
                // logged as none.
                if (netInfo != null) {
                    String state = describeState(netInfo.getState());
                    AppLog.info("Active network: type={}({}), subType={}({}), isRoaming={}, state={}", netInfo.getTypeName(), netInfo.getType(), netInfo.getSubtypeName(), netInfo.getSubtype(), netInfo.isRoaming(), state);
                } else {
                    AppLog.debug("Active network: none");
                }
            }
            // Runs for every CONNECTIVITY_ACTION broadcast whatever the log level; other actions
            // do nothing.
            PowerSourceMonitor.onPowerChanged(context, null);
        }
    }

    /**
     * Turns a NetworkInfo.State into a word for the log; UNKNOWN and any unlisted value both give
     * Unknown.
     */
    private String describeState(NetworkInfo.State state) {
        String stateDesc;
        switch (state) {
            case CONNECTED:
                stateDesc = "Connected";
                break;

            case CONNECTING:
                stateDesc = "Connecting";
                break;

            case DISCONNECTED:
                stateDesc = "Disconnected";
                break;

            case SUSPENDED:
                stateDesc = "Suspended";
                break;

            case DISCONNECTING:
                stateDesc = "Disconnecting";
                break;

            case UNKNOWN:
            default:
                stateDesc = "Unknown";
                break;
        }
        return stateDesc;
    }
}
