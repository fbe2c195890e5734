/*
 * Shows sync log entries from `SyncLogDb` in a `RecyclerView`, with a footer spacer and colors
 * taken from the theme. It also provides an options menu for syncing, purging the log and
 * switching between showing all logs and hiding file exclusions. The cursor is requeried through
 * `changeCursor` on each resume and after each menu action, and detached when the view is
 * destroyed. Between `onViewCreated` and `onDestroyView`, the fragment is registered with
 * `EventHub` so `SyncState` events refresh the sync menu item.
 */
package com.cylenex.sync.app;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bundled.libs.common.AppLog;
import bundled.libs.common.DividerDecoration;
import bundled.libs.common.EventHub;
import bundled.libs.common.FooterAdapter;

import com.cylenex.sync.Drawables;
import com.cylenex.sync.Ids;
import com.cylenex.sync.Layouts;
import com.cylenex.sync.Menus;
import com.cylenex.sync.Settings;
import com.cylenex.sync.Styleables;
import com.cylenex.sync.SyncLogDb;
import com.cylenex.sync.SyncState;

import java.io.IOException;

public class SyncLogFragment extends Fragment {
    /**
     * Package-visible colors resolved in `onViewCreated` from the `SyncLogItem` styleable.
     * Backgrounds default to black and text and label colors to white when the theme does not
     * define them.
     */
    int normalBackgroundColor;
    int boringBackgroundColor;
    int errorBackgroundColor;
    int warningBackgroundColor;

    int normalTextColor;
    int boringTextColor;

    int boringLabelColor;
    int errorLabelColor;
    int warningLabelColor;
    int uploadLabelColor;
    int downloadLabelColor;
    int deleteLabelColor;

    private SyncLogDb syncLogDatabase;
    private RecyclerView recyclerView;
    private SyncLogAdapter logAdapter;
    private MenuItem syncMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so the database and adapter fields survive a configuration
        // change, while the views are rebuilt in `onCreateView`.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.ttx_synclog_fragment, container, false);

        // RecyclerView
        recyclerView = (RecyclerView) view.findViewById(Ids.syncLogRecyclerView);
        // The cursor is null if the database could not be opened.
        logAdapter = new SyncLogAdapter(this, getContext(), getLogCursor());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        Drawable divider = ContextCompat.getDrawable(getContext(), Drawables.ttx_horizontal_divider);
        DividerDecoration dividerItemDecoration = new DividerDecoration(divider, false);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Wraps the log adapter so an extra footer view follows the last log row.
        FooterAdapter footerAdapter = new FooterAdapter(logAdapter);
        View footer = inflater.inflate(Layouts.ttx_recycler_fab_space_footer, recyclerView, false);
        footerAdapter.addFooter(footer);
        recyclerView.setAdapter(footerAdapter);

        return view;
    }

    /**
     * Opened lazily and cached. On `IOException` it logs the error and returns null, and the next
     * call tries again.
     */
    private SyncLogDb getSyncLogDatabase() {
        if (syncLogDatabase == null) {
            try {
                syncLogDatabase = SyncLogDb.getInstance(getContext());
            } catch (IOException e) {
                AppLog.error("Exception: ", e);
            }
        }

        return syncLogDatabase;
    }

    private Cursor getLogCursor() {
        // Null when no database is available; otherwise it queries all entries.
        return getSyncLogDatabase() == null ? null : getSyncLogDatabase().queryAll();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TypedArray a = getContext().obtainStyledAttributes(Styleables.SyncLogItem);

        normalBackgroundColor = a.getColor(Styleables.SyncLogItem_syncLogBackgroundColorNormal, Color.BLACK);
        boringBackgroundColor = a.getColor(Styleables.SyncLogItem_syncLogBackgroundColorBoring, Color.BLACK);
        errorBackgroundColor = a.getColor(Styleables.SyncLogItem_syncLogBackgroundColorError, Color.BLACK);
        warningBackgroundColor = a.getColor(Styleables.SyncLogItem_syncLogBackgroundColorWarning, Color.BLACK);

        normalTextColor = a.getColor(Styleables.SyncLogItem_syncLogTextColorNormal, Color.WHITE);
        boringTextColor = a.getColor(Styleables.SyncLogItem_syncLogTextColorBoring, Color.WHITE);

        boringLabelColor = a.getColor(Styleables.SyncLogItem_syncLogLabelColorBoring, Color.WHITE);
        errorLabelColor = a.getColor(Styleables.SyncLogItem_syncLogLabelColorError, Color.WHITE);
        warningLabelColor = a.getColor(Styleables.SyncLogItem_syncLogLabelColorWarning, Color.WHITE);
        uploadLabelColor = a.getColor(Styleables.SyncLogItem_syncLogLabelColorUpload, Color.WHITE);
        downloadLabelColor = a.getColor(Styleables.SyncLogItem_syncLogLabelColorDownload, Color.WHITE);
        deleteLabelColor = a.getColor(Styleables.SyncLogItem_syncLogLabelColorDelete, Color.WHITE);

        a.recycle();

        // Paired with the unregister in `onDestroyView`, so events reach `onEventMainThread` only
        // while the view exists.
        EventHub.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        EventHub.getDefault().unregister(this);
        if (logAdapter != null) {
            // Detaches the adapter from its cursor before the view is torn down.
            logAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requeries on every resume so entries written while the screen was hidden appear.
        refreshLog();
    }

    public void refreshLog() {
        // Relies on `logAdapter`, which exists only once `onCreateView` has run.
        logAdapter.changeCursor(getLogCursor());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(Menus.ttx_synclog_menu, menu);
        syncMenuItem = menu.findItem(Ids.syncMenu);
        SyncMenuHelper.update(syncMenuItem);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SyncState syncState) {
        SyncMenuHelper.update(syncMenuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible. When all logs are shown, the "show all logs"
        // item switches the setting off; otherwise the "hide file exclusions" item switches it on.
        boolean showAll = Settings.getInstance(getContext()).isShowAllLogs();
        menu.findItem(Ids.sync_log_show_all_logs)
                .setVisible(showAll);
        menu.findItem(Ids.sync_log_hide_file_exclusions)
                .setVisible(!showAll);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == Ids.purgeSyncLog) {
            if (getSyncLogDatabase() != null) {
                // If the database is unavailable nothing is purged, but the item is still
                // consumed; after a purge the cursor is requeried so the list empties.
                getSyncLogDatabase().purge(-1L);
                logAdapter.changeCursor(getLogCursor());
            }
            return true;
        } else if (itemId == Ids.sync_log_show_all_logs) {
            // Each toggle flips the setting and then requeries, so the list reflects the new mode
            // at once.
            Settings.getInstance(getContext()).setShowAllLogs(false);
            logAdapter.changeCursor(getLogCursor());
            return true;
        } else if (itemId == Ids.sync_log_hide_file_exclusions) {
            Settings.getInstance(getContext()).setShowAllLogs(true);
            logAdapter.changeCursor(getLogCursor());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
