/*
 * Keeps the Microsoft identity session for one OneDriveAccount. The MSAL client is created lazily
 * on first use and its known accounts are cached. login runs an interactive token request whose
 * LoginCallback stores the result. loginSilent picks the cached account matching the remote
 * account id and refreshes its token, and logout removes the account and clears the local state.
 * account, accessToken and accessTokenExpiresOn are shared state guarded by this object's lock,
 * and the static block routes MSAL's own log output through Logger2.
 */
package app.auth.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.Logger;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalDeclinedScopeException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.cylenex.onedrive.OneDriveAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class MsalAuth {
    public static final MsalAuthCompanion Companion = new MsalAuthCompanion(null);
    /**
     * Interactive login always asks for fullScopes; loginSilent chooses full or limited by
     * remoteAccount.useFullScopes(), and the limited set lacks Sites.ReadWrite.All.
     */
    private static final String[] fullScopes;
    private static final String[] limitedScopes;
    private String accessToken;
    private IAccount account;
    /**
     * Expiry time of accessToken; loginSilent uses it to decide whether to refresh early.
     */
    private Date accessTokenExpiresOn;
    private final OneDriveAccount remoteAccount;
    /**
     * Stays null while creation fails, so each later call tries again.
     */
    private IMultipleAccountPublicClientApplication msalApp = null;
    /**
     * Filled from the client when it is created, or set to an empty list if that fails;
     * loginSilent searches it by account id.
     */
    private List<IAccount> accounts = null;

    private static final class LoginCallback implements AuthenticationCallback {
        final MsalAuth auth;
        final AuthListener authListener;
        /**
         * The client is kept so that a declined-scope error can be retried silently.
         */
        final IMultipleAccountPublicClientApplication app;

        LoginCallback(IMultipleAccountPublicClientApplication app, MsalAuth auth, AuthListener authListener) {
            this.app = app;
            this.auth = auth;
            this.authListener = authListener;
        }

        @Override
        public void onCancel() {
            Logger2.debug("User cancelled login");
            this.authListener.onComplete(false);
        }

        @Override
        public void onError(MsalException e) {
            NullChecks.checkNotNullParameter(e, "e");
            if (e instanceof MsalDeclinedScopeException) {
                Logger2.debug("Declined scopes: {}", ((MsalDeclinedScopeException) e).getDeclinedScopes());
                // Retries for only the granted scopes, using the silent parameters that the
                // exception supplies.
                this.app.acquireTokenSilentAsync(((MsalDeclinedScopeException) e).getSilentParametersForGrantedScopes());
            } else {
                Logger2.error("Can't login", e);
                this.authListener.onFailure(e);
            }
        }

        @Override
        public void onSuccess(IAuthenticationResult authenticationResult) {
            NullChecks.checkNotNullParameter(authenticationResult, "authenticationResult");
            // Uses the same monitor as the synchronized methods, so those methods see the three
            // fields change together.
            synchronized (this.auth) {
                this.auth.account = authenticationResult.getAccount();
                this.auth.accessToken = authenticationResult.getAccessToken();
                this.auth.accessTokenExpiresOn = authenticationResult.getExpiresOn();
                Logger2.debug("MsalAuth.login: account: id={} username={}", this.auth.account.getId(), this.auth.account.getUsername());
                // Only the first ten characters of the token reach the log.
                Logger2.debug("MsalAuth.login: accessToken: {}", this.auth.accessToken == null ? null : this.auth.accessToken.substring(0, 10) + "...");
            }
            Logger2.debug("MsalAuth.login: accessToken expiresOn: {}", authenticationResult.getExpiresOn());
            // The listener is called after the lock is released.
            this.authListener.onComplete(true);
        }
    }

    public MsalAuth(OneDriveAccount remoteAccount) {
        NullChecks.checkNotNullParameter(remoteAccount, "remoteAccount");
        this.remoteAccount = remoteAccount;
    }

    static {
        // Companion is already assigned by its field initializer, which runs before this block;
        // logging is configured before the external logger is installed.
        MsalAuthCompanion.init(Companion);
        Logger.getInstance().setExternalLogger((tag, logLevel, message, containsPii) -> logMsalMessage(tag, logLevel, message, containsPii));
        fullScopes = new String[]{"User.Read", "Files.ReadWrite.All", "Sites.ReadWrite.All"};
        limitedScopes = new String[]{"User.Read", "Files.ReadWrite.All"};
    }

    public static final class MsalAuthCompanion {
        public MsalAuthCompanion(DefaultArgs defaultArgs) {
            this();
        }

        public static final void init(MsalAuthCompanion companion) {
            companion.configureLogging();
        }

        private MsalAuthCompanion() {
        }

        private final void configureLogging() {
            Logger.getInstance().setEnableLogcatLog(false);
            Logger.getInstance().setLogLevel(Logger.LogLevel.ERROR);
            Logger.getInstance().setEnablePII(false);
        }
    }

    /**
     * Maps MSAL levels to Logger2: ERROR to error, WARNING to warn, and any other level to info.
     */
    private static final void logMsalMessage(String tag, Logger.LogLevel logLevel, String message, boolean containsPii) {
        if (logLevel == Logger.LogLevel.ERROR) {
            Logger2.error("({}) {}", tag, message);
        } else if (logLevel == Logger.LogLevel.WARNING) {
            Logger2.warn("({}) {}", tag, message);
        } else {
            Logger2.info("({}) {}", tag, message);
        }
    }

    /**
     * Returns the cached client or creates one. On a creation error it logs, leaves msalApp null
     * and returns null; in every case accounts is non-null afterwards.
     */
    private synchronized IMultipleAccountPublicClientApplication getOrCreateMsalApp() {
        IMultipleAccountPublicClientApplication created;
        if (this.msalApp != null) {
            return this.msalApp;
        }
        try {
            this.msalApp = PublicClientApplication.createMultipleAccountPublicClientApplication(AppHolder.instance.getContext(), MsalConfig.configResId);
            // The logging settings are applied again after each client creation.
            MsalAuthCompanion.init(Companion);
            created = this.msalApp;
            NullChecks.checkNotNull(created);
            this.accounts = created.getAccounts();
        } catch (MsalException e) {
            Logger2.error("Fatal error: can't create MSAL app", e);
        } catch (InterruptedException e2) {
            Logger2.error("Fatal error: can't create MSAL app", e2);
        }
        if (this.accounts == null) {
            this.accounts = new ArrayList<>();
        }
        return this.msalApp;
    }

    public final String getAccessToken() {
        return this.accessToken;
    }

    public final String getAccountId() {
        IAccount current = this.account;
        String id = current == null ? null : current.getId();
        return id;
    }

    public final String getGraphBaseUrl() {
        return "https://graph.microsoft.com/v1.0";
    }

    /**
     * True once an account is held, whatever the expiry of its token.
     */
    public final boolean isLoggedIn() {
        return this.account != null;
    }

    /**
     * With no client, the listener fails immediately. Otherwise the token request carries
     * fullScopes and the login hint, and its outcome reaches authListener through LoginCallback.
     */
    public final synchronized void login(Activity activity, final AuthListener authListener, String loginHint) {
        NullChecks.checkNotNullParameter(activity, "activity");
        NullChecks.checkNotNullParameter(authListener, "authListener");
        IMultipleAccountPublicClientApplication app = getOrCreateMsalApp();
        if (app == null) {
            authListener.onFailure(new Exception("Can't create MSAL app"));
        } else {
            app.acquireToken(((AcquireTokenParameters.Builder)((AcquireTokenParameters.Builder)((AcquireTokenParameters.Builder)new AcquireTokenParameters.Builder().startAuthorizationFromActivity(activity))
                    .withScopes(kotlin.collections.e.c(fullScopes))).withLoginHint(loginHint))
                    .withCallback(new LoginCallback(app, this, authListener))
                    .build());
        }
    }

    public final synchronized void loginSilent(boolean forceRefreshToken) {
        IMultipleAccountPublicClientApplication app = getOrCreateMsalApp();
        if (app == null) {
            return;
        }
        // The loop does not stop at a match, so with repeated ids the last one wins; when none
        // matches, an account held from earlier stays in place.
        String id = this.remoteAccount.getAccountId();
        List<IAccount> knownAccounts = this.accounts;
        NullChecks.checkNotNull(knownAccounts);
        List<IAccount> list = knownAccounts;
        for (IAccount it : list) {
            if (TextUtils.equals(id, it.getId())) {
                this.account = it;
            }
        }
        // Without an account, nothing is requested and the token fields are left as they were.
        if (this.account == null) {
            Logger2.error("MsalAuth.loginSilent: can't find MSAL account id={} email={}", this.remoteAccount.getAccountId(), this.remoteAccount.getEmail());
            return;
        }
        Object[] logArgs = new Object[5];
        IAccount accountForId = this.account;
        NullChecks.checkNotNull(accountForId);
        logArgs[0] = accountForId.getId();
        IAccount accountForName = this.account;
        NullChecks.checkNotNull(accountForName);
        logArgs[1] = accountForName.getUsername();
        logArgs[2] = Boolean.valueOf(forceRefreshToken);
        logArgs[3] = this.accessToken == null ? null : this.accessToken.substring(0, 10) + "...";
        logArgs[4] = this.accessTokenExpiresOn;
        Logger2.info("MsalAuth.loginSilent: account: id={} username={} forceRefreshToken={} accessToken={} accessTokenExpiresOn={}", logArgs);
        // Refresh proactively when the token expires within 20 minutes
        if (!forceRefreshToken && this.accessTokenExpiresOn != null) {
            NullChecks.checkNotNull(this.accessTokenExpiresOn);
            // Example: a token expiring at now plus 15 minutes falls below the limit of now plus
            // 20 minutes and is refreshed; one expiring in 30 minutes is not forced.
            if (this.accessTokenExpiresOn.getTime() < System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(20L)) {
                forceRefreshToken = true;
                Logger2.info("MsalAuth.loginSilent: token expires soon, force refresh accessTokenExpiresOn={}", this.accessTokenExpiresOn);
            }
        }
        try {
            // This call is synchronous and runs while the lock is held, so the other synchronized
            // methods wait for it; it uses the common authority and the account found above.
            IAuthenticationResult authenticationResult = app.acquireTokenSilent(((AcquireTokenSilentParameters.Builder)((AcquireTokenSilentParameters.Builder)((AcquireTokenSilentParameters.Builder)new AcquireTokenSilentParameters.Builder().withScopes(kotlin.collections.e.c(this.remoteAccount.useFullScopes() ? fullScopes : limitedScopes))).forAccount(this.account))
                    .fromAuthority("https://login.microsoftonline.com/common").
                            forceRefresh(forceRefreshToken)).
                            build());
            // Success replaces all three session fields with the new result.
            this.account = authenticationResult.getAccount();
            this.accessToken = authenticationResult.getAccessToken();
            this.accessTokenExpiresOn = authenticationResult.getExpiresOn();
            String str = "MsalAuth.loginSilent: accessToken: {}";

            Object[] tokenArgs = new Object[1];
            tokenArgs[0] = this.accessToken == null ? null : this.accessToken.substring(0, 10) + "...";
            Logger2.info(str, tokenArgs);
            Logger2.info("MsalAuth.loginSilent: forceRefreshToken={} accessTokenExpiresOn: {}", Boolean.valueOf(forceRefreshToken), this.accessTokenExpiresOn);
        } catch (MsalUiRequiredException e) {
            Logger2.error("MsalAuth.loginSilent: failed, UI (re)login required", e);
            // A UI-required failure drops the session through logout, so isLoggedIn is false until
            // an interactive login.
            logout();
        } catch (Exception e2) {
            Logger2.error("MsalAuth.loginSilent: failed", e2);
            if (e2 instanceof MsalDeclinedScopeException) {
                Logger2.error("Declined scopes: {}", ((MsalDeclinedScopeException) e2).getDeclinedScopes());
            } else {
                // Walks the cause chain; each NoClassDefFoundError or ClassNotFoundException found
                // calls logout, and any repeat call finds account null and only clears the fields
                // again.
                for (Throwable current = e2; current != null; current = current.getCause()) {
                    if (current instanceof NoClassDefFoundError || current instanceof ClassNotFoundException) {
                        Logger2.error("MsalAuth.loginSilent: failed, unexpected exception, re-login required", e2);
                        logout();
                    }
                }
            }
        }
    }

    /**
     * Clears account and accessToken even when no client is available; removal from the MSAL cache
     * goes through LogoutCallback, which only logs its outcome.
     */
    public final synchronized void logout() {
        IAccount current = this.account;
        if (current != null) {
            NullChecks.checkNotNull(current);
            Logger2.debug("MsalAuth.logout: account id={} username={}", current.getId(), current.getUsername());
            // May create the client if it does not exist yet.
            IMultipleAccountPublicClientApplication app = getOrCreateMsalApp();
            if (app != null) {
                app.removeAccount(this.account, new LogoutCallback(current));
            }
        }
        this.account = null;
        this.accessToken = null;
    }
}
