/*
 * Checked exception base for this package, built from a message, a cause, or both via Exception's
 * matching constructor.
 */
package com.cylenex.autosync.sync.remote;

public class RemoteException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Exception sets the message to cause.toString(), or null when cause is null.
     */
    public RemoteException(Throwable cause) {
        super(cause);
    }

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
