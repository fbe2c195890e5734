/*
 * Shows the sync history as a scrolling list of log entries, each coloured and formatted according
 * to its entry type. The fragment is retained across configuration changes, but its view is
 * rebuilt each time. onCreateView reads theme colours, builds the RecyclerView, wraps the cursor
 * adapter in a footer adapter and registers with EventBus. onDestroyView undoes the registration
 * and releases the cursor. Whenever an entry is added, the log is purged or the exclusion filter
 * is toggled, the adapter is handed a fresh cursor from the log database. Sync state events only
 * refresh the sync menu item.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import core.tools.util.AppLog;
import core.tools.util.AppResources;
import core.tools.util.DrawableDividerDecoration;

import com.crashlytics.android.Crashlytics;
import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SyncLogDatabase;
import com.cylenex.sync.SyncLogEntry;
import com.cylenex.sync.SyncSettings;
import com.cylenex.sync.SyncState;
import com.cylenex.util.FooterAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncLogFragment extends Fragment {
  private SyncLogAdapter adapter;
  private SyncLogDatabase syncLog;
  private MenuItem syncMenuItem;

  /**
   * Filled from styled attributes in onCreateView and read in bindViewHolder, so they must be set
   * before any row is bound; attribute index 6 is never read.
   */
  private int defaultPaneColor, normalPaneColor, warningPaneColor, errorPaneColor,
    defaultTextColor, timeTextColor,
    normalTextColor, warningTextColor, errorTextColor, infoTextColor, notifyTextColor, mutedTextColor;

  /**
   * Opens the database singleton lazily. On IOException it logs the error and returns null,
   * leaving the field null so the next call tries again.
   */
  private SyncLogDatabase getSyncLog() {
    if (syncLog == null) {
      try {
        syncLog = SyncLogDatabase.getInstance();
      }
      catch (IOException e) {
        AppLog.error("Exception: ", e);
      }
    }
    return syncLog;
  }

  /**
   * Yields null when the database could not be opened; callers pass the result straight to
   * changeCursor without checking.
   */
  private Cursor getSyncLogCursor() {
    return (getSyncLog() == null) ? null : getSyncLog().getCursor();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The retained instance keeps the cached database across rotations, but the view is recreated,
    // so onCreateView still rebuilds the adapter and registers again.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.ttx_synclog_menu, menu);
    // Kept so onSyncStateChanged can refresh the same item later; it stays null until the menu has
    // been created.
    syncMenuItem = menu.findItem(R.id.syncMenu);
    SyncMenuHelper.update(syncMenuItem);

    // Premium users never see the upgrade entry.
    if (SyncStarter.isPremium(getContext()))
      menu.removeItem(R.id.upgrade);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The indices must match the order of the SyncLogItem styleable; a missing attribute falls
    // back to black for panes and white for text.
    TypedArray colors = getContext().obtainStyledAttributes(AppResources.Styleable.SyncLogItem);
    defaultPaneColor = colors.getColor(0, Color.BLACK);
    normalPaneColor = colors.getColor(1, Color.BLACK);
    warningPaneColor = colors.getColor(2, Color.BLACK);
    errorPaneColor = colors.getColor(3, Color.BLACK);

    defaultTextColor = colors.getColor(4, Color.WHITE);
    timeTextColor = colors.getColor(5, Color.WHITE);
    normalTextColor = colors.getColor(7, Color.WHITE);
    warningTextColor = colors.getColor(8, Color.WHITE);
    errorTextColor = colors.getColor(9, Color.WHITE);
    infoTextColor = colors.getColor(10, Color.WHITE);
    notifyTextColor = colors.getColor(11, Color.WHITE);
    mutedTextColor = colors.getColor(12, Color.WHITE);

    // The TypedArray must not be read after this point.
    colors.recycle();

    View v = inflater.inflate(R.layout.ttx_synclog_fragment, container, false);
    RecyclerView rv = (RecyclerView) v.findViewById(R.id.syncLogRecyclerView);
    rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
    rv.addItemDecoration(new DrawableDividerDecoration(ContextCompat.getDrawable(getContext(), R.drawable.ttx_horizontal_divider), false));

    adapter = new SyncLogAdapter(getContext());
    // The cursor may be null when the database is unavailable.
    adapter.changeCursor(getSyncLogCursor());

    View footerView = inflater.inflate(R.layout.ttx_recycler_fab_space_footer, rv, false);
    rv.setAdapter(new FooterAdapter(adapter, null, footerView));

    // EventBus throws on a second registration of the same subscriber, so a duplicate is reported
    // to Crashlytics as a non-fatal exception instead of crashing.
    if (EventBus.getDefault().isRegistered(this)) {
      Crashlytics.logException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
    }
    else {
      EventBus.getDefault().register(this);
    }

    return v;
  }

  @Override
  public void onDestroyView() {
    // Pairs with the registration in onCreateView, so no events reach a fragment that has no view;
    // the cursor is released along with the view.
    EventBus.getDefault().unregister(this);
    adapter.changeCursor(null);
    super.onDestroyView();
  }

  /**
   * Delivered on the main thread; the whole cursor is requeried for each added entry rather than
   * inserting a single row.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onItemAdded(SyncLogDatabase.SyncLogAddedEvent event) {
    adapter.changeCursor(getSyncLogCursor());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.purgeSyncLog) {
      if (getSyncLog() != null) {
        // The list is reloaded only when the database exists, so it reflects the purge.
        getSyncLog().purge(-1L);
        adapter.changeCursor(getSyncLogCursor());
      }
      return true;
    }
    else if (id == R.id.sync_log_show_all_logs) {
      // The setting is changed before a new cursor is requested; the visibility of the two menu
      // items follows in onPrepareOptionsMenu.
      SyncSettings.getInstance().setFileExclusionsHidden(false);
      adapter.changeCursor(getSyncLogCursor());
      return true;
    }
    else if (id == R.id.sync_log_hide_file_exclusions) {
      SyncSettings.getInstance().setFileExclusionsHidden(true);
      adapter.changeCursor(getSyncLogCursor());
      return true;
    }
    else
      return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Exactly one of the two filter toggles is visible at a time, offering the opposite of the
    // current setting.
    boolean fileExclusionsHidden = SyncSettings.getInstance().isFileExclusionsHidden();
    menu.findItem(R.id.sync_log_show_all_logs).setVisible(fileExclusionsHidden);
    menu.findItem(R.id.sync_log_hide_file_exclusions).setVisible(!fileExclusionsHidden);
    super.onPrepareOptionsMenu(menu);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSyncStateChanged(SyncState state) {
    SyncMenuHelper.update(syncMenuItem);
  }

  class SyncLogAdapter extends CursorRecyclerAdapter {

    SyncLogAdapter(Context context) {
      super(context, null);
    }

    public SyncLogViewHolder createSyncLogViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View v = inflater.inflate(R.layout.ttx_synclog_item, parent, false);
      return new SyncLogViewHolder(v);
    }

    /**
     * The cast holds because onCreateViewHolder only creates SyncLogViewHolder instances.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
      bindViewHolder((SyncLogViewHolder) holder, cursor);
    }

    public void bindViewHolder(SyncLogViewHolder holder, Cursor cursor) {
      View v = holder.itemView;
      Context context = SyncLogFragment.this.getContext();

      // Reads the entry at the cursor's current row, which the base adapter positions before
      // calling bind.
      final SyncLogEntry entry = SyncLogDatabase.fromCursor(context, cursor);

      boolean clickable = false;
      String message = entry.message;
      String path = null;
      // Defaults are bold type and default colours. Each known type code only overrides the type
      // colour and pane; only the default branch switches to the time colour, normal font and
      // normal pane.
      int textColor = defaultTextColor;
      int typeColor = defaultTextColor;
      int paneColor = defaultPaneColor;
      int fontStyle = Typeface.BOLD;
      // Codes 20 and 30 fall back to the name when filePath is null. Codes 140 and 150 show the
      // file path with a fixed message and are clickable, while 180 and 190 show the same messages
      // against the name and are not clickable. For example, type 140 with filePath
      // "/sdcard/a.jpg" shows that path on an error pane, replaces the message with the too-large
      // text and opens the file on click.
      switch (entry.type) {
        case 20:
          path = (entry.filePath != null) ? entry.filePath : entry.name;
          typeColor = errorTextColor;
          paneColor = errorPaneColor;
          break;

        case 30:
          path = (entry.filePath != null) ? entry.filePath : entry.name;
          typeColor = warningTextColor;
          paneColor = warningPaneColor;
          break;

        case 110:
        case 120:
          path = entry.filePath;
          typeColor = infoTextColor;
          clickable = true;
          break;

        case 130:
          path = entry.filePath;
          typeColor = warningTextColor;
          paneColor = warningPaneColor;
          break;

        case 140:
          path = entry.filePath;
          typeColor = errorTextColor;
          paneColor = errorPaneColor;
          message = context.getString(R.string.sync_history_file_too_large);
          clickable = true;
          break;

        case 150:
          path = entry.filePath;
          typeColor = errorTextColor;
          paneColor = errorPaneColor;
          message = context.getString(R.string.sync_history_exclude_pattern_matched);
          clickable = true;
          break;

        case 160:
          path = entry.name;
          typeColor = notifyTextColor;
          clickable = true;
          break;

        case 170:
          path = entry.name;
          typeColor = warningTextColor;
          paneColor = warningPaneColor;
          break;

        case 180:
          path = entry.name;
          typeColor = errorTextColor;
          paneColor = errorPaneColor;
          message = context.getString(R.string.sync_history_file_too_large);
          break;

        case 190:
          path = entry.name;
          typeColor = errorTextColor;
          paneColor = errorPaneColor;
          message = context.getString(R.string.sync_history_exclude_pattern_matched);
          break;

        case 200:
          path = entry.name;
          typeColor = mutedTextColor;
          break;

        case 210:
          path = entry.filePath;
          typeColor = mutedTextColor;
          break;

        default:
          path = (entry.filePath != null) ? entry.filePath : entry.name;
          textColor = timeTextColor;
          typeColor = normalTextColor;
          fontStyle = Typeface.NORMAL;
          paneColor = normalPaneColor;
      }

      // Set on every bind because recycled rows may have been clickable for an earlier entry.
      v.setClickable(clickable);
      if (clickable) {
        // Clicking opens the logged local file in a viewer app
        v.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Reads entry.filePath rather than the displayed path; when it is null, as it may be
            // for type 160, the click does nothing.
            String path = entry.filePath;
            if (path != null) {
              File file = new File(path);
              if (file.canRead() && file.isFile()) {
                MimeTypeMap map = MimeTypeMap.getSingleton();
                String name = file.getName();
                int dotPos = name.lastIndexOf(".");
                // The dot must be neither the first nor the last character. For example,
                // "photo.JPG" gives dotPos 5 and ext "jpg" after lowercasing, while ".bashrc"
                // (dotPos 0) and "file." (last character) are skipped.
                if ((dotPos > 0) && (dotPos < (name.length() - 1))) {
                  String ext = name.substring(dotPos + 1);
                  String type = map.getMimeTypeFromExtension(ext.toLowerCase(Locale.getDefault()));

                  // Extensions with no known MIME type open nothing.
                  if (type != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), type);
                    // Any failure to start a viewer, such as no app handling the type, is only
                    // logged at debug level.
                    try {
                      startActivity(intent);
                    }
                    catch (Exception e) {
                      AppLog.debug("Can't open this file {}", file.getAbsolutePath(), e);
                    }
                  }
                }
              }
            }
          }
        });
      }

      View paneView = v.findViewById(R.id.syncLogItemPane);
      paneView.setBackgroundColor(paneColor);

      // Time and type are always displayed
      TextView typeView = (TextView) v.findViewById(R.id.synclogType);
      typeView.setTextColor(typeColor);
      typeView.setTypeface(Typeface.defaultFromStyle(fontStyle));
      typeView.setText(entry.getTypeText());
      TextView timeView = (TextView) v.findViewById(R.id.synclogTime);
      timeView.setTextColor(textColor);
      timeView.setText(entry.getTimeText());

      // Message is displayed if set
      TextView messageView = (TextView) v.findViewById(R.id.synclogMessage);
      // Visibility is set in both branches because a recycled row may carry the state of another
      // entry.
      if (message != null) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        messageView.setTextColor(textColor);
      }
      else {
        messageView.setVisibility(View.GONE);
      }

      // Path is displayed if set
      TextView pathView = (TextView) v.findViewById(R.id.synclogPath);
      if (path != null) {
        // The size is appended only when positive; for example, "/a/b.jpg" becomes "/a/b.jpg ("
        // followed by getSizeText() and ")".
        if (entry.size > 0) {
          path += String.format(" (%s)", entry.getSizeText());
        }
        pathView.setText(path);
        pathView.setTextColor(textColor);
        pathView.setVisibility(View.VISIBLE);
      }
      else {
        pathView.setVisibility(View.GONE);
      }
    }

    /**
     * viewType is ignored; every row uses the same item layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createSyncLogViewHolder(parent, viewType);
    }

    class SyncLogViewHolder extends RecyclerView.ViewHolder {
      public SyncLogViewHolder(View itemView) {
        super(itemView);
      }
    }
  }
}
