/*
 * Binds the fragment's lock panel and list fields to views in the inflated layout, and routes
 * unlock button clicks to doUnlock. unbind nulls those fields, removes the click listener and
 * throws if called a second time.
 */
package com.cylenex.autosync.app;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cylenex.onesyncv2.R;

public class SyncPairsFragment_ViewBinding implements Unbinder {
    private SyncPairsFragment target;

    private View unlockButtonView;

    public SyncPairsFragment_ViewBinding(final SyncPairsFragment target, View source) {
        this.target = target;

        View view;
        target.mLockPanel = Utils.findRequiredViewAsType(source, R.id.syncPairsLocking, "field 'mLockPanel'", ViewGroup.class);
        target.mSyncPairsRecyclerView = Utils.findRequiredViewAsType(source, R.id.syncPairsRecyclerView, "field 'mSyncPairsRecyclerView'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.unlockButton, "method 'doUnlock'");
        unlockButtonView = view;
        // A debouncing listener keeps rapid repeated taps from starting the lock screen more than
        // once at a time.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.doUnlock();
            }
        });
    }

    @Override
    public void unbind() {
        SyncPairsFragment target = this.target;
        // A null target means unbind has already run once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLockPanel = null;
        target.mSyncPairsRecyclerView = null;

        unlockButtonView.setOnClickListener(null);
        unlockButtonView = null;
    }
}
