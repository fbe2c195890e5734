// Stand-in for Microsoft Authentication Library (MSAL) for Android, com.microsoft.identity.client,
// which is not served. Only the members the app calls. See PublicClientApplication for how it signs in.
package com.microsoft.identity.client;

/** The library's log settings. The stand-in logs through the external logger, if one is set. */
public final class Logger {
    public enum LogLevel { ERROR, WARNING, INFO, VERBOSE }

    private static final Logger INSTANCE = new Logger();

    private ILoggerCallback externalLogger;
    private LogLevel logLevel = LogLevel.WARNING;
    private boolean enablePII;
    private boolean enableLogcatLog = true;

    public static Logger getInstance() {
        return INSTANCE;
    }

    /** Like the real library, the external logger can be set only once. */
    public synchronized void setExternalLogger(ILoggerCallback callback) {
        if (externalLogger != null) {
            throw new IllegalStateException("External logger is already set, cannot be set again.");
        }
        externalLogger = callback;
    }

    public synchronized void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public synchronized void setEnablePII(boolean enable) {
        enablePII = enable;
    }

    public synchronized void setEnableLogcatLog(boolean enable) {
        enableLogcatLog = enable;
    }

    synchronized void log(String tag, LogLevel level, String message) {
        if (externalLogger != null && level.ordinal() <= logLevel.ordinal()) {
            externalLogger.log(tag, level, message, false);
        }
    }
}
