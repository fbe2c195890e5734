/*
 * Shows the footer text only when the bound item count is greater than one; the other footer views
 * are located but never written. setItemCount stores the count and sets dirty bit 0x1, and
 * invalidateAll sets bit 0x2. executeBindings clears the mask under the lock before it applies the
 * rule.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;
import com.cylenex.autosync.util.BindingAdapterUtils;

public class AccountListFooterBindingImpl extends AccountListFooterBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // These four ids fill slots 2 to 5, which the private constructor casts to the info
        // layout, the message text, the button and the container layout; slot 1, the footer text,
        // has no entry here.
        sViewsWithIds.put(R.id.B1, 2);
        sViewsWithIds.put(R.id.C1, 3);
        sViewsWithIds.put(R.id.c3, 4);
        sViewsWithIds.put(R.id.A1, 5);
    }
    // bit 0: item count changed, bit 1: invalidate all
    private long mDirtyFlags = -1L;
    private final ConstraintLayout mboundView0;

    public AccountListFooterBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void setItemCount(int itemCount) {
        this.mItemCount = itemCount;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        int itemCount = mItemCount;
        boolean footerVisible = false;
        long itemCountDirty = dirtyFlags & 0x3L;
        // Example: a count of 2 shows the footer, while 1, 0 or a negative count hides it; before
        // any setItemCount the field is 0, so the first pass hides it.
        if (itemCountDirty != 0L && itemCount > 1) {
            footerVisible = true;
        }
        if (itemCountDirty != 0L) {
            BindingAdapterUtils.setVisible(this.footerText, footerVisible);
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
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    private AccountListFooterBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[5]
            , (LinearLayout) bindings[2]
            , (TextView) bindings[3]
            , (TextView) bindings[1]
            , (Button) bindings[4]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.footerText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
