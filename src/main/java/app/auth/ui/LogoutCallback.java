/*
 * Receives the outcome of removing an MSAL account and only logs it, using the id and username of
 * the account captured at construction.
 */
package app.auth.ui;

import com.cylenex.logging.L;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import kotlin.jvm.internal.Intrinsics;

public final class LogoutCallback implements IMultipleAccountPublicClientApplication.RemoveAccountCallback {

    final IAccount account;

    /**
     * Package-private constructor; the account is kept only for the log messages.
     */
    LogoutCallback(IAccount account) {
        this.account = account;
    }

    @Override
    public void onError(MsalException e) {
        // Throws at once if MSAL passes a null exception.
        Intrinsics.checkNotNullParameter(e, "e");
        L.debug("MsalAuth.logout: error removing account id={} username={}", this.account.getId(), this.account.getUsername(), e);
    }

    @Override
    public void onRemoved() {
        L.debug("MsalAuth.logout: account removed id={} username={}", this.account.getId(), this.account.getUsername());
    }
}
