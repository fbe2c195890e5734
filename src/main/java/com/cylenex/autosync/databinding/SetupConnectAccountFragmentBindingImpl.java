/*
 * Binds a layout with a ScrollView root, two Buttons and a TextView, applying one drawable to the
 * TextView. x() sets dirty bit 0x2. k() takes and zeroes the mask under the lock and, when 0x2 is
 * set, passes R.drawable.l with a tint of 0 to BindingAdapterUtils.setCompoundDrawableWithTint for
 * textView1. setFragment only stores the fragment: it sets no bit, sends no notification, and no
 * view reads mFragment.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;
import com.cylenex.autosync.setup.SetupConnectAccountFragment;
import com.cylenex.autosync.util.BindingAdapterUtils;

public class SetupConnectAccountFragmentBindingImpl extends SetupConnectAccountFragmentBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.T, 2);
        // textView1 is slot 1 and is absent from this table; it is the child whose tag the
        // constructor clears and the one view k() changes.
        sViewsWithIds.put(R.id.p2, 3);
    }
    // views
    private final ScrollView mboundView0;

    public SetupConnectAccountFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private SetupConnectAccountFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Button) bindings[2]
            , (Button) bindings[3]
            , (TextView) bindings[1]
            );
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.textView1.setTag(null);
        setRootTag(root);
        x();
    }

    @Override
    public void x() {
        synchronized(this) {
                // Bit 0x2 is the only bit k() tests. Bit 0x1 appears only in the all-ones starting
                // mask, and this assignment drops it.
                mDirtyFlags = 0x2L;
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
    public void setFragment(SetupConnectAccountFragment Fragment) {
        // No dirty bit is set here, so assigning a fragment causes no refresh pass on its own.
        this.mFragment = Fragment;
    }

    @Override
    protected void k() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int mboundView1JavaLangStringR_drawableL = 0;
        // For example, the first pass after construction sees mask 0x2, so the drawable is
        // applied; a later pass with mask 0 skips it.
        boolean androidDatabindingCollectionsDirtyFlag0Adapter = (dirtyFlags & 0x2L) != 0;

        if ((dirtyFlags & 0x2L) != 0) {
            if(androidDatabindingCollectionsDirtyFlag0Adapter) {
                    mboundView1JavaLangStringR_drawableL = R.drawable.l;
            }
        }
        if ((dirtyFlags & 0x2L) != 0) {
            if (androidDatabindingCollectionsDirtyFlag0Adapter) {
                BindingAdapterUtils.setCompoundDrawableWithTint(this.textView1, mboundView1JavaLangStringR_drawableL, 0);
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
