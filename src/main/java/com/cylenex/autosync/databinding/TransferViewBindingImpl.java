/*
 * Shows a TransferView.ViewModel in the transfer panel: its message, size text and progress
 * percent go into four text views and a progress bar. setViewModel stores the model and sets bit
 * 0, invalidateAll sets bit 1, and both request a rebind. executeBindings later takes the flags,
 * reads the model once and writes every bound view when either bit is set. The flags are read and
 * written under the object's lock, so a change made during binding is kept for the next pass.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.cylenex.autosync.R;
import com.cylenex.autosync.status.TransferView;

public class TransferViewBindingImpl extends TransferViewBinding {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdIndexes;

    // bit 0: view model changed, bit 1: everything invalidated
    private long dirtyFlags = -1;
    /**
     * Bound like the public text views but kept private; they fill slots 1 and 2.
     */
    private final TextView titleText2;
    private final TextView subtitleText2;

    @Override

    protected void executeBindings() {
        // Copies and clears the flags in one locked step, so a setViewModel that arrives
        // mid-binding sets bits that survive to the next run.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        String viewModelMessage = null;
        String viewModelSizeText = null;
        int viewModelProgressPercent = 0;
        TransferView.ViewModel viewModel = mViewModel;

        // Mask 3 covers both bits. After construction and a setViewModel call the flags are 2 | 1
        // = 3, and 3 & 3 is non-zero, so the model is read.
        if ((dirtyFlags & 3) != 0) {

                // read viewModel != null ? viewModel.getMessage() : null
                viewModelMessage = viewModel != null ? viewModel.getMessage() : null;


                // read viewModel == null
                boolean viewModelNull = viewModel == null;
                // read viewModel == null ? 0 : viewModel.getProgressPercent()
                viewModelProgressPercent = viewModelNull ? 0 : viewModel.getProgressPercent();

            // With a null model the size text stays null and progress stays 0, so the views
            // receive null text and a zero bar.
            if(!viewModelNull) {

                // read viewModel.getSizeText()
                viewModelSizeText = viewModel.getSizeText();
            }
        }
        if ((dirtyFlags & 3) != 0) {

            TextViewBindingAdapter.setText(this.titleText2, viewModelMessage);
            TextViewBindingAdapter.setText(this.subtitleText2, viewModelSizeText);
            // titleText takes the size text and subtitleText takes the message, while the private
            // titleText2 and subtitleText2 take the message and the size text respectively.
            TextViewBindingAdapter.setText(this.titleText, viewModelSizeText);
            this.progressBar.setProgress(viewModelProgressPercent);
            TextViewBindingAdapter.setText(this.subtitleText, viewModelMessage);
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
            // Assigns rather than ORs, so any pending bit 0 is replaced; mask 3 in executeBindings
            // still matches bit 1.
            dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void setViewModel(TransferView.ViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    static {
        includedLayouts = null;
        viewIdIndexes = new SparseIntArray();
        // Only the container, slot 6, is found by id; slots 0 to 5 are mapped without an entry
        // here.
        viewIdIndexes.put(R.id.V1, 6);
    }
    public TransferViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includedLayouts, viewIdIndexes));
    }
    private TransferViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.ProgressBar) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        this.titleText2 = (android.widget.TextView) bindings[1];
        this.titleText2.setTag(null);
        this.subtitleText2 = (android.widget.TextView) bindings[2];
        this.subtitleText2.setTag(null);
        this.titleText.setTag(null);
        this.progressBar.setTag(null);
        this.subtitleText.setTag(null);
        this.contentLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
