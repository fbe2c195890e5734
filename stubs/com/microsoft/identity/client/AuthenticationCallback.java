// Stand-in for Microsoft Authentication Library (MSAL) for Android, com.microsoft.identity.client,
// which is not served. Only the members the app calls. See PublicClientApplication for how it signs in.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

/** Receives the outcome of an interactive or asynchronous silent token request. */
public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
