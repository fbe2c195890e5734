/*
 * Shows the sync history as a list backed by ProgressNotifier's log query, with menu actions to
 * hide file-exclusion entries or purge the log. Each resume marks the log as viewed and reloads
 * the cursor. It also shows or hides the ad banner based on the license, and shows a first-time
 * hint up to three times. Theme colors for list items are read once in onCreate into
 * package-visible fields.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import c.t.t.sh;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cylenex.onesyncv2.R;
import com.cylenex.sync.ProgressNotifier;
import com.cylenex.sync.SyncPairStore;
import com.cylenex.sync.SyncState;

import java.io.IOException;

public class SyncLogActivity extends BaseActivity {
  private SyncLogAdapter logAdapter;
  private ProgressNotifier syncLogStore;
  private int colorHighlight;
  /**
   * Package-visible; all are set once in onCreate from the theme and not changed afterwards.
   */
  int colorTitle, colorTime, colorInfo, colorWarning, colorError, colorSuccess,
      colorAccent, colorSubtitle, colorDetail, colorFooter, colorDivider, colorBackground;

  private AdView adView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.synclog);

    adView = (AdView) findViewById(R.id.adView);
    if (LicenseManager.getInstance(this).shouldShowAds()) {
      // The listener is attached only when ads are shown; onResume decides on each visit whether
      // the banner is shown and loaded.
      adView.setAdListener(new TaggedAdListener(this, "adsynclog"));
    }

    try {
      syncLogStore = ProgressNotifier.getInstance(this);
    } catch (IOException e) {
      sh.e("Exception: ", e);
    }

    ListView listView = (ListView) findViewById(R.id.syncLogListView);

    logAdapter = new SyncLogAdapter(SyncLogActivity.this, this, syncLogStore.queryLogs());
    listView.setAdapter(logAdapter);

    // getColor index n reads the nth attribute of Styleables.SyncLogItem, so reordering that array
    // changes which color lands in which field. When the theme sets none, the first four fall back
    // to black and the rest to white.
    TypedArray a = obtainStyledAttributes(Styleables.SyncLogItem);
    colorTitle = a.getColor(0, Color.BLACK);
    colorTime = a.getColor(1, Color.BLACK);
    colorInfo = a.getColor(2, Color.BLACK);
    colorWarning = a.getColor(3, Color.BLACK);
    colorError = a.getColor(4, Color.WHITE);
    colorSuccess = a.getColor(5, Color.WHITE);
    colorHighlight = a.getColor(6, Color.WHITE);
    colorSubtitle = a.getColor(7, Color.WHITE);
    colorDetail = a.getColor(8, Color.WHITE);
    colorFooter = a.getColor(9, Color.WHITE);
    colorDivider = a.getColor(10, Color.WHITE);
    colorBackground = a.getColor(11, Color.WHITE);
    colorAccent = a.getColor(12, Color.WHITE);
    
    // Recycled only after every read, since no getColor call may follow.
    a.recycle();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivityHooks.onResume(this);

    SyncState syncState = SyncState.getInstance(this);
    syncState.syncLogViewed = true;
    syncState.save();

    // Requeried on every resume so that entries written while the screen was hidden show up.
    logAdapter.changeCursor(syncLogStore.queryLogs());

    if (LicenseManager.getInstance(this).shouldShowAds()) {
      adView.setVisibility(View.VISIBLE);
      AdRequest adRequest = new AdRequest.Builder()
          .build();
      adView.loadAd(adRequest);
    } else {
      adView.setVisibility(View.GONE);
    }

    SyncPairStore store = SyncPairStore.getInstance(this);
    int count = store.getSyncHistoryHintCount();
    // Counts visits up to three: stored values 0, 1 and 2 each show the hint and become 1, 2 and
    // 3. From 3 on, nothing is shown.
    if (count < 3) {
      count += 1;
      store.setSyncHistoryHintCount(count);
      Toast.makeText(this, R.string.sync_history_first_time_hint, Toast.LENGTH_LONG).show();
    }

    SyncLogHelper.prepare(this);

    SyncLogHelper.refresh(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.synclog_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    SyncPairStore store = SyncPairStore.getInstance(this);
    boolean hideExcludedFiles = store.isHideFileExclusions();

    MenuItem item = menu.findItem(R.id.sync_log_show_all_logs);
    // Only the opposite of the current filter is offered: with exclusions hidden the menu shows
    // "show all", otherwise "hide exclusions".
    item.setVisible(hideExcludedFiles);

    item = menu.findItem(R.id.sync_log_hide_file_exclusions);
    item.setVisible(!hideExcludedFiles);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);

    switch (item.getItemId()) {
      case R.id.settings:
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
      case R.id.sync_log_show_all_logs:
        SyncPairStore store = SyncPairStore.getInstance(this);
        store.setHideFileExclusions(false);
        // Every menu action that changes the filter or the log is followed by a requery, so the
        // list reflects the change at once.
        logAdapter.changeCursor(syncLogStore.queryLogs());
        return true;
      case R.id.sync_log_hide_file_exclusions:
        store = SyncPairStore.getInstance(this);
        store.setHideFileExclusions(true);
        logAdapter.changeCursor(syncLogStore.queryLogs());
        return true;
      case R.id.purgeSyncLog:
        syncLogStore.purge(-1L);
        logAdapter.changeCursor(syncLogStore.queryLogs());
        return true;
    }
    // Unhandled items return false, whatever the super call returned.
    return false;
  }
}
