/*
 * Sets the visibility flags of three footer sections from a pair count and a boolean.
 * emptyStateLayout gets true when the count is 0, countLabel when it is above 1, and actionLayout
 * only when the count is exactly 1 and showFooter is false. The setters store a value, set dirty
 * bit 0x1 for the count or 0x2 for the flag, and request a rebind. executeBindings snapshots and
 * clears the bits under synchronized(this), then updates only the views whose inputs changed.
 */
package com.cylenex.autosync.databinding;

import android.view.View;

import com.cylenex.autosync.R;

public class FolderPairsFooterBindingImpl extends FolderPairsFooterBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Four views without expressions fill slots 4 to 7; slots 1 to 3 hold the tagged views and
        // slot 0 the root.
        sViewsWithIds.put(R.id.w1, 4);
        sViewsWithIds.put(R.id.j, 5);
        sViewsWithIds.put(R.id.i, 6);
        sViewsWithIds.put(R.id.d3, 7);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FolderPairsFooterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FolderPairsFooterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.Button) bindings[7]
            );
        this.emptyStateLayout.setTag(null);
        this.countLabel.setTag(null);
        this.actionLayout.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 alone is covered by both masks used later, 0x5 and 0x7, so the first
                // pass sets all three visibility flags.
                mDirtyFlags = 0x4L;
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
        // Ids 4 and 7 match the notifyPropertyChanged calls in the two setters; both casts unbox,
        // so the value must be a non-null Integer or Boolean.
        if (4 == variableId) {
            setPairCount((int) variable);
        }
        else if (7 == variableId) {
            setShowFooter((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPairCount(int PairCount) {
        this.pairCount = PairCount;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setShowFooter(boolean ShowFooter) {
        this.showFooter = ShowFooter;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(7);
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
        int pairCount = this.pairCount;
        boolean showFooter = this.showFooter;
        boolean pairCountGreaterThanOne = false;
        boolean pairCountZero = false;
        boolean pairCountOne = false;
        boolean showActionLayout = false;

        if ((dirtyFlags & 0x7L) != 0) {
            // The count-only results are computed when bit 0x1 or 0x4 is set; on a showFooter-only
            // change they stay false, but the 0x5-guarded writes below are skipped then.
            if ((dirtyFlags & 0x5L) != 0) {
                    // read pairCount > 1
                    pairCountGreaterThanOne = (pairCount > 1);
                    // read pairCount == 0
                    pairCountZero = (pairCount == 0);
            }
            // read pairCount == 1
            pairCountOne = (pairCount == 1);
            // Bits 0x10 and 0x8 go only into the local copy, to record which branch of the
            // conditional below applies; they never reach mDirtyFlags.
            if(pairCountOne) {
                    dirtyFlags |= 0x10L;
            }
            else {
                    dirtyFlags |= 0x8L;
            }
        }
        // For example, count 1 with showFooter false sets 0x10 and yields true, count 1 with
        // showFooter true yields false, and count 3 sets 0x8 and yields false.
        if ((dirtyFlags & 0x7L) != 0) {
                // read pairCount == 1 ? !showFooter : false
                showActionLayout = ((pairCountOne) ? (((dirtyFlags & 0x10L) != 0) ? (!showFooter) : (false)) : (false));
        }
        // Count 1 gives false to both emptyStateLayout and countLabel, so only actionLayout can
        // have a true flag.
        if ((dirtyFlags & 0x5L) != 0) {
            com.cylenex.autosync.util.BindingAdapterUtils.setVisible(this.emptyStateLayout, pairCountZero);
            com.cylenex.autosync.util.BindingAdapterUtils.setVisible(this.countLabel, pairCountGreaterThanOne);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            com.cylenex.autosync.util.BindingAdapterUtils.setVisible(this.actionLayout, showActionLayout);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): pairCount
        flag 1 (0x2L): showFooter
        flag 2 (0x4L): null
        flag 3 (0x8L): pairCount == 1 is false
        flag 4 (0x10L): pairCount == 1 is true
    flag mapping end*/
}
