/*
 * Logs details of a network change and then prompts a sync re-evaluation. When debug logging is
 * enabled, onReceive logs the intent's ConnectivityManager extras and the active network's type,
 * subtype, roaming flag and state, using describeState for a readable state label. Whether or not
 * debug logging is on, it then calls PowerSourceMonitor.updateSyncState.
 */
package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import common.util.logging.LogUtil;

public class NetworkStateMonitor extends BroadcastReceiver {
    /**
     * Maps each listed NetworkInfo.State to a display label, and any other constant to "Unknown".
     */
    private String describeState(NetworkInfo.State state) {
        switch (state) {
            case CONNECTING:
                return "Connecting";
            case CONNECTED:
                return "Connected";
            case DISCONNECTING:
                return "Disconnecting";
            case DISCONNECTED:
                return "Disconnected";
            case SUSPENDED:
                return "Suspended";
            default:
                return "Unknown";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With debug logging off, nothing is read from the intent or the system service, and the
        // receiver only triggers the sync update.
        if (LogUtil.isDebugEnabled()) {
            String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            // Absent boolean extras are logged as false.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            LogUtil.debug("Network changed: extraInfo={}; reason={}; noConnectivity={}, isFailover={}",
                    extraInfo,
                    reason,
                    noConnectivity,
                    isFailover);

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null result means there is no active network, which the else branch logs as
            // "none".
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                String state = describeState(activeNetwork.getState());
                LogUtil.info("Active network: type={}({}), subType={}({}), isRoaming={}, state={}",
                        activeNetwork.getTypeName(),
                        activeNetwork.getType(),
                        activeNetwork.getSubtypeName(),
                        activeNetwork.getSubtype(),
                        activeNetwork.isRoaming(),
                        state);
            } else {
                LogUtil.debug("Active network: none");
            }
        }

        // Re-evaluate sync conditions after a connectivity change
        PowerSourceMonitor.updateSyncState(context, null);
    }
}
