// Stand-in for Microsoft Authentication Library (MSAL) for Android, com.microsoft.identity.client,
// which is not served. Only the members the app calls. See PublicClientApplication for how it signs in.
package com.microsoft.identity.client;

import java.util.Date;

/** The result of a token request. */
public interface IAuthenticationResult {
    IAccount getAccount();

    String getAccessToken();

    Date getExpiresOn();
}
