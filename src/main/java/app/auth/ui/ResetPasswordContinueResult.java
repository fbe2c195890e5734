/*
 * Holds the fields parsed from a reset-password /continue response and converts them into a
 * ResetPasswordResult. The JsonField annotations tie each field to its response key; toResult
 * branches first on the HTTP status code and, for 400, on whether error has a value, is known and
 * comes with a suberror. Null strings become empty strings before they reach a result.
 */
package app.auth.ui;

import com.microsoft.identity.common.java.logging.LogSession;

/**
 * Represents the response returned from the reset password /continue call.
 */
public final class ResetPasswordContinueResult extends ResetPasswordBaseResult {
    public static final Companion COMPANION = new Companion(null);
    /**
     * Labels the logged toResult call.
     */
    private static final String TAG = ResetPasswordContinueResult.class.getSimpleName();

    /**
     * Continuation token used to continue the Reset Password flow.
     */
    @JsonField("continuation_token")
    private final String continuationToken;

    @Exposed
    @JsonField("challenge_type")
    private final String challengeType;

    @Exposed
    @JsonField("expires_in")
    private final Integer expiresIn;

    @JsonField("error")
    private final String error;

    @JsonField("error_description")
    private final String errorDescription;

    @JsonField("error_uri")
    private final String errorUri;

    @JsonField("suberror")
    private final String subError;

    /// The HTTP status code from the operation.
    @Exposed
    private int statusCode;


    /**
     * Only statusCode and correlationId go to the superclass; the other values are stored without
     * checks and may be null, which toResult tolerates.
     */
    public ResetPasswordContinueResult(
        final int statusCode,
        final String correlationId,
        final String continuationToken,
        final String challengeType,
        final Integer expiresIn,
        final String error,
        final String errorDescription,
        final String errorUri,
        final String subError
    ) {
        super(statusCode, correlationId);
        // A separate copy of statusCode is kept here and used by getStatusCode, so a later
        // setStatusCode changes which branch toResult takes.
        this.statusCode = statusCode;
        this.continuationToken = continuationToken;
        this.challengeType = challengeType;
        this.expiresIn = expiresIn;
        this.error = error;
        this.errorDescription = errorDescription;
        this.errorUri = errorUri;
        this.subError = subError;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Transforms the current ResetPasswordContinueResult object into a ResetPasswordResult
     * based on the HTTP status code and error details.
     * <p>
     * Cases handled:
     * 200 -> ResetPasswordResult.SuccessResult, ResetPasswordResult.ContinueSuccessResult
     *        or ResetPasswordResult.GenericErrorResult when no continuation token was returned
     * 400 -> ResetPasswordResult.FullErrorResult, ResetPasswordResult.KnownErrorResult
     *        or ResetPasswordResult.GenericErrorResult
     * All Else -> ResetPasswordResult.GenericErrorResult
     *
     * @return A ResetPasswordResult object based on the HTTP response code and error details.
     */
    public final ResetPasswordResult toResult() {
        LogSession.Companion.logMethodCall(TAG, null, TAG + ".toResult");

        ResetPasswordResult result;
        ResetPasswordResult successfulResult;

        switch (this.getStatusCode()) {
            case 200:
                // A 200 without a challenge type ends the flow with SuccessResult; with one, the
                // flow continues and needs a continuation token.
                if (ResponseChecks.isNullOrEmpty(challengeType)) {
                    successfulResult = new ResetPasswordResult.SuccessResult(getCorrelationId());
                } else {
                    // A null token is returned at once as an invalid_state GenericErrorResult
                    // instead of being assigned to result.
                    if (continuationToken == null) {
                        return new ResetPasswordResult.GenericErrorResult(
                                getCorrelationId(),
                                "invalid_state",
                                "ResetPassword /continue successful, but did not return a continuation token"
                        );
                    }

                    // expiresIn is passed through unchanged and may be null.
                    successfulResult = new ResetPasswordResult.ContinueSuccessResult(
                            getCorrelationId(),
                            continuationToken,
                            expiresIn
                    );
                }
                result = successfulResult;
                break;
            case 400:
                // Unknown errors keep their detail: error x with suberror y yields
                // FullErrorResult(x, description or empty, y); without a suberror the result is a
                // GenericErrorResult.
                if (ResponseChecks.hasValue(error) && !ResponseChecks.isKnownError(error)) {
                    if (ResponseChecks.hasSubError(subError)) {
                        result = new ResetPasswordResult.FullErrorResult(
                                getCorrelationId(),
                                (error != null) ? error : "",
                                (errorDescription != null) ? errorDescription : "",
                                (subError != null) ? subError : ""
                        );
                    } else {
                        result = new ResetPasswordResult.GenericErrorResult(
                                getCorrelationId(),
                                (error != null) ? error : "",
                                (errorDescription != null) ? errorDescription : ""
                        );
                    }
                } else if (ResponseChecks.isKnownError(error)) {
                    // if we have a known error, return KnownErrorResult
                    result = new ResetPasswordResult.KnownErrorResult(
                            getCorrelationId(),
                            (error != null) ? error : "",
                            (errorDescription != null) ? errorDescription : ""
                    );
                } else { // if we have an unknown error, return GenericErrorResult
                    // Reached only when hasValue rejects error and isKnownError does too; a null
                    // error or description becomes an empty string.
                    result = new ResetPasswordResult.GenericErrorResult(
                            getCorrelationId(),
                            (error != null) ? error : "",
                            (errorDescription != null) ? errorDescription : ""
                    );
                }
                break;
            // Covers every status other than 200 and 400, including other 2xx codes such as 201.
            default: // Anything else, return GenericErrorResult
                result = new ResetPasswordResult.GenericErrorResult(
                        getCorrelationId(),
                        (error != null) ? error : "",
                        (errorDescription != null) ? errorDescription : ""
                );
                break;
        }
        // Every branch assigns result; only the missing-token case returns earlier.
        return result;
    }

    /**
     * Stateless holder; the public constructor only delegates to the private one, so the marker
     * argument is never read.
     */
    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
