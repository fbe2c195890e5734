/*
 * Binds a list row holding an image and two text views to a LocalStorageViewModel. setViewModel,
 * or setVariable with id 8, stores the model, sets a dirty bit and requests a rebind.
 * executeBindings later copies the model's label, description and icon resource into the row's
 * views. The dirty bits live in mDirtyFlags, which the setters, invalidateAll and executeBindings
 * share under synchronized(this); executeBindings snapshots and clears them in one step, so a
 * setter that runs during a pass sets its bit again and causes another pass instead of being lost.
 */
package com.cylenex.autosync.databinding;

import android.view.View;

import com.cylenex.autosync.R;

public class DirChooserStorageItemBindingImpl extends DirChooserStorageItemBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Only one view without a binding expression gets an id mapping, and it lands in slot 4 of
        // the bindings array, which the constructor passes as the first view argument.
        sViewsWithIds.put(R.id.f0, 4);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public DirChooserStorageItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills an array of 5 slots: slots 0 to 3 are the views found by tag, slot 4
        // comes from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private DirChooserStorageItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[4]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        // Clearing the tags that mapBindings used to find the bound views frees them again, and
        // setRootTag then records this binding on the root view.
        this.iconImage.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing replaces the all-ones starting value with just bit
                // 0x2; since executeBindings tests mask 0x3, that one bit is enough to refresh all
                // three views.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Id 8 is the same id setViewModel passes to notifyPropertyChanged; any other id returns
        // false so the caller knows the variable is not part of this layout.
        if (8 == variableId) {
            setViewModel((com.cylenex.autosync.dirchooser.LocalStorageAdapter.LocalStorageViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(com.cylenex.autosync.dirchooser.LocalStorageAdapter.LocalStorageViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.CharSequence viewModelLabel = null;
        java.lang.CharSequence viewModelDescription = null;
        int viewModelIconRes = 0;
        com.cylenex.autosync.dirchooser.LocalStorageAdapter.LocalStorageViewModel viewModel = mViewModel;

        // Either the model bit 0x1 or the initial bit 0x2 triggers the read. With a null model,
        // label and description stay null and the icon resource stays 0, and those values are
        // still written to the views below.
        if ((dirtyFlags & 0x3L) != 0) {
                if (viewModel != null) {
                    // read viewModel.label
                    viewModelLabel = viewModel.getLabel();
                    // read viewModel.description
                    viewModelDescription = viewModel.getDescription();
                    // read viewModel.iconRes
                    viewModelIconRes = viewModel.getIconRes();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            com.cylenex.autosync.util.BindingAdapterUtils.setImageWithTint(this.iconImage, viewModelIconRes, 0);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, viewModelLabel);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, viewModelDescription);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
