/*
 * Abstract ScopeOwner whose subclasses must supply their own Lifecycle.
 */
package app.auth.ui;

import androidx.lifecycle.Lifecycle;

public abstract class BaseLifecycleOwner implements ScopeOwner {
    public abstract Lifecycle getLifecycle();
}
