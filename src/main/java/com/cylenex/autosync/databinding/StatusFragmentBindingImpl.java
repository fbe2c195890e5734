/*
 * Binds the status screen's layout, a scroll container that holds four custom views, and exposes
 * those views through the inherited fields. The public constructor asks
 * ViewDataBinding.mapBindings to fill a five-slot array, using viewIdIndexes to place each view by
 * its id. The private constructor then casts each slot into the matching superclass parameter. No
 * expressions are bound, so executeBindings only clears dirtyFlags, and onFieldChange reports no
 * change.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public class StatusFragmentBindingImpl extends StatusFragmentBinding {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdIndexes;

    /**
     * Starts at -1 so hasPendingBindings reports true before the first executeBindings; the
     * constructor's invalidateAll then overwrites it with 1.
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
        // Slots 1 to 4 come from these ids; slot 0 is the root scroll view, which has no entry
        // here.
        viewIdIndexes.put(R.id.M2, 1);
        viewIdIndexes.put(R.id.h, 2);
        viewIdIndexes.put(R.id.Y1, 3);
        viewIdIndexes.put(R.id.c, 4);
    }

    public StatusFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includedLayouts, viewIdIndexes));
    }
    private StatusFragmentBindingImpl(DataBindingComponent bindingComponent, android.view.View root, java.lang.Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.cylenex.autosync.status.AccountInfoView) bindings[4]
            , (com.cylenex.autosync.ads.AdCardView) bindings[2]
            , (com.cylenex.autosync.status.RecentChangesView) bindings[3]
            , (androidx.core.widget.NestedScrollView) bindings[0]
            , (com.cylenex.autosync.status.SyncStatusView) bindings[1]
            );
        this.nestedScrollView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
