/*
 * Immutable error value carrying an error code, a description, a correlation id and a list of
 * error codes, with equals, hashCode and toString built from all four fields.
 */
package app.auth.ui;

import java.util.List;

public final class UserNotFoundError implements CodeChallenge {
    private final String error;

    private final String errorDescription;

    private final String correlationId;

    private final List errorCodes;


    /**
     * Each of the four arguments is rejected if null, which lets hashCode call hashCode on every
     * field directly; the list is stored as given, so later changes by the caller affect equality
     * and hashing.
     */
    public UserNotFoundError(String error, String errorDescription, String correlationId, List errorCodes) {
        ParamChecks.checkNotNullParameter(error, "error");
        ParamChecks.checkNotNullParameter(errorDescription, "errorDescription");
        ParamChecks.checkNotNullParameter(correlationId, "correlationId");
        ParamChecks.checkNotNullParameter(errorCodes, "errorCodes");
        this.error = error;
        this.errorDescription = errorDescription;
        this.correlationId = correlationId;
        this.errorCodes = errorCodes;
    }

    public final String getError() {
        return this.error;
    }

    public final List getErrorCodes() {
        return this.errorCodes;
    }

    public final String getErrorDescription() {
        return this.errorDescription;
    }

    @Override
    public boolean equals(Object other) {
        // Fields are compared in declaration order and the first mismatch returns false;
        // instanceof also rejects null.
        if (this == other) {
            return true;
        } else if (!(other instanceof UserNotFoundError)) {
            return false;
        } else {
            UserNotFoundError that = (UserNotFoundError)other;
            if (!ParamChecks.areEqual(this.error, that.error)) {
                return false;
            } else if (!ParamChecks.areEqual(this.errorDescription, that.errorDescription)) {
                return false;
            } else if (!ParamChecks.areEqual(this.getCorrelationId(), that.getCorrelationId())) {
                return false;
            } else {
                return ParamChecks.areEqual(this.errorCodes, that.errorCodes);
            }
        }
    }

    @Override
    public String getCorrelationId() {
        return this.correlationId;
    }

    @Override
    public int hashCode() {
        // The 31-multiplier combination runs over the same four fields that equals compares, so
        // equal objects hash alike; overflow wraps.
        int result = this.error.hashCode();
        result = result * 31 + this.errorDescription.hashCode();
        result = result * 31 + this.getCorrelationId().hashCode();
        result = result * 31 + this.errorCodes.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The label is UserNotFound, not the class name.
        return "UserNotFound(error=" + this.error + ", errorDescription=" + this.errorDescription + ", correlationId=" + this.getCorrelationId() + ", errorCodes=" + this.errorCodes + ")";
    }
}
