/*
 * Declares a single source of the current time as a long.
 */
package app.auth.ui;

public interface Clock {
    long nowMillis();
}
