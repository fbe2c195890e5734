/*
 * Local-folder variant of the directory chooser, working in one of two modes picked by
 * StorageVolumes.useStorageVolumes(): a storage-volume list at root "" or a plain file system
 * rooted at "/". loadEntries builds the entry list, caches it and posts a FillEntriesEvent, whose
 * handler then checks write access for the current folder. Entering an unwritable volume from the
 * list first asks the user for access; the answer arrives in onActivityResult, which stores the
 * granted tree URI and only then enters the volume. Shared state (current path, pending volume,
 * writable cache and flags) lives in the inherited state object.
 */
package com.cylenex.autosync.dirchooser;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.FsUtils;
import com.cylenex.autosync.util.ProgressBarHelper;
import com.cylenex.autosync.util.Storage;
import com.cylenex.autosync.util.StorageUtils;
import com.cylenex.autosync.util.StorageVolumes;
import com.cylenex.onesyncv2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.cylenex.logging.L;

public class LocalDirChooser extends DirChooserBase {

    /**
     * A true result is stored for reuse; a false one is probed again on the next call, so access
     * granted later is picked up.
     */
    private boolean isWritableCached(String path) {
        // only positive results are cached, negative ones are checked again
        Boolean isWritable = state.writableCache.get(path);
        if (isWritable == null || isWritable == false) {
            isWritable = StorageUtils.isWritable(path);
            state.writableCache.put(path, isWritable);
        }
        return isWritable;
    }

    @Override
    protected ArrayAdapter<Object> createAdapter(List<Object> entries, Set<String> autoSyncFolders) {
        // Only the top volume list uses the volume adapter; folders inside a volume use the base
        // adapter.
        if (StorageVolumes.useStorageVolumes() && getRootPath().equals(state.currentPath)) {
            return new LocalStorageAdapter(this, entries);
        }
        else {
            return super.createAdapter(entries, autoSyncFolders);
        }
    }

