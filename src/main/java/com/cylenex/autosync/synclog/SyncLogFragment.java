/*
 * Shows the sync log as a RecyclerView driven by a cursor from SyncLogStore, reloading it on
 * start, when items are added and when the exclusion filter changes. Up to two AdViews (a banner,
 * then an optional rectangle) are created and handed to SyncLogAdController, with adLoadTimes
 * tracking per index whether each ad has loaded. Ads load in a chain, each one starting the next
 * after it loads or fails; onResume retries ads that never loaded. The fragment subscribes to the
 * EventBus between onStart and onStop and mirrors sync start and stop events in the sync menu
 * item.
 */
package com.cylenex.autosync.synclog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.cylenex.autosync.app.SyncMenuHelper;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncStatus;
import com.cylenex.autosync.util.SyncLogAdapter;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.onesyncv2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tt.AdHelper;
import tt.AdListenerBase;
import tt.DividerDecoration;
import tt.Injector;
import tt.Logger;

public class SyncLogFragment extends Fragment {
    private MenuItem syncMenuItem;
    /**
     * Receives a fresh cursor whenever the log or its filter changes.
     */
    private SyncLogAdController logAdapter;
    /**
     * Lazily obtained; stays null while SyncLogStore.getInstance keeps failing.
     */
    private SyncLogStore syncLogStore;
    /**
     * adViews and adLoadTimes are parallel lists: index i of adLoadTimes holds when ad i last
     * loaded, or 0 if it has not.
     */
    private List<AdView> adViews = new ArrayList<>();
    private List<Long> adLoadTimes = new ArrayList<>();

    @Inject  // is initialized by onAttach
    SystemInfo systemInfo;

    private SyncLogStore getSyncLogStore() {
        if (syncLogStore == null) {
            try {
                // An IOException is logged and null is returned, so the next call tries again;
                // callers must handle null.
                syncLogStore = SyncLogStore.getInstance();
            }
            catch (IOException e) {
                Logger.error("Exception: ", e);
            }
        }
        return syncLogStore;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Injector.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.synclog_menu, menu);
        syncMenuItem = menu.findItem(R.id.syncMenu);
        SyncMenuHelper.update(syncMenuItem);

        // systemInfo is already injected here because onAttach runs before the options menu is
        // created.
        if (systemInfo.isPremium()) {
            menu.removeItem(R.id.upgrade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sync_log_fragment, container, false);

        RecyclerView syncLogView = (RecyclerView) v.findViewById(R.id.syncLogRecyclerView);
        syncLogView.setLayoutManager(new LinearLayoutManager(syncLogView.getContext()));
        Context context = getContext();
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.horizontal_divider);
        syncLogView.addItemDecoration(new DividerDecoration(divider, false));

        // The view can be recreated while the fragment lives on, so ads from an earlier view are
        // destroyed and both lists are reset.
        for (AdView oldAdView : adViews) {
            oldAdView.destroy();
        }
        adViews.clear();
        adLoadTimes.clear();
        String bannerAdId = context.getString(R.string.admob_synclog_banner_id).trim();
        // No ads at all without a banner unit ID or when ads are disabled; the rectangle is only
        // considered after the banner.
        if (!bannerAdId.isEmpty() && systemInfo.isAdsEnabled()) {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(bannerAdId);
            adView.setVisibility(View.GONE); // hidden until the ad is loaded
            adViews.add(adView);
            adLoadTimes.add(0L);

            String rectangleAdId = context.getString(R.string.admob_synclog_rectangle_id).trim();
            if (!rectangleAdId.isEmpty()) {
                AdView adView2 = new AdView(context);
                adView2.setAdSize(AdSize.MEDIUM_RECTANGLE);
                adView2.setAdUnitId(rectangleAdId);
                adView2.setVisibility(View.GONE);
                adViews.add(adView2);
                adLoadTimes.add(0L);
            }

            // Loads the banner and lets its listener chain on to the rectangle.
            loadAdAt(0, true);
        }

