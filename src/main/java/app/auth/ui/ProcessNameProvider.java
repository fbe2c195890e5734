/*
 * Returns the current process name through Application.getProcessName, available from API level
 * 28, and throws if the platform returns null.
 */
package app.auth.ui;

import android.app.Application;

import kotlin.jvm.internal.Intrinsics;

final class ProcessNameProvider {
    public static final ProcessNameProvider instance = new ProcessNameProvider();

    private ProcessNameProvider() {
    }

    public final String getCurrentProcessName() {
        String process = Application.getProcessName();
        Intrinsics.checkNotNullExpressionValue(process, "getProcessName()");
        return process;
    }
}
