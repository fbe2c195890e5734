/*
 * Attaches the holder's fields to an inflated LinearLayout root by mapping ten slots: slot 0 is
 * the root and slots 1 to 9 come from the ids in sViewsWithIds. The private constructor passes
 * those slots to the parent in parameter order, not slot order, then calls x(). With no bound
 * expressions, k() only clears the dirty mask.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public class RecentChangesViewBindingImpl extends RecentChangesViewBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.N, 1);
        sViewsWithIds.put(R.id.i1, 2);
        sViewsWithIds.put(R.id.g3, 3);
        sViewsWithIds.put(R.id.f1, 4);
        sViewsWithIds.put(R.id.h0, 5);
        sViewsWithIds.put(R.id.g1, 6);
        sViewsWithIds.put(R.id.n1, 7);
        sViewsWithIds.put(R.id.h1, 8);
        // Slot numbers are independent of the field names. For example, textView1 receives
        // bindings[5], the view under R.id.h0, while textView5 receives bindings[2], the view
        // under R.id.i1. Changing this table without the constructor's casts would swap views
        // between fields.
        sViewsWithIds.put(R.id.Z1, 9);
    }
    // views
    private final LinearLayout mboundView0;

    public RecentChangesViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 10 is the highest slot used above plus one; a slot added to sViewsWithIds needs this
        // count raised so it stays inside the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private RecentChangesViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Guideline) bindings[1]
            , (TextView) bindings[5]
            , (TextView) bindings[4]
            , (TextView) bindings[6]
            , (TextView) bindings[8]
            , (TextView) bindings[2]
            , (TextView) bindings[7]
            , (TextView) bindings[9]
            , (TextView) bindings[3]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Leaves only bit 0x1 set in the mask, which v() reports as pending until k() runs.
        x();
    }

    @Override
    public void x() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        F();
    }

    @Override
    public boolean v() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void k() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
