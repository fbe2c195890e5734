/*
 * Immutable error result for an incorrect code, holding an error, a description, a correlation ID
 * and a sub-error. The constructor passes each through NullChecks. equals, hashCode and toString
 * cover the same four fields in the same order, so instances built from equal strings are
 * interchangeable as map keys.
 */
package app.auth.ui;

public final class IncorrectCodeResult implements ErrorResult {

    private final String error;

    private final String errorDescription;

    private final String correlationId;

    private final String subError;

    /**
     * All four arguments are checked before any field is assigned, so a failing check leaves no
     * partly built object in use.
     */
    public IncorrectCodeResult(String error, String errorDescription, String correlationId, String subError) {
        NullChecks.checkNotNullParameter(error, "error");
        NullChecks.checkNotNullParameter(errorDescription, "errorDescription");
        NullChecks.checkNotNullParameter(correlationId, "correlationId");
        NullChecks.checkNotNullParameter(subError, "subError");
        this.error = error;
        this.errorDescription = errorDescription;
        this.correlationId = correlationId;
        this.subError = subError;
    }

    public final String getError() {
        return this.error;
    }

    public final String getErrorDescription() {
        return this.errorDescription;
    }

    public final String getSubError() {
        return this.subError;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IncorrectCodeResult)) {
            return false;
        }
        IncorrectCodeResult that = (IncorrectCodeResult) other;
        // Fields are compared in declaration order, and the first mismatch returns false.
        if (!NullChecks.areEqual(this.error, that.error)) {
            return false;
        }
        if (!NullChecks.areEqual(this.errorDescription, that.errorDescription)) {
            return false;
        }
        if (!NullChecks.areEqual(getCorrelationId(), that.getCorrelationId())) {
            return false;
        }
        if (!NullChecks.areEqual(this.subError, that.subError)) {
            return false;
        }
        return true;
    }

    @Override
    public String getCorrelationId() {
        return this.correlationId;
    }

    @Override
    public int hashCode() {
        // 31-multiplier fold that wraps on overflow. Example: string hashes 1, 2, 3, 4 give
        // ((1*31+2)*31+3)*31+4, which is 31810. Calling hashCode directly relies on the
        // constructor checks keeping every field non-null.
        return (((((this.error.hashCode() * 31) + this.errorDescription.hashCode()) * 31) + getCorrelationId().hashCode()) * 31) + this.subError.hashCode();
    }

    @Override
    public String toString() {
        String errorValue = this.error;
        String description = this.errorDescription;
        String correlation = getCorrelationId();
        return "IncorrectCode(error=" + errorValue + ", errorDescription=" + description + ", correlationId=" + correlation + ", subError=" + this.subError + ")";
    }
}
