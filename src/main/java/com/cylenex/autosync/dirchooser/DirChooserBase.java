package com.cylenex.autosync.dirchooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cylenex.autosync.R;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.AsyncExec;
import com.cylenex.autosync.util.Storage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base of the local folder chooser: shows the folders of state.currentPath, enters a folder on a
 * tap (".." goes up), and enables the sync (select) button only for a writable folder. Listing
 * runs off the main thread in loadEntries, which posts a FillEntriesEvent with the result.
 *
 * The menu's New folder creates a folder in the current one and enters it.
 *
 * Extras: "currentDir" (start folder), "defaultNewFolderName" (offered in the new folder dialog).
 */
public abstract class DirChooserBase extends BaseActivity {

    /**
     * What the chooser shows and has learnt; kept across recreation in the saved state where it
     * matters (the current path).
     */
    public static class State {
        public final Map<String, Boolean> writableCache = new HashMap<>();
        public String currentPath;
        public boolean sdCardWritable;
        public boolean parentWritable;
        public String pendingStoragePath;
        public Storage pendingVolume;
        public List<String> accountNames;
    }

    /**
     * The views the subclasses reach.
     */
    public static class Views {
        public Button syncButton;
        public ProgressBar progressBar;
    }

    protected final State state = new State();
    protected final Views views = new Views();
    private final Map<String, List<Object>> entryCache = Collections.synchronizedMap(new HashMap<>());
    private DirChooserBinding binding;

    protected Map<String, List<Object>> getEntryCache() {
        return entryCache;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DirChooserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        views.syncButton = binding.selectButton;
        views.progressBar = binding.progressBar;

        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        state.currentPath = extras != null ? extras.getString("currentDir") : null;
        if (state.currentPath == null) {
            state.currentPath = getRootPath();
        }

        binding.dirList.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (item == null) return;
            String entry = item instanceof Storage ? ((Storage) item).getPath().substring(1) : item.toString();
            if ("..".equals(entry)) {
                state.currentPath = getParentPath();
                showDirectory();
            } else {
                enterDirectory(entry);
            }
        });
        // Registered before the first listing starts, so its result can't be posted to no one.
        EventBus.getDefault().register(this);
        showDirectory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_NEW_FOLDER, 0, R.string.label_new_folder).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEW_FOLDER) {
            doNewDir(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the name of a new folder in the current one; the default name is offered only when
     * no listed entry has it.
     */
    public void doNewDir(View view) {
        EditText input = (EditText) LayoutInflater.from(this).inflate(R.layout.dir_chooser_new_folder, null);
        String defaultName = getIntent().getStringExtra("defaultNewFolderName");
        List<Object> entries = entryCache.get(state.currentPath);
        boolean exists = false;
        if (entries != null) for (Object e : entries) exists |= e.toString().equalsIgnoreCase(String.valueOf(defaultName));
        if (defaultName != null && !exists) {
            input.setText(defaultName);
            input.selectAll();
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.label_new_folder)
                .setView(input)
                .setPositiveButton(R.string.label_create, (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    if (name.contains(":") || name.contains(";") || name.contains("/") || name.contains("\\")) {
                        Toast.makeText(this, R.string.message_bad_folder_name, Toast.LENGTH_LONG).show();
                        return;
                    }
                    createFolder(state.currentPath, name);
                })
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    /**
     * Creates the child folder of parent and enters it.
     */
    protected void createFolder(String parent, String name) {
        File f = new File(parent, name);
        if (f.mkdirs()) {
            Toast.makeText(this, getString(R.string.message_folder_created, f.getName()), Toast.LENGTH_SHORT).show();
            entryCache.remove(parent);
            enterDirectory(name);
        } else {
            Toast.makeText(this, R.string.message_cannot_create_new_folder, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentDir", state.currentPath);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Enters the child entry of the current folder.
     */
    protected void enterDirectory(String entry) {
        String target = state.currentPath;
        if (!target.endsWith("/")) target += "/";
        state.currentPath = target + entry;
        showDirectory();
    }

    private void showDirectory() {
        binding.currentDir.setText(state.currentPath);
        binding.errorText.setVisibility(View.GONE);
        List<Object> cached = entryCache.get(state.currentPath);
        if (cached != null) {
            fillEntries(state.currentPath, cached);
            checkWriteAccess(state.currentPath);
            return;
        }
        views.progressBar.setVisibility(View.VISIBLE);
        binding.dirList.setAdapter(null);
        String path = state.currentPath;
        AsyncExec.INSTANCE.execute(() -> loadEntries(path));
    }

    /**
     * Lists path; runs off the main thread and must post a FillEntriesEvent.
     */
    protected abstract void loadEntries(String path);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntriesLoaded(FillEntriesEvent event) {
        if (event.entries != null && event.path.equals(state.currentPath)) {
            fillEntries(event.path, event.entries);
        }
    }

    private void fillEntries(String path, List<Object> entries) {
        hideProgress();
        // Folders that other pairs or accounts already use are marked.
        Set<String> used = new HashSet<>();
        String prefix = (path.endsWith("/") ? path : path + "/").toLowerCase(Locale.getDefault());
        List<String> names = getStorageVolumeNames();
        for (Object entry : entries) {
            String name = entry.toString().toLowerCase(Locale.getDefault());
            if (names.contains(name) || names.contains(prefix + name)) used.add(name);
        }
        binding.dirList.setAdapter(createAdapter(new ArrayList<>(entries), used));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected ArrayAdapter<Object> createAdapter(List<Object> entries, Set<String> autoSyncFolders) {
        return (ArrayAdapter) new DirListingAdapter(this, entries, (Set) autoSyncFolders);
    }

    /**
     * Enables the sync button for a selectable folder, else shows why it cannot be synced.
     */
    protected void checkWriteAccess(String path) {
        boolean selectable = isSelectable(path);
        views.syncButton.setEnabled(selectable);
        CharSequence message = selectable ? null : getUnwriteableMessage();
        binding.errorText.setText(message);
        binding.errorText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    protected abstract boolean isWritable(String path);

    protected boolean isSelectable(String entry) {
        return isWritable(entry);
    }

    protected abstract CharSequence getUnwriteableMessage();

    public abstract void doSelect(View view);

    public void doCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected abstract String getParentPath();

    protected abstract String getRootPath();

    /**
     * Lowercased names that are marked as in use in the listing.
     */
    protected abstract List<String> getStorageVolumeNames();

    private static final int MENU_NEW_FOLDER = 1;

    protected void hideProgress() {
        views.progressBar.setVisibility(View.GONE);
    }

    protected void showError(String error) {
        binding.errorText.setText(error);
        binding.errorText.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
    }
}
