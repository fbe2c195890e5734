// Stand-in for Microsoft Authentication Library (MSAL) for Android, com.microsoft.identity.client,
// which is not served. Only the members the app calls. See PublicClientApplication for how it signs in.
package com.microsoft.identity.client;

/** Receives the library's log lines. */
public interface ILoggerCallback {
    void log(String tag, Logger.LogLevel logLevel, String message, boolean containsPII);
}
