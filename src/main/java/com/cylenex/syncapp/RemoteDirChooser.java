/*
 * Lets the user browse and pick a folder in the cloud account, filling the base chooser's listing
 * from remote calls made on background threads. listDirectories answers from dirCache when it can.
 * Otherwise it returns null, fetches the listing in an AsyncTask, caches it and calls
 * refreshListing. createFolder creates the folder remotely, drops the parent's cache entry and
 * relists the parent. One shared progress dialog covers both kinds of work, and syncing the root
 * folder is limited to the pro version.
 */
package com.cylenex.syncapp;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import c.t.t.sh;
import c.t.t.sm;
import c.t.t.sn;

import com.cylenex.onedrive.OneDriveAccount2;
import com.cylenex.onesyncv2.R;
import com.cylenex.sync.AppTheme;
import com.cylenex.sync.SyncPairStore;
import com.cylenex.sync.SyncState;
import com.cylenex.util.MessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteDirChooser extends DirChooser {
  OneDriveAccount2 remoteClient;
  private ProgressDialog progressDialog;
  /**
   * Maps a folder path to its sorted subfolder names, with ".." first for non-root paths. It is
   * filled only by successful listings and cleared per parent by createFolder.
   */
  Map<String, List<String>> dirCache = new HashMap<String, List<String>>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Assigned before super.onCreate, so it is already set if the base class calls listDirectories
    // during creation.
    remoteClient = OneDriveAccount2.getInstance(this);
    super.onCreate(savedInstanceState);
    setTitle(MessageFormatter.from(this, R.string.label_select_dropbox_folder).putOptional("cloud_name", getString(R.string.cloud_name)).format());

    TextView currentDirView = (TextView) findViewById(R.id.dirChooserCurrentDir);

    SyncPairStore store = SyncPairStore.getInstance(this);
    boolean lightTheme = store.getAppTheme() == AppTheme.LIGHT_THEME;
    if (lightTheme) {
    }

    Configuration conf = getResources().getConfiguration();
    String lang = conf.locale != null ? conf.locale.getLanguage() : "";
    // The cloud icon goes on the right for the Hebrew code "iw" and on the left for every other
    // language, including the empty code used when there is no locale.
    if (lang.equals("iw")) {
      currentDirView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud, 0);
    } else {
      currentDirView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cloud, 0, 0, 0);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    dismissProgressDialog();
  }

  @Override
  protected List<String> listDirectories(final String path) {
    // A cache hit returns at once. On a miss the method returns null, and the listing is shown
    // later through refreshListing.
    List<String> dirs = dirCache.get(path);
    if (dirs == null) {
      showProgressDialog();
      new AsyncTask<Void, Void, List<String>>() {
        @Override
        protected List<String> doInBackground(Void... params) {
          SyncState syncState = SyncState.getInstance(RemoteDirChooser.this);
          boolean isSyncing = syncState.isSyncEnabled();
          // Sync is switched off while the listing runs, and the finally block restores the
          // previous setting whether the call succeeds or throws.
          syncState.setSyncEnabled(false);
          boolean success = false;

          List<String> dirs = new ArrayList<String>();
          try {
            // The authentication result is only logged. The listing is attempted either way, and a
            // failure there surfaces as a thrown sn.
            success = remoteClient.authenticateAndWaitForAccessToken();
            if (success) {
              sh.b("authenticateAndWaitForAccessToken() => true");
            } else {
              sh.e("authenticateAndWaitForAccessToken() => false");
            }

            List<sm> metadata = remoteClient.listFolder(path, true);
            if (metadata != null) {
              for (sm dirEntry : metadata) {
                dirs.add(dirEntry.c());
              }
              // Case-insensitive, so "apps", "Beta" and "cars" stay in that order instead of
              // "Beta" coming first.
              Collections.sort(dirs, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                  return s1.compareToIgnoreCase(s2);
                }
              });
            }

            // Inserted after sorting so the parent link stays at the top; the root "/" gets none.
            if (!path.equals("/")) dirs.add(0, "..");

            // Only reached without an exception, so failed listings are never cached and the next
            // call retries.
            dirCache.put(path, dirs);
          } catch (sn e) {
            sh.e("Exception", e);
            dirs = null;
          } finally {
            syncState.setSyncEnabled(isSyncing);
          }
          return dirs;
        }

        @Override
        protected void onPostExecute(List<String> dirs) {
          super.onPostExecute(dirs);
          dismissProgressDialog();

          if (dirs != null) {
            refreshListing(path);
          } else {
            CharSequence msg =
                MessageFormatter.from(RemoteDirChooser.this, R.string.message_error_loading_folder_listings_from_dropbox)
                    .putOptional("cloud_name", getString(R.string.cloud_name))
                    .format();
            Toast.makeText(RemoteDirChooser.this, msg, Toast.LENGTH_LONG).show();
          }
        }

      }.execute();
    }
    return dirs;
  }

  @Override
  protected boolean isSyncable(String folder) {
    // Paths of length zero or one, such as "/", need the pro version; a path like "/Photos" is
    // always allowed.
    if (folder.length() <= 1) {
      return LicenseManager.getInstance(this).isProVersion();
    }
    return true;
  }

  @Override
  protected CharSequence getUnwriteableMessage() {
    return MessageFormatter.from(this, R.string.message_only_pro_version_can_sync_remote_root_folder)
        .putOptional("cloud_name", getString(R.string.cloud_name))
        .format();
  }

  @Override
  protected void createFolder(final String parentfolder, final String folderName) {
    showProgressDialog();
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        String path;
        // Joins without doubling the slash: "/" with "Photos" gives "/Photos", and "/Docs" with
        // "Photos" gives "/Docs/Photos".
        if (parentfolder.endsWith("/")) {
          path = parentfolder + folderName;
        } else {
          path = parentfolder + "/" + folderName;
        }

        boolean success = false;
        try {
          remoteClient.createFolder(path);
          success = true;

          // Dropping the parent's entry forces the relisting below to fetch from the server, so
          // the new folder appears.
          dirCache.remove(parentfolder);
          // The listing's dialog and task start on the UI thread.
          runOnUiThread(() -> listDirectories(parentfolder));
        } catch (sn e) {
          sh.e("Cannot create remote folder {}", path, e);
          success = false;
        }
        return success;
      }

      @Override
      protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        dismissProgressDialog();

        if (success) {
          refreshListing(parentfolder);
        } else {
          CharSequence msg =
              MessageFormatter.from(RemoteDirChooser.this, R.string.message_cannot_create_new_dropbox_folder)
                  .putOptional("cloud_name", getString(R.string.cloud_name))
                  .format();
          Toast.makeText(RemoteDirChooser.this, msg, Toast.LENGTH_LONG).show();
        }
      }

    }.execute();
  }

  private void showProgressDialog() {
    if (progressDialog == null) {
      try {
        progressDialog = new AppProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_please_wait));
        progressDialog.show();
      } catch (Exception e) {
        // If the dialog cannot be created or shown, the field stays null, so the next call tries
        // again.
        progressDialog = null;
      }
    }
  }

  final void dismissProgressDialog() {
    if (progressDialog != null) {
      // Dismiss failures are ignored
      try {
        progressDialog.dismiss();
      } catch (Exception e) { }
      // Cleared even when dismiss fails, so the next showProgressDialog builds a fresh dialog.
      progressDialog = null;
    }
  }
}
