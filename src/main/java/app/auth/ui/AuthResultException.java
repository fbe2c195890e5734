/*
 * Carries an authentication error's code, description, sub-error, correlation ID, detail list and
 * cause. It hands all of them to BaseError and also keeps its own copies. A second constructor
 * lets callers set chosen arguments to null with a bit mask.
 */
package app.auth.ui;

import java.util.List;

public class AuthResultException extends BaseError implements ErrorDetails {

    private final String error;

    private final String errorDescription;

    private final String subError;

    private final String correlationId;

    private final List details;

    private Exception cause;

    public AuthResultException(String error, String errorDescription, String subError, String correlationId, List details, Exception cause) {
        super(error, errorDescription, subError, correlationId, cause, details);
        NullChecks.checkNotNullParameter(correlationId, "correlationId");
        this.error = error;
        this.errorDescription = errorDescription;
        this.subError = subError;
        this.correlationId = correlationId;
        this.details = details;
        this.cause = cause;
    }

    // Bits of mask pick which arguments fall back to null.
    public AuthResultException(String error, String errorDescription, String subError, String correlationId, List details, Exception cause, int mask, DefaultArgs marker) {
        // Bit 1 sets error to null, bit 2 errorDescription, 0x10 details and 0x20 cause, while
        // subError and correlationId pass through unchanged. Example: mask 0x21 gives a null error
        // and a null cause.
        this((mask & 1) != 0 ? null : error, (mask & 2) != 0 ? null : errorDescription, subError, correlationId, (mask & 0x10) != 0 ? null : details, (mask & 0x20) != 0 ? null : cause);
    }
}