        logAdapter = new SyncLogAdController(getContext(), syncLogView, adViews);
        logAdapter.setCursor(loadCursor());

        View bottomSpaceView = inflater.inflate(R.layout.recycler_fab_space_footer, syncLogView, false);
        // The footer view adds blank space at the end of the list.
        syncLogView.setAdapter(new SyncLogAdapter(logAdapter, null, bottomSpaceView));

        return v;
    }

    @Override
    public void onDestroy() {
        for (AdView adView : adViews) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemAdded(SyncLogStore.ItemAddedEvent event) {
        // Reloads the whole cursor rather than inserting the single new item.
        logAdapter.setCursor(loadCursor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.purgeSyncLog) {
            if (getSyncLogStore() != null)
                getSyncLogStore().purge(-1L);
            return true;
        }
        else if (id == R.id.sync_log_show_all_logs) {
            SyncSettings.getInstance().setHideFileExclusions(false);
            // The filter is persisted in SyncSettings and the cursor reloaded so the list reflects
            // it right away.
            logAdapter.setCursor(loadCursor());
            return true;
        }
        else if (id == R.id.sync_log_hide_file_exclusions) {
            SyncSettings.getInstance().setHideFileExclusions(true);
            logAdapter.setCursor(loadCursor());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        for (AdView adView : adViews) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean hideFileExclusions = SyncSettings.getInstance().isHideFileExclusions();

        MenuItem item = menu.findItem(R.id.sync_log_show_all_logs);
        // Only the option that switches to the other state is visible.
        item.setVisible(hideFileExclusions);

        item = menu.findItem(R.id.sync_log_hide_file_exclusions);
        item.setVisible(!hideFileExclusions);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads never loaded and not loading are retried one by one, without chaining to the next.
        // Ads after one that is still loading are left to its chain.
        boolean earlierLoading = false;
        for (int i = 0; i < adViews.size(); i++) {
            AdView adView = adViews.get(i);
            adView.resume();
            // Example: with load times [t, 0] and neither ad loading, only index 1 is retried; if
            // index 0 is still loading, index 1 is skipped.
            if (adView.isLoading())
                earlierLoading = true;
            else if (adLoadTimes.get(i) <= 0 && !earlierLoading)
                loadAdAt(i, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering twice would make EventBus throw, so the duplicate case is reported instead.
        if (EventBus.getDefault().isRegistered(this)) {
            // Should not happen
            Crashlytics.logException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        }
        else {
            EventBus.getDefault().register(this);
        }
        logAdapter.setCursor(loadCursor());
        // Refreshes the sync menu item, since start or stop events may have been missed while
        // unregistered.
        SyncMenuHelper.update(syncMenuItem);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStartStop(SyncStatus.StartStopEvent event) {
        SyncMenuHelper.update(syncMenuItem);
    }

    private Cursor loadCursor() {
        return getSyncLogStore() == null ? null : getSyncLogStore().getCursor();
    }

    private void loadAdAt(int index, boolean loadNext) {
        AdView adView = adViews.get(index);
        // The listener captures index and loadNext, so each ad knows which slot to stamp and
        // whether to continue the chain.
        adView.setAdListener(new AdListenerBase("adsynclog") {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
                adLoadTimes.set(index, System.currentTimeMillis());
                // Failure continues the chain too, so one failed ad does not block those after it.
                if (loadNext && index < adViews.size() - 1)
                    loadAdAt(index + 1, loadNext);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (loadNext && index < adViews.size() - 1)
                    loadAdAt(index + 1, loadNext);
            }
        });
        // When ads are unavailable the chain stops at this index; later ads stay unloaded until
        // onResume retries them one by one.
        if (AdHelper.isAvailable()) {
            adView.loadAd(AdHelper.createAdRequest());
        } else {
            // Setting ad load time to 0 makes onResume try to load the ad again
            adLoadTimes.set(index, 0L);
            adView.setVisibility(View.GONE);
        }

    }


}
