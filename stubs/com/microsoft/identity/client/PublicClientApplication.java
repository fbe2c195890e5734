// Stand-in for Microsoft Authentication Library (MSAL) for Android, com.microsoft.identity.client,
// which is not served. Only the members the app calls.
//
// It signs in one local account without any network or browser: the interactive request takes
// the login hint (or the system property "msal.standin.username", default "user@example.com") as
// the user name, remembers the account in the app's shared preferences file "msal_standin" (so
// getAccounts() finds it again after a restart) and issues a random access token valid for one
// hour. accountForToken() tells which account a token was issued to; the Graph stand-in
// (com.cylenex.onedrive.stub.GraphStandIn) accepts exactly those tokens. The system property
// "msal.standin.interactive" = "cancel" or "error" makes the interactive request end that way.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private static final String PREFS = "msal_standin";
    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.HOURS.toMillis(1);

    /** Issued access tokens: token -> grant. Shared by every application object in the process. */
    private static final Map<String, Grant> TOKENS = new ConcurrentHashMap<>();

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PublicClientApplication(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the configuration resource like the real library (it must be JSON with
     * "account_mode": "MULTIPLE") and returns the application object.
     */
    public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(Context context, int configFileResourceId)
            throws InterruptedException, MsalException {
        String mode;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            JSONObject config = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            mode = config.optString("account_mode", "MULTIPLE");
        } catch (IOException | JSONException e) {
            throw new MsalException("invalid_configuration", "Can't read MSAL configuration: " + e);
        }
        if (!"MULTIPLE".equals(mode)) {
            throw new MsalException("invalid_configuration", "account_mode is " + mode + ", expected MULTIPLE");
        }
        return new PublicClientApplication(context);
    }

    /** The account an unexpired token was issued to, or null. Used by the Graph stand-in. */
    public static IAccount accountForToken(String token) {
        if (token == null) return null;
        Grant grant = TOKENS.get(token);
        if (grant == null || grant.expiresOn.getTime() <= System.currentTimeMillis()) return null;
        return grant.account;
    }

    @Override
    public synchronized List<IAccount> getAccounts() {
        List<IAccount> result = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            result.add(new Account(e.getKey(), String.valueOf(e.getValue())));
        }
        return result;
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback) {
        final String outcome = System.getProperty("msal.standin.interactive", "success");
        final String username = TextUtils.isEmpty(loginHint)
                ? System.getProperty("msal.standin.username", "user@example.com") : loginHint;
        mainHandler.post(() -> {
            if ("cancel".equals(outcome)) {
                callback.onCancel();
            } else if ("error".equals(outcome)) {
                callback.onError(new MsalException("access_denied", "Sign-in refused by the stand-in"));
            } else {
                IAccount account;
                synchronized (PublicClientApplication.this) {
                    String id = UUID.nameUUIDFromBytes(username.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
                    prefs.edit().putString(id, username).commit();
                    account = new Account(id, username);
                }
                callback.onSuccess(issue(account));
            }
        });
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters) throws MsalException {
        IAccount requested = parameters.getAccount();
        IAccount account = null;
        for (IAccount a : getAccounts()) {
            if (requested != null && a.getId().equals(requested.getId())) account = a;
        }
        if (account == null) {
            throw new MsalUiRequiredException("no_account_found", "No signed-in account matches, sign in again");
        }
        if (!parameters.getForceRefresh()) {
            long minimum = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
            for (Map.Entry<String, Grant> e : TOKENS.entrySet()) {
                Grant g = e.getValue();
                if (g.account.getId().equals(account.getId()) && g.expiresOn.getTime() > minimum) {
                    return new Result(account, e.getKey(), g.expiresOn);
                }
            }
        }
        return issue(account);
    }

    @Override
    public void acquireTokenSilentAsync(AcquireTokenSilentParameters parameters) {
        final AuthenticationCallback callback = parameters.getCallback();
        new Thread(() -> {
            try {
                IAuthenticationResult result = acquireTokenSilent(parameters);
                if (callback != null) mainHandler.post(() -> callback.onSuccess(result));
            } catch (MsalException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e));
            }
        }, "msal-standin-silent").start();
    }

    @Override
    public void removeAccount(IAccount account, RemoveAccountCallback callback) {
        synchronized (this) {
            prefs.edit().remove(account.getId()).commit();
        }
        TOKENS.values().removeIf(g -> g.account.getId().equals(account.getId()));
        mainHandler.post(callback::onRemoved);
    }

    private static IAuthenticationResult issue(IAccount account) {
        String token = "standin." + UUID.randomUUID();
        Date expiresOn = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        TOKENS.put(token, new Grant(account, expiresOn));
        Logger.getInstance().log("PublicClientApplication", Logger.LogLevel.INFO, "Token issued for " + account.getId());
        return new Result(account, token, expiresOn);
    }

    private static final class Grant {
        final IAccount account;
        final Date expiresOn;

        Grant(IAccount account, Date expiresOn) {
            this.account = account;
            this.expiresOn = expiresOn;
        }
    }

    private static final class Account implements IAccount {
        private final String id;
        private final String username;

        Account(String id, String username) {
            this.id = id;
            this.username = username;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getUsername() {
            return username;
        }
    }

    private static final class Result implements IAuthenticationResult {
        private final IAccount account;
        private final String accessToken;
        private final Date expiresOn;

        Result(IAccount account, String accessToken, Date expiresOn) {
            this.account = account;
            this.accessToken = accessToken;
            this.expiresOn = expiresOn;
        }

        @Override
        public IAccount getAccount() {
            return account;
        }

        @Override
        public String getAccessToken() {
            return accessToken;
        }

        @Override
        public Date getExpiresOn() {
            return expiresOn;
        }
    }
}
