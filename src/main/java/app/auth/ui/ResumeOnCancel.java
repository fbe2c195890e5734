/*
 * invoke casts its argument to Throwable and hands it to u. Calling the object directly or through
 * u therefore has the same effect on the stored continuation.
 */
package app.auth.ui;

import kotlin.Result;

final class ResumeOnCancel extends fr {

    private final oc continuation;

    @Override
    public Object invoke(Object obj) {
        // A non-Throwable argument fails this cast before the continuation is resumed.
        u((Throwable) obj);
        return AT.a;
    }

    public ResumeOnCancel(oc continuation) {
        this.continuation = continuation;
    }

    // Resumes the waiting continuation with the unit value, whatever the cause.
    @Override
    public void u(Throwable cause) {
        oc continuation = this.continuation;
        Result.Companion companion = Result.Companion;
        continuation.resumeWith(Result.constructor_impl(AT.a));
    }
}
