/*
 * Checked RemoteException subtype whose constructors forward a message, a cause, or both unchanged
 * to the matching RemoteException constructor.
 */
package com.cylenex.autosync.sync.remote;

public class NonFatalRemoteException extends RemoteException {
  private static final long serialVersionUID = 2L;

  public NonFatalRemoteException(String message) {
    super(message);
  }

  public NonFatalRemoteException(String message, Throwable cause) {
    super(message, cause);
  }

  public NonFatalRemoteException(Throwable cause) {
    super(cause);
  }
}
