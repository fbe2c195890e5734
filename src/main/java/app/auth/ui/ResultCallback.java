/*
 * Declares two operations, each also taking a Callback argument.
 */
package app.auth.ui;

public interface ResultCallback extends BaseCallback {
    void deliver(MutableInterval status, Object result, Callback callback);

    boolean accept(Object input, Callback callback);
}
