package com.cylenex.sync.remote;

/**
 * Subclasses RemoteException, so handlers catching RemoteException also catch this one.
 */
public class NonFatalRemoteException extends RemoteException {
  private static final long serialVersionUID = 2L;

  public NonFatalRemoteException(String message) {
    super(message);
  }
}
