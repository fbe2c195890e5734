/*
 * Message-less RemoteException subtype; only subclasses or this package can construct it.
 */
package com.cylenex.autosync.sync.remote;

public class AuthRemoteException extends RemoteException {
    private static final long serialVersionUID = 1L;

    protected AuthRemoteException() {
        // The cast selects the String overload, since a bare null would be ambiguous.
        super((String)null);
    }
}
