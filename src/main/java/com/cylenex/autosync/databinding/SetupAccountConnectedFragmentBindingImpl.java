/*
 * Wires a layout to a fragment: button3 (slot 1) gets a click listener and textView1 (slot 2) a
 * tinted drawable, with a ScrollView root in slot 0. The dirty mask uses bit 0x2 for a full
 * refresh, set by x(), and bit 0x1 for a new fragment, set by setFragment. k() acts only on 0x2,
 * attaching mCallback1 and applying R.drawable.l. A click on button3 reaches onClick through
 * mCallback1, and onClick calls doSetupSyncPair on whatever fragment mFragment holds at that
 * moment.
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
import com.cylenex.autosync.generated.callback.OnClickListener;
import com.cylenex.autosync.setup.SetupAccountConnectedFragment;
import com.cylenex.autosync.util.BindingAdapterUtils;

public class SetupAccountConnectedFragmentBindingImpl extends SetupAccountConnectedFragmentBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.T, 3);
        // Slots 1 and 2 have no entry here. They are button3 and textView1, the two children whose
        // tags the constructor clears and the only views k() touches.
        sViewsWithIds.put(R.id.V0, 4);
    }
    // views
    private final ScrollView mboundView0;
    // listeners
    private final View.OnClickListener mCallback1;

    public SetupAccountConnectedFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private SetupAccountConnectedFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Button) bindings[3]
            , (Button) bindings[4]
            , (Button) bindings[1]
            , (TextView) bindings[2]
            );
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.button3.setTag(null);
        this.textView1.setTag(null);
        setRootTag(root);
        // Listener id 1 comes back as sourceId in onClick. It is created before x() so the field
        // is already set when a pass with bit 0x2 attaches it.
        mCallback1 = new OnClickListener(this, 1);
        x();
    }

    @Override
    public void x() {
        synchronized(this) {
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
    public void setFragment(SetupAccountConnectedFragment Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            // Bit 0x1 only records the change, and k() tests only 0x2, so a new fragment triggers
            // no view work; the listener already attached picks it up on the next click. For
            // example, after the first pass the mask is 0. setFragment(f) makes it 0x1, the
            // following pass skips both steps, and a click then calls f.doSetupSyncPair().
            mDirtyFlags |= 0x1L;
        }
        // Reports property id 5 to any registered property-change callbacks.
        notifyPropertyChanged(5);
        super.F();
    }

    @Override
    protected void k() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int mboundView2JavaLangStringR_drawableL = 0;
        boolean androidDatabindingCollectionsDirtyFlag0Adapter = (dirtyFlags & 0x2L) != 0;

        if ((dirtyFlags & 0x2L) != 0) {
            if(androidDatabindingCollectionsDirtyFlag0Adapter) {
                    mboundView2JavaLangStringR_drawableL = R.drawable.l;
            }
        }
        if ((dirtyFlags & 0x2L) != 0) {
            // This runs only on a full refresh. The listener object never changes, so it does not
            // need reattaching when only the fragment changes.
            this.button3.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x2L) != 0) {
            if (androidDatabindingCollectionsDirtyFlag0Adapter) {
                BindingAdapterUtils.setCompoundDrawableWithTint(this.textView1, mboundView2JavaLangStringR_drawableL, 0);
            }
        }
    }

    // forwards clicks on the bound button to the fragment, if one is set
    @Override
    public final void onClick(int sourceId, View callbackArg_0) {
            // Reading mFragment once into a local means a setFragment(null) from elsewhere between
            // the null test and the call cannot cause a NullPointerException. sourceId is not
            // checked because mCallback1 is the only callback created for this method.
            SetupAccountConnectedFragment fragment = mFragment;
            boolean fragmentJavaLangObjectNull = (fragment) != (null);
            if (fragmentJavaLangObjectNull) {
                fragment.doSetupSyncPair();
            }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
