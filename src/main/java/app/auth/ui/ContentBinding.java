/*
 * Pushes a Model's text and visibility onto a TextView held inside a LinearLayout root, using a
 * long of dirty bits to decide when to rebind. setViewModel sets bit 1 and markDirty sets bit 2;
 * either one requests a rebind. executeBindings then takes and clears the bits under the lock and
 * applies the values when either bit is set. The private constructor calls markDirty, so the first
 * binding pass always runs.
 */
package app.auth.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public class ContentBinding extends AbstractContentBinding {

    private static final SparseIntArray idMap = new SparseIntArray();

    static {
        // Sends the view with id contentView to binding slot 2, which the private constructor
        // casts to View and hands to the superclass.
        idMap.put(ViewIds.contentView, 2);
    }

    private final LinearLayout rootLayout;
    /**
     * Starts with every bit set; the constructor's markDirty then replaces it with 2.
     */
    private long dirtyFlags = -1L;

    public ContentBinding(BindingComponent component, View root) {
        // mapBindings fills a three-slot array: slot 0 is the root LinearLayout, slot 1 the
        // TextView, and slot 2 the view mapped through idMap.
        this(component, root, ViewDataBinding.mapBindings(component, root, 3, null, idMap));
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0L;
        }
    }

    @Override
    public void setViewModel(Model viewModel) {
        model = viewModel;
        synchronized (this) {
            // Bit 1 records a model change, and executeBindings tests it with mask 3.
            dirtyFlags |= 1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    public void markDirty() {
        synchronized (this) {
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reading and clearing the flags in one locked step means a change made while this
            // pass runs sets fresh bits and schedules another pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        CharSequence text = null;
        int visibility = 0;

        Model viewModel = model;
        // With a null model, text stays null and visibility stays 0, so the TextView is cleared
        // rather than left as it was.
        if ((dirtyFlags & 3L) != 0L && viewModel != null) {
            text = viewModel.getText();
            visibility = viewModel.getVisibility();
        }

        if ((dirtyFlags & 3L) != 0L) {
            TextBindings.setText(textView, text);
            BindingAdapters.setVisibility(textView, visibility, 0);
        }
    }

    private ContentBinding(BindingComponent component, View root, Object[] bindings) {
        super(component, root, 0, (View) bindings[2], (TextView) bindings[1]);
        rootLayout = (LinearLayout) bindings[0];
        // Clearing the tags stops these views from being treated as still unbound.
        rootLayout.setTag(null);
        textView.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
