/*
 * Error carrying a domain, reason, detail, a required correlation id, extras and a cause; every
 * value goes to BaseError and is also kept in this class's own fields.
 */
package app.auth.ui;

import java.util.List;

/**
 * Error identified by a correlation id.
 *
 * @see Loggable
 * @see SignUpCodeRequiredStateSupport
 * @see Reportable
 */
public final class CorrelationError extends BaseError implements Loggable, SignUpCodeRequiredStateSupport,
        Reportable {

    private final String domain;
    private final String reason;
    private final String detail;
    private final String correlationId;
    private final List extras;
    private Exception cause;

    // Arguments whose bit is set in pFlags are replaced by null.
    public CorrelationError(String domain, String reason, String detail, String correlationId,
                            List extras, Exception cause, int pFlags, DefaultArgs marker) {
        // Example: pFlags 33 (1 + 32) nulls domain and cause while keeping reason and extras;
        // detail and correlationId are passed through whatever the flags are.
        this((pFlags & 1) != 0 ? null : domain,
                (pFlags & 2) != 0 ? null : reason,
                detail,
                correlationId,
                (pFlags & 16) != 0 ? null : extras,
                (pFlags & 32) != 0 ? null : cause);
    }

    public CorrelationError(String domain, String reason, String detail,
                            String correlationId, List extras, Exception cause) {
        super(domain, reason, detail, correlationId, cause, extras);

        // Java runs the super call first, so BaseError has already received the value by the time
        // a null correlationId is rejected here.
        RuntimeChecks.checkParameterNotNull(correlationId, "correlationId");

        this.domain = domain;
        this.reason = reason;
        this.detail = detail;
        this.correlationId = correlationId;
        this.extras = extras;
        this.cause = cause;
    }
}
