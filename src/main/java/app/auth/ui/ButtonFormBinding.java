/*
 * Data-binding class for a scrolling form with a message text and three buttons. The constructor
 * maps the views into a six-slot array and passes them to the base class, then invalidateAll marks
 * it dirty and requests a rebind. executeBindings then sets the header text from
 * BindingValues.headerResource whenever bit 1 of the dirty flags is set. The flags are read and
 * written only under the instance lock.
 */
package app.auth.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public class ButtonFormBinding extends BaseButtonFormBinding {

    /**
     * Maps view IDs to slots 2 to 5 of the array that mapBindings fills. Slot 0 is the root
     * ScrollView, and slot 1, which is not listed here, is passed to the base class as a TextView.
     */
    private static final SparseIntArray sViewIds = new SparseIntArray();
    /**
     * Starts at -1, with all bits set, so hasPendingBindings reports true before the first
     * executeBindings.
     */
    private long dirtyFlags = -1L;

    private final ScrollView scrollView;

    static {
        sViewIds.put(ViewIds.buttonFormMessageText, 2);
        sViewIds.put(ViewIds.buttonFormPrimaryButton, 3);
        sViewIds.put(ViewIds.buttonFormSecondaryButton, 4);
        sViewIds.put(ViewIds.buttonFormTertiaryButton, 5);
    }

    public ButtonFormBinding(ie bindingComponent, View rootView) {
        this(bindingComponent, rootView, ViewDataBinding.mapBindings(bindingComponent, rootView, 6, null, sViewIds));
    }

    private ButtonFormBinding(ie bindingComponent, View root, Object[] bindings) {
        // Argument order differs from slot order, since the buttons go in as slots 4, 5, then 3,
        // so any reordering must match the base constructor.
        super(bindingComponent, root, 0, (TextView) bindings[2], (Button) bindings[4], (Button) bindings[5], (Button) bindings[3], (TextView) bindings[1]);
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
            // Taking and clearing the flags under the lock means an invalidateAll that arrives
            // during binding sets the flag again rather than being lost.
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
