/*
 * Observer base whose subclasses must supply an onError handler for throwables.
 */
package app.auth.ui;

public abstract class ErrorObserver implements Observer {
    public abstract void onError(Throwable exception);
}
