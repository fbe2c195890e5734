// Stand-in for Microsoft Authentication Library (MSAL) for Android, com.microsoft.identity.client,
// which is not served. Only the members the app calls. See PublicClientApplication for how it signs in.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

import java.util.List;

/** An application object that may hold several signed-in accounts. */
public interface IMultipleAccountPublicClientApplication {
    List<IAccount> getAccounts() throws InterruptedException, MsalException;

    void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback);

    IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters) throws InterruptedException, MsalException;

    void acquireTokenSilentAsync(AcquireTokenSilentParameters parameters);

    void removeAccount(IAccount account, RemoveAccountCallback callback);

    interface RemoveAccountCallback {
        void onRemoved();

        void onError(MsalException exception);
    }
}
