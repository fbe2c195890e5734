/*
 * Wraps another IoTimeout and passes each overridden timeout and deadline call on to it. The
 * delegate can be swapped at run time with setDelegate. Forwarded calls return whatever the
 * delegate returns, not this wrapper.
 */
package app.auth.ui;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

public class DelegatingTimeout extends IoTimeout {
    /**
     * Not final, so setDelegate can point the wrapper at a different timeout after it is built.
     */
    private IoTimeout delegate;

    public DelegatingTimeout(IoTimeout delegate) {
        NullChecks.checkParameter(delegate, "delegate");
        this.delegate = delegate;
    }

    @Override
    public IoTimeout clearTimeout() {
        return this.delegate.clearTimeout();
    }

    @Override
    public IoTimeout clearDeadline() {
        return this.delegate.clearDeadline();
    }

    @Override
    public long getTimeoutNanos() {
        return this.delegate.getTimeoutNanos();
    }

    @Override
    public IoTimeout setTimeout(long timeoutNanos) {
        return this.delegate.setTimeout(timeoutNanos);
    }

    @Override
    public boolean hasDeadline() {
        return this.delegate.hasDeadline();
    }

    @Override
    public void throwIfReached() throws InterruptedIOException {
        this.delegate.throwIfReached();
    }

    @Override
    public IoTimeout setDeadline(long duration, TimeUnit unit) {
        // Rejects a null unit before the delegate is reached.
        NullChecks.checkParameter(unit, "unit");
        return this.delegate.setDeadline(duration, unit);
    }

    public final IoTimeout getDelegate() {
        return this.delegate;
    }

    /**
     * Null is rejected here as in the constructor, and the wrapper itself is returned so calls can
     * be chained.
     */
    public final DelegatingTimeout setDelegate(IoTimeout delegate) {
        NullChecks.checkParameter(delegate, "delegate");
        this.delegate = delegate;
        return this;
    }
}
