/*
 * Fills the sync-event row binding by mapping the inflated views into a five-slot array and
 * handing the slots to the superclass fields. Nothing is bound to data, so executeBindings only
 * resets dirtyFlags, and onFieldChange returns false.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public class SyncEventItemBindingImpl extends SyncEventItemBinding {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdIndexes;

    /**
     * -1 marks everything pending until the first executeBindings; the constructor's invalidateAll
     * sets it to 1 and requests a rebind.
     */
    private long dirtyFlags = -1;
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
        // Slot numbers feed the constructor's casts: S2 (slot 1) becomes detailText, R2 (2)
        // becomes timeText, P2 (3) becomes titleText and Q2 (4) becomes messageText.
        viewIdIndexes.put(R.id.S2, 1);
        viewIdIndexes.put(R.id.R2, 2);
        viewIdIndexes.put(R.id.P2, 3);
        viewIdIndexes.put(R.id.Q2, 4);
    }
    public SyncEventItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includedLayouts, viewIdIndexes));
    }
    private SyncEventItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // Slot 0 is the root layout, found without an id entry; its tag is cleared once the
        // reference is held in rootLayout.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
