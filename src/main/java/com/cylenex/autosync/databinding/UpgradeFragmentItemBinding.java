/*
 * Declares the views of one upgrade list item: a guideline, an icon, a floating action button and
 * five text views, each stored once in a final public field. inflate builds the binding from
 * layout R.layout.j0, with the default binding component or one the caller supplies, and casts the
 * result to this class. The subclass that calls the constructor decides which mapped view goes to
 * each parameter.
 */
package com.cylenex.autosync.databinding;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public abstract class UpgradeFragmentItemBinding extends ViewDataBinding {

    /**
     * Each parameter is assigned to the field of the same name and type. Swapping two text-view
     * arguments would therefore still compile, yet put the wrong view behind a field.
     */
    protected UpgradeFragmentItemBinding(Object bindingComponent, View root, int localFieldCount
        , androidx.constraintlayout.widget.Guideline guideline
        , android.widget.ImageView iconImage
        , com.google.android.material.floatingactionbutton.FloatingActionButton actionFab
        , android.widget.TextView titleText
        , android.widget.TextView subtitleText
        , android.widget.TextView detailText
        , android.widget.TextView timeText
        , android.widget.TextView itemDiscountMessage
    ) {
        super(bindingComponent, root, localFieldCount);
        this.guideline = guideline;
        this.iconImage = iconImage;
        this.actionFab = actionFab;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
        this.timeText = timeText;
        this.itemDiscountMessage = itemDiscountMessage;
    }
    public final androidx.constraintlayout.widget.Guideline guideline;
    public final android.widget.ImageView iconImage;
    public final com.google.android.material.floatingactionbutton.FloatingActionButton actionFab;
    public final android.widget.TextView titleText;
    public final android.widget.TextView subtitleText;
    public final android.widget.TextView detailText;
    public final android.widget.TextView timeText;
    public final android.widget.TextView itemDiscountMessage;
    /**
     * Uses DataBindingUtil's default component for callers that have none.
     */
    public static UpgradeFragmentItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static UpgradeFragmentItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // A binding for j0 that is not an UpgradeFragmentItemBinding would make this cast throw
        // ClassCastException.
        return (UpgradeFragmentItemBinding)ViewDataBinding.inflateInternal(inflater, R.layout.j0, root, attachToRoot, bindingComponent);
    }
}
