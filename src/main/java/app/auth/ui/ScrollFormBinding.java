/*
 * Data-binding class for a scrolling form with title, message, detail and note texts and one
 * button. Views are mapped into a seven-slot array and given to the base class. invalidateAll
 * marks everything dirty and requests a rebind. executeBindings applies
 * BindingValues.headerResource to headerText when bit 1 is set.
 */
package app.auth.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public class ScrollFormBinding extends BaseScrollFormBinding {

    /**
     * Slots 2 to 6 come from these IDs. Slot 0 is the root ScrollView, and slot 1 is not listed
     * here.
     */
    private static final SparseIntArray sViewIds = new SparseIntArray();
    /**
     * Starts at -1, with all bits set, so a pending binding is reported until the first
     * executeBindings clears it.
     */
    private long dirtyFlags = -1L;

    private final ScrollView scrollView;

    static {
        sViewIds.put(ViewIds.scrollFormTitleText, 2);
        sViewIds.put(ViewIds.scrollFormButton, 3);
        sViewIds.put(ViewIds.scrollFormMessageText, 4);
        sViewIds.put(ViewIds.scrollFormDetailText, 5);
        sViewIds.put(ViewIds.scrollFormNoteText, 6);
    }

    public ScrollFormBinding(ie bindingComponent, View rootView) {
        this(bindingComponent, rootView, ViewDataBinding.mapBindings(bindingComponent, rootView, 7, null, sViewIds));
    }

    private ScrollFormBinding(ie bindingComponent, View root, Object[] bindings) {
        // Arguments go in as slots 3, 2, 6, 1, 4, 5 rather than in slot order, so any reordering
        // must match the base constructor.
        super(bindingComponent, root, 0, (Button) bindings[3], (TextView) bindings[2], (TextView) bindings[6], (TextView) bindings[1], (TextView) bindings[4], (TextView) bindings[5]);
        this.scrollView = (ScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.headerText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags == 0) {
                return false;
            }
            return true;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized (this) {
            // Clearing the flags under the lock means a concurrent invalidateAll sets them again
            // instead of being wiped by this pass.
            flags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        int headerValue = 0;
        if ((flags & 1) != 0) {
            headerValue = BindingValues.headerResource;
        }
        if ((flags & 1) != 0) {
            CheckedBindingAdapter.apply(this.headerText, headerValue, 0);
        }
    }
}
