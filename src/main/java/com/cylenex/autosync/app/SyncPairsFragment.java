/*
 * Shows the user's sync pairs as a draggable list, with an autosync switch as a header row and a
 * status footer, and starts the pair editor for adding and editing. The pair list is loaded in
 * onCreate and kept across view rebuilds, since the instance is retained. SyncPairsAdapter maps
 * adapter positions onto that list with a one-row offset for the header. Results from the editor
 * are written back into the list and saved. A background check for missing folders posts a
 * FolderExistenceEvent, which the main thread applies to the pairs before redrawing. Event bus and
 * preference listeners are registered in onCreateView and dropped in onDestroyView, so the two
 * must stay paired.
 */
package com.cylenex.autosync.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.cylenex.logging.L;
import com.cylenex.autosync.util.AsyncExec;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cylenex.autosync.applock.AppLocker;
import com.cylenex.autosync.applock.AppLockActivity;
import com.cylenex.onesyncv2.R;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.syncpairs.SyncPairEditActivity;
import com.cylenex.autosync.util.SystemInfo;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also listens to default shared preferences so that an outside change to the autosync setting
 * redraws the header row.
 */
public class SyncPairsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @BindView(R.id.syncPairsLocking) ViewGroup mLockPanel;

    @BindView(R.id.syncPairsRecyclerView) RecyclerView mSyncPairsRecyclerView;

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView; it clears
     * mLockPanel and mSyncPairsRecyclerView there.
     */
    private Unbinder unbinder;

    /**
     * The single in-memory list behind the adapter; list index i is shown at adapter position i +
     * 1 because the header takes position 0. Every change to order, content or enabled state is
     * saved back through FolderPair.Companion.saveFolderPairs.
     */
    private ArrayList<FolderPair> syncPairs;
    private SyncPairsAdapter adapter;
    /**
     * The adapter actually set on the RecyclerView; it wraps adapter so the drag manager can move
     * rows.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager wrapperManager;
    /**
     * The pair the editor was last opened for, or null when adding; onActivityResult uses it to
     * decide between replacing and appending.
     */
    private FolderPair selectedSyncPair;
    private MenuItem syncMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, onCreate runs once and syncPairs survives configuration
        // changes while the view is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Copied into a new ArrayList so reordering and edits work on a list owned by this
        // fragment.
        syncPairs = new ArrayList<>(FolderPair.getAll());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ttx_syncpairs_fragment, container, false);
        unbinder = ButterKnife.bind(this, v);

        // set up the RecyclerView
        setupRecyclerView();
        // Must come after setupRecyclerView, which creates the adapter that refreshFooter
        // notifies.
        refreshFooter();

        if (savedInstanceState != null) {
            // The array holds five strings in the order written by onSaveInstanceState: id, local
            // folder, remote folder, sync method name, enabled flag.
            final String[] sel = savedInstanceState.getStringArray("selectedPair");
            if (sel != null && sel.length == 5) {
                try {
                    long id = Long.valueOf(sel[0]);
                    String localFolder = sel[1];
                    String remoteFolder = sel[2];
                    SyncMethod syncMethod = SyncMethod.valueOf(sel[3]);
                    boolean syncEnabled = Boolean.valueOf(sel[4]);

                    // Looks up the saved id in the current list so the restored selection is the
                    // same object that indexOf finds in onActivityResult.
                    FolderPair syncPair = null;
                    for (FolderPair sp : syncPairs) {
                        if (sp.getId() == id) {
                            syncPair = sp;
                            break;
                        }
                    }
                    // An id missing from the list rebuilds a detached pair for the first remote
                    // account; indexOf will not find it, so an editor result appends it as new.
                    if (syncPair == null) {
                        syncPair = new FolderPair(RemoteAccount.Companion.getFirstAccount());
                        syncPair.setLocalFolder(localFolder);
                        syncPair.setRemoteFolder(remoteFolder);
                        syncPair.setSyncMethod(syncMethod);
                        syncPair.setEnabled(syncEnabled);
                    } else if (!syncPair.getLocalFolder().equals(localFolder) ||
                            !syncPair.getRemoteFolder().equals(remoteFolder) ||
                            syncPair.getSyncMethod() != syncMethod ||
                            syncPair.isEnabled() != syncEnabled) {
                        L.error("SyncPairsFragment.onCreateView: mSelectedPair mismatch, selPair={} found syncpair={}", sel, syncPair);
                        syncPair = null;
                    }
                    selectedSyncPair = syncPair;

                } catch (IllegalArgumentException e) {
                    // do nothing
                }
            }
        }

        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

        // A second registration is reported to Crashlytics as a non-fatal and skipped, instead of
        // registering this subscriber again.
        if (EventBus.getDefault().isRegistered(this)) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        } else {
            EventBus.getDefault().register(this);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Must mirror the registrations in onCreateView; otherwise events and preference callbacks
        // would reach a fragment whose views are unbound.
        EventBus.getDefault().unregister(this);
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the fields that onCreateView checks, as plain strings, so the selection
        // survives a view rebuild.
        if (selectedSyncPair != null) {
            String[] sel = { Long.toString(selectedSyncPair.getId()), selectedSyncPair.getLocalFolder(),
                    selectedSyncPair.getRemoteFolder(), selectedSyncPair.getSyncMethod().name(),
                    selectedSyncPair.isEnabled() ? "true" : "false" };
            outState.putStringArray("selectedPair", sel);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ttx_main_menu, menu);
        // Kept so onSyncStateChanged can refresh the sync item's state later.
        syncMenuItem = menu.findItem(R.id.syncMenu);
        SyncMenuItemUpdater.INSTANCE.update(syncMenuItem);

        if (SystemInfo.instance().isPremium()) {
            menu.removeItem(R.id.upgrade);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Adapter position 0 is the header holding the autosync switch; rebinding it re-reads the
        // setting.
        if (key.equals("PREF_AUTOSYNC_ENABLED")) {
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the app lock is engaged, only the lock panel is shown; INVISIBLE keeps the list's
        // layout space.
        if (AppLocker.INSTANCE.isUnlocked()) {
            mLockPanel.setVisibility(View.INVISIBLE);
            mSyncPairsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mLockPanel.setVisibility(View.VISIBLE);
            mSyncPairsRecyclerView.setVisibility(View.INVISIBLE);
        }

        // The folder check reads the file system and queries the remote service, so it runs off
        // the main thread and reports back via FolderExistenceEvent.
        AsyncExec.INSTANCE.execute(new org.greenrobot.eventbus.util.AsyncExecutor.RunnableEx() {
            @Override
            public void run() throws Exception {
                validateFolderExistence();
            }
        });
    }

    @OnClick(R.id.unlockButton)
    void doUnlock() {
        Intent intent = new Intent(getActivity(), AppLockActivity.class);
        // Asks the lock screen to allow cancelling.
        intent.putExtra("cancelable", true);
        startActivity(intent);
    }

    private void validateFolderExistence() {
        L.debug("Validating sync pair folder existence");
        // Works on an array copy so the main thread can replace or change syncPairs while the loop
        // runs.
        final FolderPair[] pairs = syncPairs.toArray(new FolderPair[0]);
        // Two flags per pair: local at 2i, remote at 2i + 1; for 3 pairs the array has 6 entries
        // and entry 4 is the third pair's local flag.
        boolean[] folderErrors = new boolean[pairs.length * 2];

        // either folder not exist -> shows up in the error result
        // can't verify server folder existence -> just assume the folder does not have error

        for (int i = 0; i < pairs.length; i++) {
            // Checked on every iteration, because each remote lookup can be slow and the fragment
            // may be detached meanwhile.
            if (getContext() == null) {
                L.debug("Validating sync pair folder existence - CANCELLED");
                return; // UI has been destroyed
            }

            FolderPair syncPair = pairs[i];
            File f = new File(syncPair.getLocalFolder());
            folderErrors[i * 2] = !f.exists();

            try {
                // A null result from findEntry counts as a missing remote folder.
                folderErrors[i * 2 + 1] = syncPair.getRemoteAccount().getConnection().findEntry(syncPair.getRemoteFolder()) == null;
            } catch (Exception e) {
                L.warn("Failed to check remote folder existence {}", syncPair.getRemoteFolder(), e);
                folderErrors[i * 2 + 1] = false;
            }
        }

        EventBus.getDefault().post(new FolderExistenceEvent(folderErrors, pairs));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowFolderExistenceErrorMessages(FolderExistenceEvent event) {
        L.debug("Validating sync pair folder existence - update UI");
        if (getContext() == null) {
            return; // UI has been destroyed
        }
        // The length check compares the flag count with twice the current list size; with 3 pairs
        // checked and one deleted since, 6 is not 4, so the results are dropped.
        if (event.folderErrors == null || event.folderErrors.length != syncPairs.size() * 2) {
            L.debug("Validating sync pair folder existence - data mismatch, discard results");
            return; // user has changed data since events were sent
        }

        for (int i = 0; i < syncPairs.size(); i++) {
            // Errors are written onto the pair objects that were checked, taking each one's two
            // flags from the same index.
            FolderPair syncPair = event.pairs[i];
            syncPair.setLocalFolderError(event.folderErrors[i * 2] ? getString(R.string.message_folder_does_not_exist) : null);
            syncPair.setRemoteFolderError(event.folderErrors[i * 2 + 1] ? getString(R.string.message_folder_does_not_exist) : null);
        }

        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStateChanged(SyncState.StartStopEvent event) {
        SyncMenuItemUpdater.INSTANCE.update(syncMenuItem);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddSyncPairAction(AddSyncPairEvent event) {
        addSyncPair();
    }

    /**
     * Reloads because a removed account changes which stored pairs exist; errors from an earlier
     * check are not re-applied here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountLogout(AppEvents.RemoteAccountRemoved event) {
        // reload pairs
        syncPairs = new ArrayList<>(FolderPair.getAll());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the pair editor; result 101 returns an edited or new pair, and 102 asks
        // to delete the selected pair.
        switch (requestCode) {
            case 100:
                switch (resultCode) {
                    case 101:
                        int position;
                        if (selectedSyncPair == null) {
                            position = -1;
                        } else {
                            // indexOf runs before selectedSyncPair is replaced by the parsed copy,
                            // so the old object's slot is found.
                            position = syncPairs.indexOf(selectedSyncPair);
                        }
                        // The editor returns the whole edited pair as JSON.
                        selectedSyncPair = FolderPair.Companion.fromJson(data.getStringExtra("folderPair"));
                        // Error texts are cleared; they belonged to the folders before the edit.
                        selectedSyncPair.setLocalFolderError(null);
                        selectedSyncPair.setRemoteFolderError(null);

                        if (position < 0) {
                            syncPairs.add(selectedSyncPair);
                            // After the append the new pair's list index is size - 1, which is
                            // adapter position size; for example, 2 pairs grow to 3 and row 3 is
                            // inserted.
                            adapter.notifyItemInserted(syncPairs.size()); // +1 for the header item
                            // The footer's text depends on the pair count, so it is redrawn
                            // whenever a pair is added or removed.
                            refreshFooter();
                        } else {
                            syncPairs.set(position, selectedSyncPair);
                            // Example: a pair at list index 2 is redrawn at adapter position 3.
                            adapter.notifyItemChanged(position + 1); // +1 for the header item
                        }
                        FolderPair.Companion.saveFolderPairs(syncPairs);
                        break;
                    case 102:
                        position = syncPairs.indexOf(selectedSyncPair);
                        // A selection not in the list (for example, a new pair not yet saved)
                        // makes delete a no-op.
                        if (position >= 0) {
                            syncPairs.remove(position);
                            adapter.notifyItemRemoved(position + 1); // +1 for the header item

                            refreshFooter();
                            FolderPair.Companion.saveFolderPairs(syncPairs);
                        }
                        break;
                }
                break;
        }
    }

    public void addSyncPair() {
        if (getContext() == null) {
            L.error("SyncPairsFragment.doAddSyncPair: getContext() == null !!");
            return;
        }

        // Without premium, a pair can be added only while the list is empty; otherwise the call
        // does nothing.
        if (SystemInfo.instance().isPremium() || syncPairs.size() < 1) {
            // A null selection makes onActivityResult treat the returned pair as new and append
            // it.
            selectedSyncPair = null;
            Intent intent = new Intent(getContext(), SyncPairEditActivity.class);
            intent.putExtra("syncMethod", 0);
            intent.putExtra("syncEnabled", true);
            startActivityForResult(intent, 100);
        }
    }

    void editSyncPair(FolderPair syncPair) {
        // Remembered so the editor's result replaces or deletes this pair.
        selectedSyncPair = syncPair;
        Intent intent = new Intent(getContext(), SyncPairEditActivity.class);
        // The whole pair goes as JSON, plus its separate fields and current error texts.
        intent.putExtra("folderPair", syncPair.toJson2());
        intent.putExtra("syncPairId", syncPair.getId());
        intent.putExtra("localFolder", syncPair.getLocalFolder());
        intent.putExtra("localFolderErrorMessage", syncPair.getLocalFolderError());
        intent.putExtra("remoteFolder", syncPair.getRemoteFolder());
        intent.putExtra("remoteFolderErrorMessage", syncPair.getRemoteFolderError());
        intent.putExtra("syncMethod", syncPair.getSyncMethod());
        intent.putExtra("syncEnabled", syncPair.isEnabled());
        intent.putExtra("existingSyncPair", true);
        startActivityForResult(intent, 100);
    }

    /**
     * Loads the pairs again (MainActivity calls this off the main thread); the list is updated on
     * the main thread.
     */
    public void reload() {
        // The read happens on the calling thread; only the list swap and redraw are posted to the
        // view's thread.
        final ArrayList<FolderPair> pairs = new ArrayList<>(FolderPair.getAll());
        View view = getView();
        // With no view the reload is dropped; onCreate loads the list again only for a new
        // instance.
        if (view == null) return;
        view.post(() -> {
            syncPairs = pairs;
            adapter.notifyDataSetChanged();
            // The reloaded pairs carry no folder errors yet: check them again.
            AsyncExec.INSTANCE.execute(() -> validateFolderExistence());
        });
    }

    public void scrollToTop() {
        // The null check covers calls made while no view is bound.
        if (mSyncPairsRecyclerView != null) mSyncPairsRecyclerView.scrollToPosition(0);
    }

    private void setupRecyclerView() {
        mSyncPairsRecyclerView.setLayoutManager(new LinearLayoutManager(mSyncPairsRecyclerView.getContext()));

        adapter = new SyncPairsAdapter();

        // wrap & configure recycler view manager
        wrapperManager = new RecyclerViewDragDropManager();
        // Drag starts on long press only, so a normal tap still reaches the item click listener
        // that opens the editor.
        wrapperManager.setInitiateOnLongPress(true);
        wrapperManager.setInitiateOnMove(false);
        wrappedAdapter = wrapperManager.createWrappedAdapter(adapter);

        mSyncPairsRecyclerView.setAdapter(wrappedAdapter);

        final DraggableItemAnimator animator = new DraggableItemAnimator();
        mSyncPairsRecyclerView.setItemAnimator(animator);

        // Attached after the wrapped adapter and animator are set on the RecyclerView.
        wrapperManager.attachRecyclerView(mSyncPairsRecyclerView);

        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, FolderPair syncPair) {
                editSyncPair(syncPair);
            }
        });
    }

    private void refreshFooter() {
        // Example: with 3 pairs the rows are header 0, pairs 1 to 3 and footer 4, so position 4 is
        // redrawn.
        adapter.notifyItemChanged(syncPairs.size() + 1); // footer follows the header item and all sync pairs
    }

    interface ItemClickListener {
        void onItemClick(View v, int pos, FolderPair sp);
    }

    /**
     * Lays out one header row, then one row per pair, then one footer row; view types 1, 0 and 2
     * tell them apart. It also answers the drag manager's questions, keeping header and footer
     * fixed.
     */
    class SyncPairsAdapter extends RecyclerView.Adapter<SyncPairsAdapter.SyncPairViewHolder>
            implements DraggableItemAdapter<SyncPairsAdapter.SyncPairViewHolder> {
        @Override
        public long getItemId(int position) {
            // Stable ids are on, so header and footer get fixed negative ids and pair rows use the
            // pair's own id.
            if (position == 0)
                return -1; // header item
            if (position <= syncPairs.size())
                return syncPairs.get(position - 1).getId();
            return -2; // footer item
        }

        @Override
        public int getItemCount() {
            return syncPairs.size() + 2; // header item + footer item
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return 1;
            if (position <= syncPairs.size())
                return 0;
            return 2;
        }

        @Override
        public SyncPairViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SyncPairViewHolder viewHolder = null;
            // Any type outside 0 to 2 leaves the holder null; getItemViewType returns only these
            // three.
            switch (viewType) {
                case 0:
                    viewHolder = createItemViewHolder(parent);
                    break;
                case 1:
                    viewHolder = createHeaderViewHolder(parent);
                    break;
                case 2:
                    viewHolder = createFooterViewHolder(parent);
                    break;
            }
            return viewHolder;
        }

        private SyncPairViewHolder createItemViewHolder(ViewGroup parent) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.ttx_syncpair_item, parent, false);
            final SyncPairViewHolder holder = new SyncPairViewHolder(v, 0);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // holder.syncPair is the pair last bound to this row, so the click edits
                        // the pair currently shown.
                        itemClickListener.onItemClick(view, holder.getAdapterPosition(), holder.syncPair);
                    }
                }
            });
            return holder;
        }

        private SyncPairViewHolder createHeaderViewHolder(ViewGroup parent) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.ttx_syncpairs_header, parent, false);
            return new SyncPairViewHolder(v, 1);
        }

        private SyncPairViewHolder createFooterViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ttx_syncpairs_footer, parent, false);
            return new SyncPairViewHolder(v, 2);
        }

        @Override
        public void onBindViewHolder(SyncPairViewHolder holder, int position) {
            if (position == 0) {
                bindHeaderViewHolder(holder);
            } else if (position > syncPairs.size()) {
                bindFooterViewHolder(holder);
            } else {
                final FolderPair syncPair = syncPairs.get(position - 1);
                holder.syncPair = syncPair;

                holder.localFolderText.setText(syncPair.getLocalFolder());
                holder.localFolderErrorText.setText(syncPair.getLocalFolderError());
                if (syncPair.getLocalFolderError() != null) {
                    holder.localFolderErrorText.setVisibility(View.VISIBLE);
                } else {
                    holder.localFolderErrorText.setVisibility(View.GONE);
                }

                String remoteFolder = syncPair.getRemoteFolder();
                // A remote folder of "/" is shown as a phrase naming the whole cloud instead of
                // the bare path.
                if (remoteFolder.equals("/")) {
                    CharSequence msg = Phrase.from(getContext(), R.string.label_the_whole_dropbox)
                            .put("cloud_name", getContext().getString(R.string.cloud_name))
                            .format();
                    holder.remoteFolderText.setText(msg);
                } else {
                    holder.remoteFolderText.setText(remoteFolder);
                }

                holder.remoteFolderErrorText.setText(syncPair.getRemoteFolderError());
                if (syncPair.getRemoteFolderError() != null) {
                    holder.remoteFolderErrorText.setVisibility(View.VISIBLE);
                } else {
                    holder.remoteFolderErrorText.setVisibility(View.GONE);
                }

                holder.syncMethodText.setText(SyncMethod.getLabel(getContext(), syncPair.getSyncMethod()));

                // The old listener is removed before setChecked, so a recycled row's listener for
                // another pair does not fire and save a wrong value.
                holder.enabledSwitch.setOnCheckedChangeListener(null);
                holder.enabledSwitch.setChecked(syncPair.isEnabled());
                holder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Changes the shared object inside syncPairs, so the save right after
                        // writes the new state.
                        syncPair.setEnabled(isChecked);
                        FolderPair.Companion.saveFolderPairs(syncPairs);
                    }
                });

                // update background color
                int flags = holder.getDragStateFlags();
                if ((flags & 0x80000000) != 0) {
                    final int[] ta;
                    if ((flags & 2) != 0) {
                        ta = new int[] { R.attr.cardDraggingBackgroundColor };
                    } else {
                        ta = new int[] { R.attr.cardNormalBackgroundColor };
                    }

                    // The color comes from the current theme's attribute; the second getColor
                    // argument is only used if the theme does not define it.
                    TypedArray array = getContext().obtainStyledAttributes(ta);
                    int color = array.getColor(0, 0xff_ffff00);
                    // TypedArray must be recycled after reading.
                    array.recycle();
                    holder.cardContent.setBackgroundColor(color);
                }
            }
        }

        private void bindHeaderViewHolder(SyncPairViewHolder holder) {
            // Same pattern as the item switch: detach the listener before setting the stored
            // value.
            holder.autosyncSwitch.setOnCheckedChangeListener(null);
            holder.autosyncSwitch.setChecked(SyncConditions.INSTANCE.isAutosyncEnabled());
            holder.autosyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // don't trigger "PREF_AUTOSYNC_ENABLED" change listener
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // The listener is detached only around the write, so the header does not
                    // redraw while its own switch is being toggled; outside writes still reach
                    // onSharedPreferenceChanged.
                    sp.unregisterOnSharedPreferenceChangeListener(SyncPairsFragment.this);
                    SyncConditions.INSTANCE.setAutosyncEnabled(isChecked);
                    sp.registerOnSharedPreferenceChangeListener(SyncPairsFragment.this);

                    // Changing the setting also reschedules automatic sync.
                    SyncScheduler.INSTANCE.updateAutosyncScheduleAsync();
                }
            });
        }

        private void bindFooterViewHolder(SyncPairViewHolder holder) {
            // All four footer variants are hidden first so a recycled footer never shows two at
            // once.
            holder.singleItemFooter.setVisibility(View.GONE);
            holder.multiItemsFooter.setVisibility(View.GONE);
            holder.emptyListFooter.setVisibility(View.GONE);
            holder.needUpgradeFooter.setVisibility(View.GONE);

            // More than one pair shows the many-items footer; none shows the empty-list footer.
            // Exactly one shows the single-item footer with premium and the upgrade footer without
            // it, matching the one-pair limit in addSyncPair.
            if (syncPairs.size() > 1) {
                holder.multiItemsFooter.setVisibility(View.VISIBLE);
            } else if (syncPairs.size() == 0) {
                holder.emptyListFooter.setVisibility(View.VISIBLE);
            } else if (SystemInfo.instance().isPremium()) {
                holder.singleItemFooter.setVisibility(View.VISIBLE);
            } else {
                holder.needUpgradeFooter.setVisibility(View.VISIBLE);
            }
        }

        private ItemClickListener itemClickListener;

        SyncPairsAdapter() {
            // Stable ids are set in the constructor, before the adapter is attached to the
            // RecyclerView.
            setHasStableIds(true);
        }

        void setItemClickListener(ItemClickListener listener) {
            itemClickListener = listener;
        }

        /**
         * One holder class for all three row kinds; the constructor fills only the fields for its
         * view type, so the others stay null.
         */
        class SyncPairViewHolder extends AbstractDraggableItemViewHolder {
            // item
            FolderPair syncPair;
            View cardContent;
            TextView localFolderText;
            TextView remoteFolderText;
            TextView syncMethodText;
            SwitchCompat enabledSwitch;
            TextView localFolderErrorText;
            TextView remoteFolderErrorText;

            // header
            TextView autosyncLabel;
            SwitchCompat autosyncSwitch;

            // footer
            View singleItemFooter;
            View multiItemsFooter;
            View emptyListFooter;
            View needUpgradeFooter;

            SyncPairViewHolder(View itemView, int viewType) {
                super(itemView);
                switch (viewType) {
                    case 0:
                        bindItemViews(itemView);
                        break;
                    case 1:
                        bindAutosyncViews(itemView);
                        break;
                    case 2:
                        bindFooterViews(itemView);
                        break;
                }
            }

            private void bindItemViews(View itemView) {
                cardContent = itemView.findViewById(R.id.cardContent);
                localFolderText = (TextView) itemView.findViewById(R.id.syncPairLocalFolder);
                remoteFolderText = (TextView) itemView.findViewById(R.id.syncPairRemoteFolder);
                syncMethodText = (TextView) itemView.findViewById(R.id.syncPairMethod);
                enabledSwitch = (SwitchCompat) itemView.findViewById(R.id.syncPairEnabled);
                localFolderErrorText = (TextView) itemView.findViewById(R.id.syncPairLocalFolderErrorMessage);
                remoteFolderErrorText = (TextView) itemView.findViewById(R.id.syncPairRemoteFolderErrorMessage);

                // Light themes get dark icons and any other theme gets light ones.
                boolean isLightTheme = SyncSettings.getInstance().getTheme() == SyncSettings.Theme.LIGHT_THEME;
                int deviceIconId = isLightTheme ? R.drawable.ttx_ic_device_dark : R.drawable.ttx_ic_device_light;
                localFolderText.setCompoundDrawablesWithIntrinsicBounds(deviceIconId, 0, 0, 0);

                int cloudIconId = isLightTheme ? R.drawable.ttx_ic_cloud_dark : R.drawable.ttx_ic_cloud_light;
                remoteFolderText.setCompoundDrawablesWithIntrinsicBounds(cloudIconId, 0, 0, 0);

                int iconId = isLightTheme ? R.drawable.ttx_ic_sync_method_dark : R.drawable.ttx_ic_sync_method_light;
                syncMethodText.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            }

            private void bindAutosyncViews(View itemView) {
                autosyncLabel = (TextView) itemView.findViewById(R.id.syncPairAutosyncLabel);
                autosyncSwitch = (SwitchCompat) itemView.findViewById(R.id.syncPairAutosyncSwitch);

                boolean isLightTheme = SyncSettings.getInstance().getTheme() == SyncSettings.Theme.LIGHT_THEME;
                int clockIconId = isLightTheme ? R.drawable.ttx_ic_clock_dark : R.drawable.ttx_ic_clock_light;
                autosyncLabel.setCompoundDrawablesWithIntrinsicBounds(clockIconId, 0, 0, 0);
            }

            private void bindFooterViews(View itemView) {
                singleItemFooter = itemView.findViewById(R.id.syncpairs_footer_single_item);
                multiItemsFooter = itemView.findViewById(R.id.syncpairs_footer_multi_items);
                emptyListFooter = itemView.findViewById(R.id.syncpairs_footer_empty_list);
                needUpgradeFooter = itemView.findViewById(R.id.syncpairs_footer_need_upgrade);

                TextView intro = (TextView) itemView.findViewById(R.id.message_setup_syncpair_intro);
                // The intro text has the cloud name filled into its string resource.
                intro.setText(Phrase.from(itemView, R.string.message_setup_syncpair_intro)
                        .put("cloud_name", getString(R.string.cloud_name)).format());

                Button button = (Button) itemView.findViewById(R.id.addSyncPair);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the same premium limit as the menu and event routes.
                        addSyncPair();
                    }
                });

                button = (Button) itemView.findViewById(R.id.upgradeButton);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            startActivity(new Intent(activity, UpgradeActivity.class));
                        }
                    }
                });
            }
        }

        @Override
        public boolean onCheckCanStartDrag(SyncPairViewHolder holder, int position, int x, int y) {
            // Only pair rows can be dragged; header position 0 and the footer at size + 1 cannot.
            return position > 0 && position <= syncPairs.size();
        }

        @Override
        public boolean onCheckCanDrop(int position, int flags) {
            return true;
        }

        @Override
        public void onItemDragStarted(int position) {
            // Rebinding every row lets onBindViewHolder apply the dragging or normal background.
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            if (fromPosition != toPosition) {
                // Adapter positions are turned into list indexes by subtracting one; moving from 1
                // to 3 removes index 0 and inserts it at index 2.
                FolderPair syncPair = syncPairs.remove(fromPosition - 1); // adjust pos
                syncPairs.add(toPosition - 1, syncPair); // adjust pos
                // The new order is saved right away, so it persists without waiting for the drag
                // to finish.
                FolderPair.Companion.saveFolderPairs(syncPairs);
            }
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(SyncPairViewHolder holder, int position) {
            // Keeps drops within positions 1 to size, so the header and footer cannot be
            // displaced.
            return new ItemDraggableRange(1, syncPairs.size());
        }
    }

    public static class FolderExistenceEvent {
        /**
         * Two flags per pair, as laid out in validateFolderExistence; true means that folder was
         * not found.
         */
        boolean[] folderErrors;
        // The pairs that were checked, in the order of the flags.
        FolderPair[] pairs;

        FolderExistenceEvent(boolean[] folderErrors, FolderPair[] pairs) {
            this.folderErrors = folderErrors;
            this.pairs = pairs;
        }
    }

    /**
     * An empty marker event; onAddSyncPairAction calls addSyncPair when it arrives on the main
     * thread.
     */
    public static class AddSyncPairEvent {}
}
