/*
 * Binds a layout with a ScrollView root, two TextViews and three Buttons, and gives textView2 a
 * tinted drawable. The public constructor maps six slots. The private one passes them to the
 * parent, clears the tags of the root and textView2, and calls x(), which sets dirty bit 0x1. The
 * next k() takes and zeroes the mask under the lock and, when bit 0x1 is set, passes R.drawable.l
 * with tint 0 to BindingAdapterUtils.setCompoundDrawableWithTint for textView2.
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

public class SetupFolderPairFragmentBindingImpl extends SetupFolderPairFragmentBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.x1, 2);
        sViewsWithIds.put(R.id.s2, 3);
        sViewsWithIds.put(R.id.q2, 4);
        // Slot 1, missing here, is textView2. The buttons come from slots 4, 5 and 3 in field
        // order, so button1 is the view under R.id.q2 and button3 the one under R.id.s2.
        sViewsWithIds.put(R.id.r2, 5);
    }
    // views
    private final ScrollView mboundView0;

    public SetupFolderPairFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 6 is the highest slot, 5, plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private SetupFolderPairFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[2]
            , (Button) bindings[4]
            , (Button) bindings[5]
            , (Button) bindings[3]
            , (TextView) bindings[1]
            );
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.textView2.setTag(null);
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
            dirtyFlags = mDirtyFlags;
            // Zeroing inside the lock lets a bit set by an x() that arrives after this point
            // survive for the next pass.
            mDirtyFlags = 0;
        }
        int textView2JavaLangStringR_drawableL = 0;
        // This mirrors the two ifs below. The first pass after construction sees 0x1 and applies
        // the drawable, and a pass with mask 0 does nothing.
        boolean androidDatabindingCollectionsDirtyFlag0Adapter = (dirtyFlags & 0x1L) != 0;

        if ((dirtyFlags & 0x1L) != 0) {
            if(androidDatabindingCollectionsDirtyFlag0Adapter) {
                    textView2JavaLangStringR_drawableL = R.drawable.l;
            }
        }
        if ((dirtyFlags & 0x1L) != 0) {
            if (androidDatabindingCollectionsDirtyFlag0Adapter) {
                BindingAdapterUtils.setCompoundDrawableWithTint(this.textView2, textView2JavaLangStringR_drawableL, 0);
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
