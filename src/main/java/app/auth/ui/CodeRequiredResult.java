/*
 * Immutable value for a step that needs a code. It holds a continuation token, a correlation ID, a
 * challenge target label, a challenge channel and the expected code length. The constructor passes
 * the four strings through NullChecks. equals, hashCode and toString all cover the same five
 * fields in declaration order, so two instances built from equal arguments compare and hash alike.
 */
package app.auth.ui;

public final class CodeRequiredResult implements CodeChallenge, ChallengeInfo {

    private final String continuationToken;

    private final String correlationId;

    private final String challengeTargetLabel;

    private final String challengeChannel;
    private final int codeLength;

    /**
     * codeLength is not range-checked, so zero or negative values are stored as given.
     */
    public CodeRequiredResult(String continuationToken, String correlationId, String challengeTargetLabel, String challengeChannel, int codeLength) {
        NullChecks.checkNotNullParameter(continuationToken, "continuationToken");
        NullChecks.checkNotNullParameter(correlationId, "correlationId");
        NullChecks.checkNotNullParameter(challengeTargetLabel, "challengeTargetLabel");
        NullChecks.checkNotNullParameter(challengeChannel, "challengeChannel");
        this.continuationToken = continuationToken;
        this.correlationId = correlationId;
        this.challengeTargetLabel = challengeTargetLabel;
        this.challengeChannel = challengeChannel;
        this.codeLength = codeLength;
    }

    public final String getChallengeChannel() {
        return this.challengeChannel;
    }

    public final String getChallengeTargetLabel() {
        return this.challengeTargetLabel;
    }

    public final int getCodeLength() {
        return this.codeLength;
    }

    public final String getContinuationToken() {
        return this.continuationToken;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CodeRequiredResult)) {
            return false;
        }
        CodeRequiredResult that = (CodeRequiredResult) other;
        // Fields are compared in declaration order, and the first mismatch returns false.
        if (!NullChecks.areEqual(this.continuationToken, that.continuationToken)) {
            return false;
        }
        if (!NullChecks.areEqual(getCorrelationId(), that.getCorrelationId())) {
            return false;
        }
        if (!NullChecks.areEqual(this.challengeTargetLabel, that.challengeTargetLabel)) {
            return false;
        }
        if (!NullChecks.areEqual(this.challengeChannel, that.challengeChannel)) {
            return false;
        }
        if (this.codeLength != that.codeLength) {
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
        // Standard 31-multiplier fold in field order that wraps on int overflow. Calling hashCode
        // directly on each string relies on the constructor checks keeping them non-null. Example:
        // with string hashes 1, 2, 3, 4 and codeLength 6, (((1*31+2)*31+3)*31+4)*31+6 gives
        // 986116.
        return (((((((this.continuationToken.hashCode() * 31) + getCorrelationId().hashCode()) * 31) + this.challengeTargetLabel.hashCode()) * 31) + this.challengeChannel.hashCode()) * 31) + this.codeLength;
    }

    @Override
    public String toString() {
        String token = this.continuationToken;
        String correlation = getCorrelationId();
        String targetLabel = this.challengeTargetLabel;
        String channel = this.challengeChannel;
        int length = this.codeLength;
        // Lists all five fields in declaration order, the continuation token included.
        return "CodeRequired(continuationToken=" + token + ", correlationId=" + correlation + ", challengeTargetLabel=" + targetLabel + ", challengeChannel=" + channel + ", codeLength=" + length + ")";
    }
}
