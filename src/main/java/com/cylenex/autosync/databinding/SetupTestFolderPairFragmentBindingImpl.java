/*
 * Attaches the holder's fields to an inflated LinearLayout root with five slots: 0 for the root
 * and 1 to 4 for the ids in sViewsWithIds. Every child therefore comes from this table, and only
 * the root's tag is cleared. x() sets dirty bit 0x1, v() reports any nonzero mask, and k() just
 * zeroes it because no view value is bound.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public class SetupTestFolderPairFragmentBindingImpl extends SetupTestFolderPairFragmentBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.t2, 1);
        sViewsWithIds.put(R.id.u2, 2);
        sViewsWithIds.put(R.id.v2, 3);
        // Field order differs from slot order: button takes slot 4 (R.id.o2), layout1 and layout2
        // take slots 1 and 2, and textView1 takes slot 3.
        sViewsWithIds.put(R.id.o2, 4);
    }
    // views
    private final LinearLayout mboundView0;

    public SetupTestFolderPairFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 5 is the highest slot, 4, plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private SetupTestFolderPairFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Button) bindings[4]
            , (LinearLayout) bindings[1]
            , (LinearLayout) bindings[2]
            , (TextView) bindings[3]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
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
