/*
 * Folder chooser for the remote cloud account that feeds listings and folder creation to the
 * DirChooser base through EventBus. listDirs answers from entryCache or posts a
 * FetchEntriesRequest. onFetchEntries lists the folder on a background thread, caches the sorted
 * names and posts an EntriesLoadedEvent, which onFillEntries handles on the main thread.
 * createFolder shows a wait dialog and posts a CreateSubdirRequest; onCreateSubdir creates the
 * folder in the background, drops the parent's cached listing and posts a SubdirCreatedEvent for
 * onSubdirCreated. The activity stays registered with EventBus from onCreate until onDestroy.
 */
package com.cylenex.autosync.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import shaded.lib.util.LogUtil;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SizeFormatter;
import com.cylenex.sync.SyncSettings;
import com.cylenex.sync.remote.CloudAccount;
import com.cylenex.sync.remote.RemoteAccount;
import com.cylenex.sync.remote.RemoteEntry;
import com.cylenex.sync.remote.RemoteException;
import com.cylenex.util.MessageBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteDirChooser extends DirChooser {
  private RemoteAccount remoteClient;
  private ProgressDialog waitDialog;
  /**
   * Maps a remote path to its sorted child names. Background handlers write it and listDirs reads
   * it, hence the synchronized map.
   */
  private Map<String, List<String>> entryCache =
      Collections.synchronizedMap(new HashMap<String, List<String>>());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    remoteClient = CloudAccount.RemoteClientFactory.getInstance().getAccount();

    // Registration comes before super.onCreate, so any event posted during the base class setup
    // already reaches this activity's subscribers.
    EventBus.getDefault().register(this);
    super.onCreate(savedInstanceState);

    setTitle(MessageBuilder.create(this, R.string.label_select_dropbox_folder)
            .param("cloud_name", getString(R.string.cloud_name))
            .build());

    // hardcode cloud drawable
    TextView currentDirView =  (TextView) findViewById(R.id.dirChooserCurrentDir);
    SyncSettings.Theme theme = SyncSettings.getInstance().getTheme();
    boolean lightTheme = theme == SyncSettings.Theme.LIGHT_THEME;
    // The light theme takes the dark cloud icon and any other theme takes the light one.
    int drawableId = lightTheme ? R.drawable.ttx_ic_cloud_dark : R.drawable.ttx_ic_cloud_light;
    Configuration configuration = getResources().getConfiguration();
    // "iw" is the Java language code for Hebrew. For that language the icon goes on the right of
    // the current-folder text; otherwise it goes on the left.
    String language = configuration.locale != null ? configuration.locale.getLanguage() : "";
    if (language.equals("iw")) {
      currentDirView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
    } else {
      currentDirView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
    }
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The wait dialog is closed whenever the activity stops, even if folder creation has not
    // reported back yet.
    hideProgress();
  }

  @Override
  protected List<String> listDirs(String path) {
    // Returns null for a path that is not cached yet, after posting a background fetch. The
    // listing arrives later through onFillEntries, which redraws the folder if it is still the
    // current one.
    List<String> entries = entryCache.get(path);
    if (entries == null) {
      EventBus.getDefault().post(new EntryEvents.FetchEntriesRequest(path));
    }
    return entries;
  }

  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onFetchEntries(EntryEvents.FetchEntriesRequest req) {
    String path = req.path;

    // turn off SizeFormatter suspend flag while listing
    SizeFormatter sizeFormatter = SizeFormatter.getInstance();
    // The formatter's suspended flag is cleared for the listing, and the previous value is
    // restored in finally on success and failure alike.
    boolean suspended = sizeFormatter.isSuspended();
    sizeFormatter.setSuspended(false);

    List<String> dirs = new ArrayList<>();

    try {
      List<RemoteEntry> entries = remoteClient.listEntries(path, true);
      if (entries != null) {
        for (RemoteEntry entry : entries) {
          dirs.add(entry.getName());
        }

        // Names sort case-insensitively, and a null first name sorts before the other name.
        Collections.sort(dirs, new Comparator() {
          public int compare(Object o1, Object o2) {
            return compareNames((String) o1, (String) o2);
          }

          public int compareNames(String name1, String name2) {
            if (name1 == null) return -1;
            return name1.compareToIgnoreCase(name2);
          }
        });
      }
      // ".." is inserted after sorting so it stays on top: ["b", "A"] under "/x" becomes ["..",
      // "A", "b"]. If listEntries returned null, the cached list holds only "..", or nothing at
      // the root.
      if (!path.equals("/")) dirs.add(0, "..");

      // The list is cached before the event is posted, so a listDirs call made from the
      // main-thread handler finds it instead of posting another fetch.
      entryCache.put(path, dirs);
      EventBus.getDefault().post(new EntryEvents.EntriesLoadedEvent(path, dirs));
    } catch (RemoteException e) {
      LogUtil.error("Exception", e);
      // On failure nothing is cached and a null list is posted, which the main thread reports with
      // an error toast. The next listDirs call for that path fetches again.
      EventBus.getDefault().post(new EntryEvents.EntriesLoadedEvent(path, null));
    } finally {
      sizeFormatter.setSuspended(suspended);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFillEntries(EntryEvents.EntriesLoadedEvent event) {
    List<String> entries = event.entries;
    String path = event.path;
    if (entries != null) {
      // Only the folder still on screen is redrawn; listings for folders the user has left simply
      // stay in the cache.
      if (path.equals(currentDir)) {
        showDir(path);
      }
    } else {
      Toast.makeText(
          this,
          MessageBuilder.create(this, R.string.message_error_loading_folder_listings_from_dropbox)
              .param("cloud_name", getString(R.string.cloud_name))
              .build(),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected boolean isWritable(String dir) {
    // Paths of length 0 or 1, such as "/", are the remote root and are writable only in the pro
    // version; a path such as "/Photos" is always writable.
    if (dir.length() <= 1) {
      return LicenseManager.getInstance().isProVersion();
    } else {
      return true;
    }
  }

  @Override
  protected CharSequence getUnwriteableMessage() {
    return MessageBuilder
        .create(this, R.string.message_only_pro_version_can_sync_remote_root_folder)
        .param("cloud_name", getString(R.string.cloud_name))
        .build();
  }

  @Override
  protected void createFolder(String currentDir, String folderName) {
    showProgress();
    EventBus.getDefault().post(new SubdirEvents.CreateSubdirRequest(currentDir, folderName));
  }

  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onCreateSubdir(SubdirEvents.CreateSubdirRequest req) {
    String parentPath = req.parentPath;
    String folderName = req.name;

    String path;
    // Joins parent and name with exactly one slash: "/" + "a" gives "/a", and "/docs" + "a" gives
    // "/docs/a". A null name targets the parent itself.
    if (folderName == null) {
      path = parentPath;
    } else if (parentPath.endsWith("/")) {
      path = parentPath + folderName;
    } else {
      path = parentPath + "/" + folderName;
    }

    try {
      remoteClient.createDirectory(path);

      // clear cached result for parent path
      entryCache.remove(parentPath);

      // reload
      listDirs(parentPath);

      EventBus.getDefault().post(new SubdirEvents.SubdirCreatedEvent(true));
    } catch (RemoteException e) {
      LogUtil.error("Cannot create remote folder {}", path, e);
      EventBus.getDefault().post(new SubdirEvents.SubdirCreatedEvent(false));
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSubdirCreated(SubdirEvents.SubdirCreatedEvent event) {
    // The wait dialog is closed after both success and failure.
    hideProgress();
    if (event.success) {
      showDir(currentDir);
    } else {
      Toast
          .makeText(this, MessageBuilder
                  .create(this, R.string.message_cannot_create_new_dropbox_folder)
                  .param("cloud_name", getString(R.string.cloud_name))
                  .build(),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  private void showProgress() {
    // At most one wait dialog exists at a time. If creating or showing it throws, the field is
    // reset and no dialog is shown.
    if (waitDialog == null) {
      try {
        waitDialog = new WaitDialog(this);
        waitDialog.setMessage(getString(R.string.message_please_wait));
        waitDialog.show();
      } catch (Exception e) {
        waitDialog = null;
        return;
      }
    }
  }

  private void hideProgress() {
    // Dismiss errors are ignored and the field is always cleared, so the next showProgress builds
    // a new dialog.
    if (waitDialog != null) {
      try {
        waitDialog.dismiss();
      } catch (Exception e) {
      }
      waitDialog = null;
    }
  }


  /**
   * Progress dialog that ignores the back button, so it stays up until hideProgress runs.
   */
  private static class WaitDialog extends ProgressDialog {
    public WaitDialog(Context context) {
      super(context);
    }

    public void onBackPressed() {
      // no op
    }
  }


  /**
   * Events for the listing round trip. A null entries list in EntriesLoadedEvent means the fetch
   * failed.
   */
  public static class EntryEvents {
    public static class FetchEntriesRequest {
      String path;
      FetchEntriesRequest(String path) {
        this.path = path;
      }
    }

    public static class EntriesLoadedEvent {
      String path;
      List<String> entries;
      EntriesLoadedEvent(String path, List<String> entries) {
        this.path = path;
        this.entries = entries;
      }
    }
  }

  /**
   * Events for folder creation: the request carries the parent path and the new name, and the
   * result carries only a success flag.
   */
  public static class SubdirEvents {
    public static class CreateSubdirRequest {
      String parentPath;
      String name;
      CreateSubdirRequest(String parentPath, String name) {
        this.parentPath = parentPath;
        this.name = name;
      }
    }

    public static class SubdirCreatedEvent {
      boolean success;
      SubdirCreatedEvent(boolean success) {
        this.success = success;
      }
    }
  }
}
