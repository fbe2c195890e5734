package com.cylenex.autosync.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.dirchooser.DirItemViewModel;
import com.cylenex.autosync.util.BindingAdapterUtils;

/**
 * The binding of dir_chooser_item: slot 0 is the root TextView. viewModel (BR 8) sets its text and
 * start icon.
 */
public class DirChooserItemBindingImpl extends DirChooserItemBinding {

    /**
     * -1 keeps hasPendingBindings true until the first executeBindings.
     */
    private long dirtyFlags = -1;

    public DirChooserItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, null, null));
    }

    private DirChooserItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextView) bindings[0]);
        this.labelText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (8 == variableId) {
            setViewModel((DirItemViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(DirItemViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(8);
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized (this) {
            flags = dirtyFlags;
            dirtyFlags = 0;
        }
        DirItemViewModel viewModel = mViewModel;
        if ((flags & 1) != 0 && viewModel != null) {
            labelText.setText(viewModel.getLabel());
            BindingAdapterUtils.setCompoundDrawableWithTint(labelText, viewModel.getIconRes(), 0);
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

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
