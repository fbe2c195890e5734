/*
 * Builds the sync-status panel binding from an array of root views rather than a single root.
 * mapBindings walks those roots into a 25-slot array, placing each view that has an id according
 * to viewIdIndexes. The private constructor then casts each slot into the superclass parameter it
 * matches. With no bound expressions, executeBindings only resets dirtyFlags, and onFieldChange
 * returns false.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public class SyncStatusViewBindingImpl extends SyncStatusViewBinding {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdIndexes;

    /**
     * -1 keeps hasPendingBindings true until the first executeBindings; invalidateAll in the
     * constructor overwrites it with 1.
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
        // Ids fill slots 3 to 24; slots 0, 1 and 2 have no entry here and come back as
        // warningCard, errorCard and syncCard.
        viewIdIndexes.put(R.id.N, 3);
        viewIdIndexes.put(R.id.y2, 4);
        viewIdIndexes.put(R.id.x2, 5);
        viewIdIndexes.put(R.id.m0, 6);
        viewIdIndexes.put(R.id.l0, 7);
        viewIdIndexes.put(R.id.j0, 8);
        viewIdIndexes.put(R.id.i0, 9);
        viewIdIndexes.put(R.id.k1, 10);
        viewIdIndexes.put(R.id.j1, 11);
        viewIdIndexes.put(R.id.K1, 12);
        viewIdIndexes.put(R.id.J1, 13);
        viewIdIndexes.put(R.id.s, 14);
        viewIdIndexes.put(R.id.H2, 15);
        viewIdIndexes.put(R.id.F2, 16);
        viewIdIndexes.put(R.id.G2, 17);
        viewIdIndexes.put(R.id.L2, 18);
        viewIdIndexes.put(R.id.z, 19);
        viewIdIndexes.put(R.id.B, 20);
        viewIdIndexes.put(R.id.e0, 21);
        viewIdIndexes.put(R.id.C, 22);
        viewIdIndexes.put(R.id.A, 23);
        viewIdIndexes.put(R.id.l, 24);
    }

    /**
     * roots[0] alone is passed as the superclass root, while setRootTag receives the whole array.
     */
    public SyncStatusViewBindingImpl(DataBindingComponent bindingComponent, View[] roots) {
        this(bindingComponent, roots, ViewDataBinding.mapBindings(bindingComponent, roots, 25, includedLayouts, viewIdIndexes));
    }
    private SyncStatusViewBindingImpl(DataBindingComponent bindingComponent, View[] roots, Object[] bindings) {
        // Example of the slot-to-field order: id e0 is slot 21 and becomes label1, while id y2 is
        // slot 4 and becomes label11.
        super(bindingComponent, roots[0], 0
            , (android.widget.TextView) bindings[24]
            , (com.google.android.material.card.MaterialCardView) bindings[2]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[20]
            , (com.google.android.material.card.MaterialCardView) bindings[1]
            , (android.widget.TextView) bindings[22]
            , (androidx.constraintlayout.widget.Guideline) bindings[3]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (com.google.android.material.card.MaterialCardView) bindings[0]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.LinearLayout) bindings[18]
            );
        // Only the three cards, which have no id entry, get their tags cleared here.
        this.syncCard.setTag(null);
        this.errorCard.setTag(null);
        this.warningCard.setTag(null);
        setRootTag(roots);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, since localFieldCount is 0, so there is nothing to
        // react to.
        return false;
    }
}
