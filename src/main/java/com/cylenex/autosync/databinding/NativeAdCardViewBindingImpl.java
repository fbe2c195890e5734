/*
 * Binds a layout whose root is a LinearLayout holding one TextView and one TemplateView. The
 * public constructor has mapBindings fill a three-slot array. The private constructor casts slots
 * 1 and 2 into the parent's fields, keeps slot 0 as the root, then calls x() to reset the dirty
 * mask. Nothing observable is bound, so onFieldChange always returns false and k() only zeroes the
 * mask that v() tests.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.ads.nativetemplates.TemplateView;
import com.cylenex.autosync.R;

public class NativeAdCardViewBindingImpl extends NativeAdCardViewBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Each number is the index in bindings[] that the private constructor casts. Index 0 is
        // left for the root, so the 3 passed to mapBindings is the highest index plus one.
        sViewsWithIds.put(R.id.T1, 1);
        sViewsWithIds.put(R.id.V2, 2);
    }
    // views
    private final LinearLayout mboundView0;

    public NativeAdCardViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private NativeAdCardViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            , (TemplateView) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        x();
    }

    @Override
    public void x() {
        synchronized(this) {
                // Replaces the all-ones starting mask with just 0x1, so v() returns true until k()
                // zeroes it.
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
