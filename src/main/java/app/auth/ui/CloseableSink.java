/*
 * Declares no members of its own; it is a BaseSink subtype only.
 */
package app.auth.ui;

public interface CloseableSink extends BaseSink {
}