    @Override
    protected void loadEntries(String path) {
        // At the volume list only mounted volumes are shown, and the event carries no error.
        if (StorageVolumes.useStorageVolumes() && getRootPath().equals(path)) {
            List<Object> storageVolumes = new ArrayList<>();
            for (Storage v : StorageVolumes.getStorageVolumes()) {
                if (TextUtils.equals(v.getState(), Environment.MEDIA_MOUNTED)) {
                    storageVolumes.add(v);
                }
            }

            getEntryCache().put(path, storageVolumes);
            EventBus.getDefault().post(new FillEntriesEvent(path, storageVolumes, null));
        }
        else {
            List<Object> dirEntries = new ArrayList<>();
            File dir = new File(path);
            // Only subdirectories are listed; if listFiles returns null (for example an unreadable
            // folder) the list stays empty rather than failing.
            File[] entries = dir.listFiles(File::isDirectory);
            if (entries != null) {
                for (File f : entries) {
                    dirEntries.add(f.getName());
                }

                // Case-insensitive sort, so "b" and "B" end up next to each other.
                Collections.sort(dirEntries, (f1, f2) -> f1.toString().compareToIgnoreCase(f2.toString()));
            }

            String emulatedStoragePath = "/storage/emulated" + "/";
            // Example: if the external storage directory is "/storage/emulated/0", its first 18
            // characters equal "/storage/emulated/", so "0" is put at the top of the listing of
            // /storage/emulated unless it was already listed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && dir.getPath().equalsIgnoreCase("/storage/emulated")) {
                // On M and higher, add the external storage directory as an entry of /storage/emulated
                String emulatedStorage = Environment.getExternalStorageDirectory().getPath();
                String oldEmulatedStoragePath = emulatedStorage.substring(0, emulatedStoragePath.length());
                if (oldEmulatedStoragePath.equalsIgnoreCase(emulatedStoragePath)) {
                    String name = emulatedStorage.substring(emulatedStoragePath.length());
                    if (!dirEntries.contains(name))
                        dirEntries.add(0, name);
                }
            }

            // ".." is inserted at index 0 after the emulated entry, so it always ends up first in
            // any non-root folder.
            if (!dir.getPath().equalsIgnoreCase(getRootPath()))
                dirEntries.add(0, "..");
            getEntryCache().put(path, dirEntries);
            EventBus.getDefault().post(new FillEntriesEvent(path, dirEntries, null));
        }
    }

    @Override
    protected void checkWriteAccess(String path) {
        // The extra handling below applies only in plain file system mode and only when the
        // current folder fails the writability test.
        super.checkWriteAccess(path);

        if (!StorageVolumes.useStorageVolumes()) {
            // Allow sync of an unwriteable folder if it's on an SD card
            if (!isSelectable(state.currentPath)) {
                File currentDir = new File(state.currentPath);
                // A stored SD card tree URI or an SD card path is enough to enable syncing even
                // though the folder failed the write test.
                if (SyncSettings.getInstance().getSdCardUri(state.currentPath) != null || FsUtils.INSTANCE.isPathOnSdCard(currentDir.getPath())) {
                    L.debug("Unwriteable folder but it's on KitKat/Lollipop SD card, allow sync {}", state.currentPath);
                    views.syncButton.setEnabled(true);
                }
                else {
                    L.debug("Unwriteable folder and it's not on KitKat/Lollipop SD card, don't allow sync {}", state.currentPath);
                }

                // Both flags are only ever raised here, never lowered, so a single successful
                // probe is remembered.
                if (!state.sdCardWritable) {
                    if (FsUtils.INSTANCE.canWriteTestFile(currentDir.getPath()))
                        state.sdCardWritable = true;
                }

                if (!state.parentWritable) {
                    if (StorageUtils.isWritable(currentDir.getParent()))
                        state.parentWritable = true;
                }
            }
        }
    }

    @Override
    protected boolean isWritable(String path) {
        if (StorageVolumes.useStorageVolumes()) {
            // storage volumes are always treated as writeable
            return true;
        }

        return isWritableCached(path);
    }

    @Override
    public void doSelect(View view) {
        Intent result = new Intent();
        // The caller reads the chosen path from the "selectedDir" extra.
        result.putExtra("selectedDir", state.currentPath);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected boolean isSelectable(String entry) {
        // An empty path, such as the volume list root "", can never be selected.
        return !TextUtils.isEmpty(entry) && isWritable(entry);
    }

    @Override
    protected CharSequence getUnwriteableMessage() {
        // No message at the volume list root, where there is no folder to sync.
        return TextUtils.isEmpty(state.currentPath) ? null : getResources().getString(R.string.message_cannot_sync_unwriteable_folder);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.debug("LocalDirChooser.onActivityResult: requestCode: {}, resultCode: {}", requestCode, resultCode);
        // 781 is the request code used by enterDirectory when launching the volume access intent.
        if (requestCode == 781) {
            if (resultCode == RESULT_OK) {
                Uri treeUri = data.getData();
                L.debug("LocalDirChooser.onActivityResult: treeUri: {}", treeUri);
                // A tree URI is only accepted when it matches the volume the user tried to enter;
                // any other choice is ignored and the list stays shown.
                if (treeUri != null && state.pendingStoragePath != null && StorageUtils.isTreeUriForPath(state.pendingStoragePath, treeUri)) {
                    // Takes persistable read and write grants so access is kept beyond this
                    // activity.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    SyncSettings.getInstance().addSdCardAccess(state.pendingVolume.getPath(), treeUri);

                    // pendingStoragePath was built as "/" plus the entry name, so dropping the
                    // first character gives the entry back, e.g. "/X" becomes "X".
                    super.enterDirectory(state.pendingStoragePath.substring(1));
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_select_local_folder);

        // The storage size of the starting path becomes the progress bar maximum, with zero
        // progress.
        int size = StorageVolumes.getSize(state.currentPath);

        ProgressBarHelper.setProgress(views.progressBar, size, 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFillEntries(FillEntriesEvent event) {
        List<Object> entries = event.entries;
        String path = event.path;
        if (entries != null) {
            // Events for a path the user has already left are ignored.
            if (path.equals(state.currentPath)) {
                checkWriteAccess(path);
            }
        }
        else {
            // A null entry list marks a failed load; the event's error text is shown instead.
            hideProgress();
            String error = event.error;
            showError(error);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks access in case an SD card grant was obtained while the activity was paused.
        if (!StorageVolumes.useStorageVolumes() && SyncSettings.getInstance().getSdCardUri(state.currentPath) != null) {
            checkWriteAccess(state.currentPath);
        }
    }

    @Override
    protected String getParentPath() {
        // Backslashes are normalized before searching for the last separator.
        String parent = state.currentPath.replace('\\', '/');
        if (StorageVolumes.useStorageVolumes()) {
            // the parent of a storage volume is the volume list
            for (Storage v : StorageVolumes.getStorageVolumes()) {
                if (TextUtils.equals(parent, v.getPath()))
                    return getRootPath();
            }
        }

        // Example: "/storage/emulated/0" gives i = 17 and parent "/storage/emulated"; "/storage"
        // gives i = 0, and a path without "/" gives -1, both yielding the root.
        int i = parent.lastIndexOf('/');
        int offset = i > 0 ? 0 : 1;
        parent = offset == 0 ? state.currentPath.substring(0, i + offset) : getRootPath();
        return parent;
    }

    @Override
    protected String getRootPath() {
        return StorageVolumes.useStorageVolumes() ? "" : "/";
    }

    @Override
    protected List<String> getStorageVolumeNames() {
        // Built once from all remote accounts, lowercased, and kept in state; accounts added
        // afterwards are not picked up here.
        if (state.accountNames == null) {
            state.accountNames = new ArrayList<>();
            for (RemoteAccount a : RemoteAccount.Companion.getAllAccounts()) {
                state.accountNames.add(a.getName().toLowerCase());
            }
        }
        return state.accountNames;
    }

    @Override
    protected void enterDirectory(String entry) {
        if (StorageVolumes.useStorageVolumes() && getRootPath().equals(state.currentPath)) {
            // We're on the storage volume list level
            String target = state.currentPath;
            // At the root "" this yields "/" plus the entry name, the form findStorageVolume
            // receives and onActivityResult later strips.
            if (!target.endsWith("/"))
                target += "/";
            target += entry;

            Storage volume = StorageVolumes.findStorageVolume(target);
            L.debug("Enter storage {}", volume);

            // Remembered so onActivityResult can check and store the grant for the right volume.
            state.pendingVolume = volume;
            state.pendingStoragePath = target;
            if (volume == null || isWritableCached(target)) {
                // no access to request, enter the folder directly
            }
            else {
                Intent intent = volume.createAccessIntent();
                if (intent != null) {
                    // Ask for access to the storage volume
                    try {
                        // Returning here leaves the chooser on the volume list until
                        // onActivityResult enters the volume.
                        startActivityForResult(intent, 781);
                        return;
                    }
                    catch (ActivityNotFoundException e) {
                        L.error("Can't launch storage access intent", e);
                    }
                }

                // Fall back to requesting access for the volume directly
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On this fallback path the directory is not entered; the user stays on the
                    // volume list.
                    String path = state.pendingVolume.getPath();
                    if (!StorageUtils.isWritable(path))
                        StorageVolumes.requestAccess(this, state.pendingVolume.getDisplayName());
                }
                return;
            }
        }
        super.enterDirectory(entry);

        // Resets the progress bar to the size of the newly entered location.
        int size = StorageVolumes.getSize(state.currentPath);
        ProgressBarHelper.setProgress(views.progressBar, size, 0);
    }

}
