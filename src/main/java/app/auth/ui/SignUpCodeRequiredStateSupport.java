/*
 * Marks sign-up steps that need a code; the nested SignUpCodeRequiredAction pairs the next
 * SignUpCodeRequiredState with the code length and with where and through which channel the code
 * was sent.
 */
package app.auth.ui;

import com.microsoft.identity.nativeauth.statemachine.states.SignUpCodeRequiredState;

public interface SignUpCodeRequiredStateSupport {

    public static final class SignUpCodeRequiredAction extends BaseSignUpState implements SignUpCodeRequiredStateSupport {
        private final SignUpCodeRequiredState nextState;
        private final int codeLength;
        private final String sentTo;
        private final String channel;

        public SignUpCodeRequiredAction(
                SignUpCodeRequiredState nextState,
                int codeLength,
                String sentTo,
                String channel
        ) {
            // Java requires super first, so nextState reaches the base class before the checks
            // below reject a null nextState, sentTo or channel.
            super(nextState);
            ParamChecks.checkNotNullParameter(nextState, "nextState");
            ParamChecks.checkNotNullParameter(sentTo, "sentTo");
            ParamChecks.checkNotNullParameter(channel, "channel");
            this.nextState = nextState;
            this.codeLength = codeLength;
            this.sentTo = sentTo;
            this.channel = channel;
        }
    }

}
