/*
 * Lets the user browse and pick a folder in the cloud account by supplying remote folder listings
 * to the `DirChooser` base class. `listDirs` answers from a per-path cache. On a miss it returns
 * null at once and starts a background fetch that fills the cache and then calls `loadDir` again
 * if the user is still on that path. `createFolder` creates the folder remotely, drops the
 * parent's cached listing, starts a refetch and shows a progress dialog until it finishes. Whether
 * the root folder may be chosen depends on pro status, and `onStop` hides any leftover progress
 * dialog.
 */
package com.cylenex.sync.app;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import bundled.libs.common.AppLog;
import bundled.libs.common.CloudClient;
import bundled.libs.common.CloudException;
import bundled.libs.common.RemoteEntry;

import com.cylenex.sync.Drawables;
import com.cylenex.sync.Ids;
import com.cylenex.sync.Settings;
import com.cylenex.sync.Strings;
import com.cylenex.sync.SyncState;
import com.cylenex.sync.ThemeType;
import com.cylenex.util.HtmlTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteDirChooser extends DirChooser {
    /**
     * Assigned in `onCreate` and used for both listing and folder creation from background tasks.
     */
    CloudClient cloudClient;
    /**
     * Maps a remote path to its child names, sorted, with ".." first for any path other than "/".
     * Entries are written from background tasks and removed only after a folder is created under
     * that path.
     */
    Map<String, List<String>> folderCache = new HashMap<>();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before `super.onCreate`, so the client is already available to anything the base
        // class does while it is being created.
        cloudClient = CloudClient.getInstance();
        super.onCreate(savedInstanceState);
        setTitle(HtmlTemplate.of(this, Strings.label_select_dropbox_folder)
            .set("cloud_name", getString(Strings.cloud_name)).build());

        TextView titleView = (TextView) findViewById(Ids.dirChooserCurrentDir);
        // The dark cloud icon goes with the light theme and the light icon with any other theme,
        // which keeps the icon in contrast with the background.
        boolean isLightTheme = Settings.getInstance(this).getThemeType() == ThemeType.LIGHT_THEME;
        int id = isLightTheme ? Drawables.ttx_ic_cloud_dark : Drawables.ttx_ic_cloud_light;
        Configuration configuration = getResources().getConfiguration();
        // A null locale gives an empty language, so the icon falls back to the left side.
        String lang = configuration.locale != null ? configuration.locale.getLanguage() : "";
        // Java reports Hebrew as "iw". For that language the icon is placed on the right of the
        // title; every other language gets it on the left.
        if (lang.equals("iw")) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, id, 0);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses a dialog that `createFolder` may still be showing, so it does not outlive the
        // visible activity.
        hideProgress();
    }

    @Override
    protected List<String> listDirs(String path) {
        // A cache hit returns the list directly. A miss returns null right away while the fetch
        // runs, and the view is filled later by `showListing`.
        List<String> folders = folderCache.get(path);
        if (folders == null) {
            new AsyncTask<Void, Void, List<String>>() {
                protected List<String> doInBackground(Void... args) {
                    return loadListing(args);
                }

                protected void onPostExecute(List<String> folders) {
                    showListing(folders);
                }

                protected List<String> loadListing(Void... args) {
                    SyncState syncState = SyncState.getInstance(RemoteDirChooser.this);
                    // The sync pause flag is cleared for the length of the network call, and the
                    // `finally` block restores the saved value even when listing fails.
                    boolean wasPaused = syncState.isPaused();
                    syncState.setPaused(false);

                    List<String> folders = new ArrayList<>();
                    try {
                        List<RemoteEntry> remoteFiles = cloudClient.listFolder(path, true);
                        if (remoteFiles != null) {
                            for (RemoteEntry remoteFile : remoteFiles) {
                                folders.add(remoteFile.getName());
                            }
                            // Case is ignored when sorting, so "apps", "Backup" and "camera" keep
                            // that order rather than putting "Backup" first.
                            Collections.sort(folders, new Comparator<String>() {
                                @Override
                                public int compare(String s1, String s2) {
                                    return s1 == null ? -1 : s1.compareToIgnoreCase(s2);
                                }
                            });
                        }
                        // ".." is inserted after sorting, at index 0, so it always heads the list;
                        // the root "/" has no parent entry.
                        if (!path.equals("/")) {
                            folders.add(0, "..");
                        }

                        // Only successful listings are cached. On a `CloudException` the task
                        // returns null and leaves no entry, so the next `listDirs` for that path
                        // fetches again.
                        folderCache.put(path, folders);
                    } catch (CloudException e) {
                        AppLog.error("Exception", e);
                        return null;
                    } finally {
                        syncState.setPaused(wasPaused);
                    }

                    return folders;
                }

                protected void showListing(List<String> folders) {
                    super.onPostExecute(folders);
                    if (folders != null) {
                        // The result is applied only if the user is still on the folder that was
                        // requested; otherwise it just stays in the cache for a later visit.
                        if (path.equals(currentDir)) {
                            loadDir(path);
                        }
                    } else {
                        // A null result means the listing failed, and the user is told with a long
                        // toast.
                        CharSequence msg = HtmlTemplate.of(RemoteDirChooser.this, Strings.message_error_loading_folder_listings_from_dropbox)
                                                       .set("cloud_name", RemoteDirChooser.this.getString(Strings.cloud_name))
                                                       .build();
                        Toast.makeText(RemoteDirChooser.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        }
        return folders;
    }

    @Override
    protected boolean isWritable(String path) {
        // Any path longer than one character is a subfolder and is always writable; "/" (or an
        // empty path) falls through to the pro check.
        if (path.length() > 1) {
            return true;
        } else {
            // only the Pro version can sync the remote root folder
            return ProStatus.getInstance(this).isPro();
        }
    }

    @Override
    protected CharSequence getUnwriteableMessage() {
        return HtmlTemplate.of(this, Strings.message_only_pro_version_can_sync_remote_root_folder)
                           .set("cloud_name", getString(Strings.cloud_name)).build();
    }

    @Override
    protected void createFolder(String path, String folderName) {
        showProgress();

        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... args) {
                return createFolderInBackground(args);
            }

            protected void onPostExecute(Boolean result) {
                onFolderCreated(result);
            }

            protected Boolean createFolderInBackground(Void... args) {
                String newPath;
                // Adds a "/" only when one is missing: "/" plus "Docs" gives "/Docs", and
                // "/Photos" plus "Docs" gives "/Photos/Docs".
                if (path.endsWith("/")) {
                    newPath = path + folderName;
                } else {
                    newPath = path + "/" + folderName;
                }
                try {
                    cloudClient.createFolder(newPath);
                    // Drops the parent's stale listing so the new folder will appear; the
                    // following `listDirs` call then misses the cache and starts a fresh fetch.
                    folderCache.remove(path);
                    // recreate listing cache; its task starts on the UI thread
                    runOnUiThread(() -> listDirs(path));
                    return true;
                } catch (CloudException e) {
                    AppLog.error("Cannot create remote folder {}", newPath, e);
                }
                return false;
            }

            protected void onFolderCreated(Boolean result) {
                super.onPostExecute(result);
                // The dialog is hidden on both outcomes. On success the parent folder is shown
                // again; on failure a toast names the cloud service.
                hideProgress();
                if (result) {
                    loadDir(path);
                } else {
                    CharSequence msg = HtmlTemplate.of(RemoteDirChooser.this, Strings.message_cannot_create_new_dropbox_folder)
                                                   .set("cloud_name", RemoteDirChooser.this.getString(Strings.cloud_name))
                                                   .build();
                    Toast.makeText(RemoteDirChooser.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Shows at most one dialog at a time. If creating or showing it throws, the field goes back to
     * null so `hideProgress` has nothing to dismiss.
     */
    private void showProgress() {
        if (progressDialog == null) {
            try {
                progressDialog = new AppProgressDialog(this);
                progressDialog.setMessage(getString(Strings.message_please_wait));
                progressDialog.show();
            } catch (Exception e) {
                progressDialog = null;
            }
        }
    }

    /**
     * Dismiss errors are ignored, and the field is always cleared so the next `showProgress`
     * builds a new dialog.
     */
    final void hideProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
            progressDialog = null;
        }
    }
}
