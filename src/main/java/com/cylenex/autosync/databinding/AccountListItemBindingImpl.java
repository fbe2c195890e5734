/*
 * Binds one account row from its view model: title, subtitle, status, time, summary and extra
 * texts, a tinted icon, an action button with its detail text, and a menu button. setViewModel
 * sets dirty bit 0x2 and invalidateAll sets 0x4. executeBindings takes and clears the mask, reads
 * each getter once, derives visibility and writes views only when one of those bits is set. The
 * click listener and the menu drawable are applied only on the invalidate-all pass, and clicks on
 * the action button come back through _internalCallbackOnClick.
 */
package com.cylenex.autosync.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.cylenex.autosync.R;
import com.cylenex.autosync.generated.callback.OnClickListener;
import com.cylenex.autosync.settings.AccountListActivity;
import com.cylenex.autosync.util.BindingAdapterUtils;

public class AccountListItemBindingImpl extends AccountListItemBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The view with this id is located into slot 11 and becomes itemLayout; no binding
        // expression writes to it.
        sViewsWithIds.put(R.id.M, 11);
    }
    // bit 1: view model changed, bit 2: invalidate all, higher bits: conditional values to evaluate
    private long mDirtyFlags = -1L;
    private final ConstraintLayout mboundView0;
    /**
     * Created once in the constructor with source id 1 and attached to the action button on the
     * invalidate-all pass.
     */
    private final View.OnClickListener mCallback1;

    public AccountListItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void setSelected(Boolean selected) {
        // The value is only stored; no dirty bit is set and no rebind is requested.
        this.mSelected = selected;
    }

    @Override
    public void setViewModel(AccountListActivity.AccountListItemViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View view) {
        // The model is read at click time, so a click after setViewModel reaches the new model;
        // with no model the click is dropped.
        AccountListActivity.AccountListItemViewModel viewModel = mViewModel;
        if (viewModel != null) {
            viewModel.onItemClick(view);
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        AccountListActivity.AccountListItemViewModel viewModel = this.mViewModel;
        // Initialised here because the null-model branch below never assigns subtitle.
        String subtitle = null;
        // Mask 6 covers bit 0x2 and bit 0x4, that is, a new model or invalidate all.
        long viewModelDirty = dirtyFlags & 6L;
        boolean subtitleShown;
        boolean hasStatus;
        String extra;
        String title;
        String status;
        int iconResId;
        String summary;
        String time;
        boolean summaryVisible;
        boolean timeVisible;
        boolean extraVisible;
        boolean actionVisible;
        int iconColor;
        if (viewModelDirty != 0L) {
            boolean actionHidden;
            if (viewModel != null) {
                title = viewModel.getTitle();
                subtitleShown = viewModel.isSubtitleShown();
                status = viewModel.getStatus();
                iconResId = viewModel.getIconResId();
                summary = viewModel.getSummary();
                actionHidden = viewModel.isActionHidden();
                subtitle = viewModel.getSubtitle();
                iconColor = viewModel.getIconColor();
                time = viewModel.getTimeText();
                extra = viewModel.getExtra();
            } else {
                // With no model the texts are null, iconResId and iconColor are 0 and actionHidden
                // is false, so the action button and detail text show while the optional texts
                // hide.
                extra = null;
                title = null;
                status = null;
                summary = null;
                time = null;
                subtitleShown = false;
                iconResId = 0;
                actionHidden = false;
                iconColor = 0;
            }
            if (viewModelDirty != 0L) {
                // Bit 0x10 is what allows subtitleVisible below to be true.
                if (subtitleShown) {
                    dirtyFlags |= 0x10L;
                } else {
                    dirtyFlags |= 8L;
                }
            }
            hasStatus = status != null;
            summaryVisible = summary != null;
            actionVisible = !actionHidden;
            timeVisible = time != null;
            extraVisible = extra != null;
            if ((dirtyFlags & 6L) != 0L) {
                // Bit 0x40 means a status exists, and only then is statusDiffers computed.
                if (hasStatus) {
                    dirtyFlags |= 0x40L;
                } else {
                    dirtyFlags |= 0x20L;
                }
            }
        } else {
            time = null;
            status = null;
            title = null;
            summary = null;
            extra = null;
            subtitleShown = false;
            hasStatus = false;
            iconResId = 0;
            actionVisible = false;
            iconColor = 0;
            summaryVisible = false;
            timeVisible = false;
            extraVisible = false;
        }
        // Example: isSubtitleShown true with a null subtitle still hides the subtitle, and false
        // hides it whatever the subtitle is.
        boolean subtitleVisible = (0x10L & dirtyFlags) != 0L && subtitle != null;
        // Status shows only when it is non-null and not equal to the time text: status "x" with
        // time "x" hides it, and with a null time shows it.
        boolean statusDiffers = (0x40L & dirtyFlags) != 0L ? !(status != null ? status.equals(time) : false) : false;
        long bindDirty = 6L & dirtyFlags;
        boolean statusVisible;
        if (bindDirty != 0L) {
            if (!subtitleShown) {
                subtitleVisible = false;
            }
            statusVisible = hasStatus ? statusDiffers : false;
        } else {
            statusVisible = false;
            subtitleVisible = false;
        }
        if (bindDirty != 0L) {
            TextViewBindingAdapter.setText(this.titleText, title);
            BindingAdapterUtils.setVisible(this.subtitleText, subtitleVisible);
            TextViewBindingAdapter.setText(this.subtitleText, subtitle);
            BindingAdapterUtils.setVisible(this.actionButton, actionVisible);
            // The action button and its detail text share one flag, the inverse of isActionHidden.
            BindingAdapterUtils.setVisible(this.detailText, actionVisible);
            BindingAdapterUtils.setVisible(this.statusText, statusVisible);
            TextViewBindingAdapter.setText(this.statusText, status);
            // Icon resource and tint both come from the model, and the same colour tints the menu
            // button below.
            BindingAdapterUtils.setImageWithTint(this.iconImage, iconResId, iconColor);
            BindingAdapterUtils.setVisible(this.timeText, timeVisible);
            TextViewBindingAdapter.setText(this.timeText, time);
            BindingAdapterUtils.setVisible(this.summaryText, summaryVisible);
            TextViewBindingAdapter.setText(this.summaryText, summary);
            BindingAdapterUtils.setVisible(this.extraText, extraVisible);
            TextViewBindingAdapter.setText(this.extraText, extra);
            // setImageTintList exists only from API 21, so on older builds the menu button keeps
            // an untinted drawable.
            if (ViewDataBinding.getBuildSdkInt() >= 21) {
                this.menuButton.setImageTintList(Converters.convertColorToColorStateList(iconColor));
            }
        }
        // Bit 0x4 is set only by invalidateAll, so the listener and drawable are applied on the
        // first pass and after each invalidateAll, not on every model change.
        if ((dirtyFlags & 4L) != 0L) {
            this.actionButton.setOnClickListener(mCallback1);
            ImageButton menuButton = this.menuButton;
            ImageViewBindingAdapter.setImageDrawable(menuButton, AppCompatResources.getDrawable(menuButton.getContext(), R.drawable.g));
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
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    private AccountListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[3]
            , (TextView) bindings[4]
            , (ConstraintLayout) bindings[11]
            , (Button) bindings[10]
            , (TextView) bindings[9]
            , (TextView) bindings[6]
            , (ImageView) bindings[2]
            , (TextView) bindings[5]
            , (ImageButton) bindings[1]
            , (TextView) bindings[7]
            , (TextView) bindings[8]
            );
        this.actionButton.setTag(null);
        this.detailText.setTag(null);
        this.iconImage.setTag(null);
        this.menuButton.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.statusText.setTag(null);
        this.subtitleText.setTag(null);
        this.summaryText.setTag(null);
        this.timeText.setTag(null);
        this.titleText.setTag(null);
        this.extraText.setTag(null);
        setRootTag(root);
        mCallback1 = new OnClickListener(this, 1);
        invalidateAll();
    }
}
