package com.cylenex.autosync.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import tt.gn;

/**
 * FirebaseIdService logging the app instance ID token when it is refreshed.
 */
public class FirebaseIdService extends FirebaseInstanceIdService {
    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token
        String newToken = FirebaseInstanceId.getInstance().getToken();
        // The token is wrapped in a one-element array, matching the single {} placeholder in the
        // message text.
        gn.a("Firebase refreshed token: {}", new Object[]{newToken});
    }
}
