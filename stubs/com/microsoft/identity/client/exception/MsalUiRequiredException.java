// Stand-in for Microsoft Authentication Library (MSAL) for Android, com.microsoft.identity.client,
// which is not served. Only the members the app calls. See PublicClientApplication for how it signs in.
package com.microsoft.identity.client.exception;

/** A token can't be had silently: the user must sign in again. */
public class MsalUiRequiredException extends MsalException {
    public MsalUiRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
