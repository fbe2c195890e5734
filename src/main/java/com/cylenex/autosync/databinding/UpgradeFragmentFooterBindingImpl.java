/*
 * Maps the footer layout into a five-slot array. Slot 0 is the root constraint layout, which is
 * kept privately. Ids fill slots 1 to 4, which become the inherited message, footer and title
 * texts and the action button. No data is bound, so executeBindings only clears dirtyFlags.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public class UpgradeFragmentFooterBindingImpl extends UpgradeFragmentFooterBinding {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdIndexes;

    /**
     * -1 reports pending bindings until the first executeBindings; the constructor's invalidateAll
     * sets it to 1.
     */
    private long dirtyFlags = -1;
    /**
     * Held here because the superclass exposes only the button and the text views.
     */
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    @Override

    protected void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1;
        }
        requestRebind();
    }

    static {
        includedLayouts = null;
        viewIdIndexes = new SparseIntArray();
        // Through the casts in the private constructor, e3 becomes messageText, f3 footerText, y1
        // titleText and O0 actionButton.
        viewIdIndexes.put(R.id.e3, 1);
        viewIdIndexes.put(R.id.f3, 2);
        viewIdIndexes.put(R.id.y1, 3);
        viewIdIndexes.put(R.id.O0, 4);
    }
    public UpgradeFragmentFooterBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includedLayouts, viewIdIndexes));
    }
    private UpgradeFragmentFooterBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root needs no id entry; its tag is cleared once the reference is stored.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
