/*
 * Binds the upgrade header through a two-slot array: slot 0 holds the root constraint layout, and
 * slot 1 holds the title text, found via id z1. Nothing is bound to data, so executeBindings only
 * resets dirtyFlags, and onFieldChange returns false.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public class UpgradeFragmentHeaderBindingImpl extends UpgradeFragmentHeaderBinding {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdIndexes;

    /**
     * Starts at -1 so a binding is pending before the first executeBindings; invalidateAll
     * replaces it with 1 and requests a rebind.
     */
    private long dirtyFlags = -1;
    /**
     * Kept privately because the superclass exposes only titleText.
     */
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    @Override

    protected void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1;
        }
        requestRebind();
    }

    static {
        includedLayouts = null;
        viewIdIndexes = new SparseIntArray();
        viewIdIndexes.put(R.id.z1, 1);
    }
    public UpgradeFragmentHeaderBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, includedLayouts, viewIdIndexes));
    }
    private UpgradeFragmentHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root has no id entry in viewIdIndexes and is taken from slot 0; its tag is cleared
        // before setRootTag runs.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
