/*
 * Declares the views of one sync-event row, a constraint layout and four text views, as final
 * public fields set once by the constructor. Callers get an instance through inflate, which
 * inflates layout R.layout.a0 and returns the binding typed as this class.
 */
package com.cylenex.autosync.databinding;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public abstract class SyncEventItemBinding extends ViewDataBinding {

    protected SyncEventItemBinding(Object bindingComponent, View root, int localFieldCount
        , androidx.constraintlayout.widget.ConstraintLayout rootLayout
        , android.widget.TextView titleText
        , android.widget.TextView messageText
        , android.widget.TextView timeText
        , android.widget.TextView detailText
    ) {
        super(bindingComponent, root, localFieldCount);
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.messageText = messageText;
        this.timeText = timeText;
        this.detailText = detailText;
    }
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    public final android.widget.TextView titleText;
    public final android.widget.TextView messageText;
    public final android.widget.TextView timeText;
    public final android.widget.TextView detailText;
    /**
     * Uses DataBindingUtil's default component, so callers that have none can leave that argument
     * out.
     */
    public static SyncEventItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static SyncEventItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast assumes layout a0 is bound by a subclass of SyncEventItemBinding; any other
        // binding class would make it throw ClassCastException.
        return (SyncEventItemBinding)ViewDataBinding.inflateInternal(inflater, R.layout.a0, root, attachToRoot, bindingComponent);
    }
}
