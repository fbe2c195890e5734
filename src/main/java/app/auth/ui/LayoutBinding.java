/*
 * Abstract data-binding class for a layout with header and footer rows, title, subtitle and
 * caption text views, and action and submit buttons. The constructor stores the view references.
 * Subclasses implement the setters for the bindable index and checked values. The static inflate
 * overloads inflate the bindingLayout resource through ViewDataBinding and cast the result to this
 * type.
 */
package app.auth.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class LayoutBinding extends ViewDataBinding {
    public final Button actionButton;
    public final LinearLayout footerLayout;
    public final LinearLayout headerLayout;
    /**
     * Protected and not set by the constructor, so it keeps Java's default of 0 until a subclass's
     * setIndex stores a value.
     */
    protected int index;
    /**
     * Starts false until a subclass's setChecked stores a value.
     */
    protected boolean checked;
    public final TextView captionView;
    public final Button submitButton;
    public final TextView subtitleView;
    public final TextView titleView;

    protected LayoutBinding(Object o, View view, int index, Button actionButton, TextView titleView, LinearLayout headerLayout, TextView subtitleView, LinearLayout footerLayout, TextView captionView, Button submitButton) {
        super(o, view, index);
        this.actionButton = actionButton;
        this.titleView = titleView;
        this.headerLayout = headerLayout;
        this.subtitleView = subtitleView;
        this.footerLayout = footerLayout;
        this.captionView = captionView;
        this.submitButton = submitButton;
    }

    public abstract void setIndex(int index);

    public abstract void setChecked(boolean checked);

    public static LayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToParent) {
        // The default component is fetched but its result is not used, and the other overload is
        // called with a null component.
        DataBindingUtil.getDefaultComponent();
        return inflate(inflater, root, attachToParent, null);
    }

    public static LayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToParent, Object component) {
        // The cast works only when the binding that inflateInternal creates for bindingLayout is a
        // subclass of this type.
        return (LayoutBinding) ViewDataBinding.inflateInternal(inflater, LayoutIds.bindingLayout, root, attachToParent, component);
    }
}
