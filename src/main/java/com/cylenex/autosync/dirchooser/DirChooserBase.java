package com.cylenex.autosync.dirchooser;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.AsyncExec;
import com.cylenex.autosync.util.Storage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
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
 * Extras: "currentDir" (start folder).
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
    private final Map<String, List<Object>> entryCache = new HashMap<>();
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
        showDirectory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentDir", state.currentPath);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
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

    protected void hideProgress() {
        views.progressBar.setVisibility(View.GONE);
    }

    protected void showError(String error) {
        binding.errorText.setText(error);
        binding.errorText.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
    }
}
