/*
 * Binds an account-info item view model onto a ConstraintLayout of text views, labels and a
 * divider. setViewModel stores the model and sets dirty bit 0x1, and invalidateAll sets bit 0x2;
 * both then request a rebind. executeBindings takes the mask and clears it under the instance
 * lock, reads each getter once, derives visibility flags and writes text and visibility to the
 * views. The dirty mask is the only state that the setters and executeBindings share, which is why
 * every access to it is synchronized.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.cylenex.autosync.R;
import com.cylenex.autosync.status.AccountInfoItemView;
import com.cylenex.autosync.util.BindingAdapterUtils;

public class AccountInfoItemBindingImpl extends AccountInfoItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The view carrying this id is located into slot 13, which the private constructor casts
        // to the Guideline; no binding expression writes to it.
        sViewsWithIds.put(R.id.N, 13);
    }
    // bit 0: view model changed, bit 1: invalidate all, higher bits: conditional values to evaluate
    private long mDirtyFlags = -1L;
    private final ConstraintLayout mboundView0;

    public AccountInfoItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Fourteen slots cover indices 0 to 13, which the private constructor reads as the root
        // layout plus thirteen views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The super call registers zero local fields, so no observed field can trigger a rebind;
        // only setViewModel and invalidateAll schedule work.
        return false;
    }

    @Override
    public void setViewModel(AccountInfoItemView.ViewModel viewModel) {
        // Only the dirty bit is guarded by the lock; requestRebind schedules executeBindings,
        // which reads the model later.
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and zeroing the mask in one locked step means a setViewModel call made
            // during binding leaves its bit for a later pass instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        AccountInfoItemView.ViewModel viewModel = this.viewModel;
        // Initialised here because the null-model branch below never assigns displayName.
        String displayName = null;
        long viewModelDirty = dirtyFlags & 3L;
        boolean detailsLoaded;
        boolean dividerVisible;
        String title;
        String usage;
        String limit;
        String description;
        boolean descriptionVisible;
        boolean loadingVisible;
        boolean userNameVisible;
        boolean hasDisplayName;
        String extra;
        String userName;
        if (viewModelDirty != 0L) {
            boolean dividerHidden;
            if (viewModel != null) {
                extra = viewModel.getExtraText();
                dividerHidden = viewModel.isDividerHidden();
                title = viewModel.getTitle();
                usage = viewModel.getUsageText();
                displayName = viewModel.getDisplayName();
                limit = viewModel.getLimitText();
                description = viewModel.getDescription();
                detailsLoaded = viewModel.isDetailsLoaded();
                userName = viewModel.getUserName();
            } else {
                // With no model every string is null and both flags are false, so the loading text
                // and the divider show while every optional row hides.
                extra = null;
                title = null;
                usage = null;
                limit = null;
                description = null;
                userName = null;
                dividerHidden = false;
                detailsLoaded = false;
            }
            if (viewModelDirty != 0L) {
                // decide whether the usage and extra visibility flags must be read
                dirtyFlags |= detailsLoaded ? 40L : 20L;
            }
            dividerVisible = !dividerHidden;
            hasDisplayName = displayName != null;
            descriptionVisible = description != null;
            loadingVisible = !detailsLoaded;
            userNameVisible = userName != null;
            if ((dirtyFlags & 3L) != 0L) {
                // Bit 0x80 means a display name exists, and only then is displayNameDiffers
                // computed.
                if (hasDisplayName) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
        } else {
            userName = null;
            title = null;
            extra = null;
            usage = null;
            limit = null;
            description = null;
            dividerVisible = false;
            hasDisplayName = false;
            detailsLoaded = false;
            descriptionVisible = false;
            loadingVisible = false;
            userNameVisible = false;
        }
        // && binds tighter than ?:, so the getter runs only when its bit is set and a model
        // exists; otherwise the flag is false.
        boolean extraShown = (dirtyFlags & 8L) != 0L && viewModel != null ? viewModel.isExtraVisible() : false;
        boolean usageShown = (dirtyFlags & 0x20L) != 0L && viewModel != null ? viewModel.isUsageVisible() : false;
        // Compares with equals, which is case-sensitive: "x" against a user name "x" hides the
        // display name row, while "x" against "X" shows it.
        boolean displayNameDiffers = (0x80L & dirtyFlags) != 0L
                ? !(displayName != null ? displayName.equals(userName) : false) : false;
        long bindDirty = dirtyFlags & 3L;
        boolean usageVisible;
        boolean displayNameVisible;
        boolean extraVisible;
        if (bindDirty != 0L) {
            // Usage and extra rows can show only after details have loaded, whatever the model's
            // own visibility getters return.
            usageVisible = !detailsLoaded ? false : usageShown;
            displayNameVisible = hasDisplayName ? displayNameDiffers : false;
            extraVisible = !detailsLoaded ? false : extraShown;
        } else {
            displayNameVisible = false;
            usageVisible = false;
            extraVisible = false;
        }
        // When neither bit 0x1 nor bit 0x2 was set, the views keep whatever the previous pass
        // wrote.
        if (bindDirty != 0L) {
            BindingAdapterUtils.setVisible(this.loadingText, loadingVisible);
            TextViewBindingAdapter.setText(this.titleText, title);
            BindingAdapterUtils.setVisible(this.divider, dividerVisible);
            BindingAdapterUtils.setVisible(this.displayNameText, displayNameVisible);
            TextViewBindingAdapter.setText(this.displayNameText, displayName);
            BindingAdapterUtils.setVisible(this.userNameText, userNameVisible);
            TextViewBindingAdapter.setText(this.userNameText, userName);
            BindingAdapterUtils.setVisible(this.descriptionText, descriptionVisible);
            TextViewBindingAdapter.setText(this.descriptionText, description);
            TextViewBindingAdapter.setText(this.usageText, usage);
            // The usage value, its label, the limit value and its label all share one flag, so the
            // four views appear and hide together.
            BindingAdapterUtils.setVisible(this.usageText, usageVisible);
            BindingAdapterUtils.setVisible(this.usageLabel, usageVisible);
            TextViewBindingAdapter.setText(this.limitText, limit);
            BindingAdapterUtils.setVisible(this.limitText, usageVisible);
            BindingAdapterUtils.setVisible(this.limitLabel, usageVisible);
            TextViewBindingAdapter.setText(this.extraText, extra);
            BindingAdapterUtils.setVisible(this.extraText, extraVisible);
            BindingAdapterUtils.setVisible(this.extraLabel, extraVisible);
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

    private AccountInfoItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[11]
            , (TextView) bindings[1]
            , (Guideline) bindings[13]
            , (View) bindings[12]
            , (TextView) bindings[3]
            , (TextView) bindings[2]
            , (TextView) bindings[4]
            , (TextView) bindings[8]
            , (TextView) bindings[7]
            , (TextView) bindings[10]
            , (TextView) bindings[9]
            , (TextView) bindings[6]
            , (TextView) bindings[5]
            );
        this.loadingText.setTag(null);
        this.titleText.setTag(null);
        this.divider.setTag(null);
        this.displayNameText.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.userNameText.setTag(null);
        this.descriptionText.setTag(null);
        this.usageText.setTag(null);
        this.usageLabel.setTag(null);
        this.limitText.setTag(null);
        this.limitLabel.setTag(null);
        this.extraText.setTag(null);
        this.extraLabel.setTag(null);
        setRootTag(root);
        // Runs last so that the first pass finds bit 0x2 set and writes every view, even before
        // any model is set.
        invalidateAll();
    }
}
