// Stand-in for Microsoft Authentication Library (MSAL) for Android, com.microsoft.identity.client,
// which is not served. Only the members the app calls. See PublicClientApplication for how it signs in.
package com.microsoft.identity.client.exception;

/** Base of the library's errors. */
public class MsalException extends Exception {
    private final String errorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
