// Stand-in for Microsoft Authentication Library (MSAL) for Android, com.microsoft.identity.client,
// which is not served. Only the members the app calls. See PublicClientApplication for how it signs in.
package com.microsoft.identity.client;

import java.util.ArrayList;
import java.util.List;

/** What a silent token request asks for. */
public class AcquireTokenSilentParameters {
    private final String authority;
    private final List<String> scopes;
    private final IAccount account;
    private final boolean forceRefresh;
    // Set by the stand-in on the parameters it hands out with MsalDeclinedScopeException, so that
    // acquireTokenSilentAsync answers the callback of the original request.
    AuthenticationCallback callback;

    AcquireTokenSilentParameters(String authority, List<String> scopes, IAccount account, boolean forceRefresh) {
        this.authority = authority;
        this.scopes = scopes;
        this.account = account;
        this.forceRefresh = forceRefresh;
    }

    public String getAuthority() {
        return authority;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public IAccount getAccount() {
        return account;
    }

    public AuthenticationCallback getCallback() {
        return callback;
    }

    public boolean getForceRefresh() {
        return forceRefresh;
    }

    public static class Builder {
        private String authority;
        private List<String> scopes = new ArrayList<>();
        private IAccount account;
        private boolean forceRefresh;

        public Builder fromAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public Builder withScopes(List<String> scopes) {
            this.scopes = new ArrayList<>(scopes);
            return this;
        }

        public Builder forAccount(IAccount account) {
            this.account = account;
            return this;
        }

        public Builder forceRefresh(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            return this;
        }

        public AcquireTokenSilentParameters build() {
            return new AcquireTokenSilentParameters(authority, scopes, account, forceRefresh);
        }
    }
}
