// Stand-in for Microsoft Authentication Library (MSAL) for Android, com.microsoft.identity.client,
// which is not served. Only the members the app calls. See PublicClientApplication for how it signs in.
package com.microsoft.identity.client.exception;

import com.microsoft.identity.client.AcquireTokenSilentParameters;

import java.util.List;

/** The user granted only some of the scopes asked for. */
public class MsalDeclinedScopeException extends MsalException {
    private final List<String> declinedScopes;
    private final AcquireTokenSilentParameters silentParametersForGrantedScopes;

    public MsalDeclinedScopeException(List<String> declinedScopes, AcquireTokenSilentParameters silentParametersForGrantedScopes) {
        super("declined_scope_error", "Some or all requested scopes have been declined by the Server");
        this.declinedScopes = declinedScopes;
        this.silentParametersForGrantedScopes = silentParametersForGrantedScopes;
    }

    public List<String> getDeclinedScopes() {
        return declinedScopes;
    }

    public AcquireTokenSilentParameters getSilentParametersForGrantedScopes() {
        return silentParametersForGrantedScopes;
    }
}
