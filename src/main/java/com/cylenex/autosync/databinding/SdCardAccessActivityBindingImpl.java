/*
 * Binds a layout with a ScrollView root and six children, and applies one drawable to a text view.
 * The public constructor maps seven slots. The private one hands them to the parent, clears the
 * tags of the root and of textView3, and calls x(), which sets dirty bit 0x1. The next k() takes
 * and zeroes that mask. Because bit 0x1 is set, it then passes R.drawable.l and a tint of 0 to
 * BindingAdapterUtils.setCompoundDrawableWithTint for textView3.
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
import com.cylenex.autosync.util.BindingAdapterUtils;

public class SdCardAccessActivityBindingImpl extends SdCardAccessActivityBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.f2, 2);
        sViewsWithIds.put(R.id.I, 3);
        sViewsWithIds.put(R.id.i2, 4);
        sViewsWithIds.put(R.id.j2, 5);
        // Slot 1 has no entry here. textView3 takes bindings[1]; it is the one child whose tag the
        // constructor clears and the one view k() changes.
        sViewsWithIds.put(R.id.g2, 6);
    }
    // views
    private final ScrollView mboundView0;

    public SdCardAccessActivityBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private SdCardAccessActivityBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Button) bindings[3]
            , (TextView) bindings[2]
            , (TextView) bindings[6]
            , (TextView) bindings[1]
            , (TextView) bindings[4]
            , (TextView) bindings[5]
            );
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.textView3.setTag(null);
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
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the mask in one locked step means a bit set by x() during the
            // rest of this pass stays for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int textView3JavaLangStringR_drawableL = 0;
        // This is the same test as the two ifs below, so the drawable id is chosen and applied
        // only when bit 0x1 was set. For example, the first pass after construction sees 0x1 and
        // applies it, while a later pass with mask 0 leaves textView3 alone.
        boolean androidDatabindingCollectionsDirtyFlag0Adapter = (dirtyFlags & 0x1L) != 0;

        if ((dirtyFlags & 0x1L) != 0) {
            if(androidDatabindingCollectionsDirtyFlag0Adapter) {
                    textView3JavaLangStringR_drawableL = R.drawable.l;
            }
        }
        if ((dirtyFlags & 0x1L) != 0) {
            if (androidDatabindingCollectionsDirtyFlag0Adapter) {
                // The third argument, 0, goes to the helper unchanged; its effect is defined in
                // BindingAdapterUtils.
                BindingAdapterUtils.setCompoundDrawableWithTint(this.textView3, textView3JavaLangStringR_drawableL, 0);
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
