/*
 * Locates the login screen's views for the superclass and keeps only a dirty mask, because no view
 * is bound to data. executeBindings writes nothing and just clears the mask, so hasPendingBindings
 * is true until the first pass and becomes true again after invalidateAll.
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

public class AccountLoginActivityBindingImpl extends AccountLoginActivityBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // These ids fill the slots the private constructor casts: slot 1 is passwordText, 2 the
        // login button, 3 helpText and 4 emailText.
        sViewsWithIds.put(R.id.v1, 1);
        sViewsWithIds.put(R.id.T, 2);
        sViewsWithIds.put(R.id.j3, 3);
        sViewsWithIds.put(R.id.l1, 4);
    }
    // bit 0: invalidate all
    private long mDirtyFlags = -1L;
    /**
     * Slot 0 is the root ScrollView, kept only so that its tag can be cleared.
     */
    private final ScrollView scrollRoot;

    public AccountLoginActivityBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0L;
        }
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

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    private AccountLoginActivityBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Button) bindings[2]
            , (TextView) bindings[4]
            , (TextView) bindings[1]
            , (TextView) bindings[3]
            );
        this.scrollRoot = (ScrollView) bindings[0];
        this.scrollRoot.setTag(null);
        setRootTag(root);
        // Sets the mask to 0x1 and requests a pass, which only clears it again.
        invalidateAll();
    }
}
