/*
 * Credential exception that always carries the fixed type string TYPE_OPERATION_ERROR; its
 * Companion holder has no state, and both of the holder's constructors do nothing.
 */
package app.auth.ui;

public final class CredentialOperationException extends CredentialException {
    public static final CompanionHolder Companion = new CompanionHolder(null);
    public static final String TYPE_OPERATION_ERROR = "androidx.credentials.TYPE_OPERATION_ERROR";

    public static final class CompanionHolder {
        public CompanionHolder(DefaultArgs defaultArgs) {
            this();
        }

        private CompanionHolder() {
        }
    }

    public CredentialOperationException() {
        super(TYPE_OPERATION_ERROR);
    }
}
