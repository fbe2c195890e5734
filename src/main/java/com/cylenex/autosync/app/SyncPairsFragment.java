package com.cylenex.autosync.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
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

import c.t.t.lv;
import c.t.t.mq;
import c.t.t.mw;
import c.t.t.my;
import c.t.t.nc;
import c.t.t.ny;
import c.t.t.ri;

import com.crashlytics.android.Crashlytics;
import com.cylenex.autosync.applock.AppLock;
import com.cylenex.autosync.applock.AppLockActivity;
import com.cylenex.onesyncv2.R;
import com.cylenex.sync.PowerSourceMonitor;
import com.cylenex.sync.SizeFormatter;
import com.cylenex.sync.SyncMethods;
import com.cylenex.sync.SyncPair;
import com.cylenex.sync.SyncSettings;
import com.cylenex.sync.remote.RemoteClient;
import com.cylenex.sync.remote.impl.RemoteClientFactory;
import com.cylenex.util.AsyncTasks;
import com.cylenex.util.MessageBuilder;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps the sync pair list, shown as one header row (adapter position 0), one row per pair
 * (positions 1..size) and one footer row (position size+1). Every adapter position used here is a
 * list index plus 1 for the header.
 */
public class SyncPairsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @BindView ViewGroup mLockPanel;

    @BindView RecyclerView mSyncPairsRecyclerView;

    private Unbinder unbinder;

    private ArrayList<SyncPair> syncPairs;
    private SyncPairsAdapter adapter;
    private RecyclerView.Adapter wrappedAdapter;
    private my wrapperManager;
    private SyncPair selectedSyncPair;
    private MenuItem syncMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained instance: onCreate runs once, so the pair list and selection survive
        // configuration changes while the views are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        syncPairs = new ArrayList<>(SyncPair.loadAll());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ttx_syncpairs_fragment, container, false);
        unbinder = ButterKnife.bind(this, v);

        // set up the RecyclerView
        setupRecyclerView();
        refreshFooter();

        // Saved selection is a 5-string array of id, local folder, remote folder, sync method and
        // "true"/"false" enabled, in the order written by onSaveInstanceState. Any other length is
        // ignored.
        if (savedInstanceState != null) {
            final String[] sel = savedInstanceState.getStringArray("selectedPair");
            if (sel != null && sel.length == 5) {
                try {
                    long id = Long.valueOf(sel[0]);
                    String localFolder = sel[1];
                    String remoteFolder = sel[2];
                    int syncMethod = Integer.valueOf(sel[3]);
                    boolean syncEnabled = Boolean.valueOf(sel[4]);

                    SyncPair syncPair = null;
                    for (SyncPair sp : syncPairs) {
                        if (sp.getId() == id) {
                            syncPair = sp;
                            break;
                        }
                    }
                    // No pair with this id exists, so this was an unsaved new pair being edited.
                    // It is rebuilt from the saved fields so the editor result still applies.
                    if (syncPair == null) {
                        RemoteClient remoteClient = RemoteClientFactory.getInstance().getRemoteClient();
                        syncPair = new SyncPair(remoteClient);
                        syncPair.setLocalFolder(localFolder);
                        syncPair.setRemoteFolder(remoteFolder);
                        syncPair.setSyncMethod(syncMethod);
                        syncPair.setEnabled(syncEnabled);
                    } else if (!syncPair.getLocalFolder().equals(localFolder) ||
                            !syncPair.getRemoteFolder().equals(remoteFolder) ||
                            syncPair.getSyncMethod() != syncMethod ||
                            syncPair.isEnabled() != syncEnabled) {
                        ny.e("SyncPairsFragment.onCreateView: mSelectedPair mismatch, selPair={} found syncpair={}", sel, syncPair);
                        // The stored pair has changed since the state was saved. The selection is
                        // dropped rather than applying the editor result to different data.
                        syncPair = null;
                    }
                    selectedSyncPair = syncPair;

                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
        }

        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

        // EventBus throws if the same subscriber is registered twice. A duplicate is logged
        // instead of crashing.
        if (EventBus.getDefault().isRegistered(this)) {
            Crashlytics.logException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        } else {
            EventBus.getDefault().register(this);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Listeners are registered in onCreateView, so they must be removed here. Otherwise a
        // retained fragment would get callbacks with unbound views.
        EventBus.getDefault().unregister(this);
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedSyncPair != null) {
            // Stored as strings in the order read back by onCreateView.
            String[] sel = { Long.toString(selectedSyncPair.getId()), selectedSyncPair.getLocalFolder(),
                    selectedSyncPair.getRemoteFolder(), Integer.toString(selectedSyncPair.getSyncMethod()),
                    selectedSyncPair.isEnabled() ? "true" : "false" };
            outState.putStringArray("selectedPair", sel);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ttx_main_menu, menu);
        syncMenuItem = menu.findItem(R.id.syncMenu);
        SyncStateMenu.update(syncMenuItem);

        if (HelpLinks.isUpgraded(getContext())) {
            menu.removeItem(R.id.upgrade);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("PREF_AUTOSYNC_ENABLED")) {
            // Only the header row at position 0 shows the autosync switch.
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // INVISIBLE keeps both views laid out while only one is shown.
        if (AppLock.isUnlocked()) {
            mLockPanel.setVisibility(View.INVISIBLE);
            mSyncPairsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mLockPanel.setVisibility(View.VISIBLE);
            mSyncPairsRecyclerView.setVisibility(View.INVISIBLE);
        }

        // Folder existence is checked again on every resume, off the main thread, because the
        // remote lookups may be slow.
        AsyncTasks.runInBackground(new ri.b() {
            @Override
            public void a() throws Exception {
                validateFolderExistence();
            }
        });
    }

    @OnClick
    void doUnlock() {
        Intent intent = new Intent(getActivity(), AppLockActivity.class);
        intent.putExtra("cancelable", true);
        startActivity(intent);
    }

    private void validateFolderExistence() {
        ny.b("Validating sync pair folder existence");
        // Two flags per pair: [2*i] is "local folder missing" and [2*i+1] is "remote folder
        // missing". With 3 pairs the array has 6 entries, and pair 1 uses entries 2 and 3.
        boolean[] folderErrors = new boolean[syncPairs.size() * 2];
        RemoteClient remoteClient = RemoteClientFactory.getInstance().getRemoteClient();

        // either folder not exist -> shows up in the error result
        // can't verify server folder existence -> just assume the folder does not have error

        for (int i = 0; i < syncPairs.size(); i++) {
            // This runs on a background thread. Checking the context on each pass stops the loop
            // once the view is gone instead of finishing remote lookups for nobody.
            if (getContext() == null) {
                ny.b("Validating sync pair folder existence - CANCELLED");
                return; // UI has been destroyed
            }

            SyncPair syncPair = syncPairs.get(i);
            File f = new File(syncPair.getLocalFolder());
            folderErrors[i * 2] = !f.exists();

            try {
                folderErrors[i * 2 + 1] = remoteClient.getFolderMetadata(syncPair.getRemoteFolder()) == null;
            } catch (Exception e) {
                ny.d("Failed to check remote folder existence {}", syncPair.getRemoteFolder(), e);
                folderErrors[i * 2 + 1] = false;
            }
        }

        EventBus.getDefault().post(new FolderExistenceEvent(folderErrors));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowFolderExistenceErrorMessages(FolderExistenceEvent event) {
        ny.b("Validating sync pair folder existence - update UI");
        // The event may arrive after the view is destroyed, since the background check can post
        // after unregister.
        if (getContext() == null) {
            return; // UI has been destroyed
        }
        // Results are indexed by position, two flags per pair. A count mismatch means pairs were
        // added, removed or reloaded while the check ran, so the flags can no longer be matched to
        // pairs.
        if (event.folderErrors == null || event.folderErrors.length != syncPairs.size() * 2) {
            ny.b("Validating sync pair folder existence - data mismatch, discard results");
            return; // user has changed data since events were sent
        }

        for (int i = 0; i < syncPairs.size(); i++) {
            SyncPair syncPair = syncPairs.get(i);
            if (event.folderErrors[i * 2]) {
                syncPair.setLocalFolderError(getString(R.string.message_folder_does_not_exist));
            }
            if (event.folderErrors[i * 2 + 1]) {
                syncPair.setRemoteFolderError(getString(R.string.message_folder_does_not_exist));
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStateChanged(SizeFormatter event) {
        SyncStateMenu.update(syncMenuItem);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddSyncPairAction(AddSyncPairEvent event) {
        addSyncPair();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountLogout(Accounts.LogoutEvent event) {
        // reload pairs
        syncPairs = new ArrayList<>(SyncPair.loadAll());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                switch (resultCode) {
                    case 101:
                        int position;
                        // A null selection means the editor was opened by addSyncPair, so a new
                        // pair is created and appended.
                        if (selectedSyncPair == null) {
                            RemoteClient remoteClient = RemoteClientFactory.getInstance().getRemoteClient();
                            selectedSyncPair = new SyncPair(remoteClient);
                            position = -1;
                        } else {
                            // A pair rebuilt from saved state is not in the list, so indexOf gives
                            // -1 and the save below appends it as a new pair.
                            position = syncPairs.indexOf(selectedSyncPair);
                        }
                        selectedSyncPair.setLocalFolder(data.getStringExtra("localFolder"));
                        selectedSyncPair.setLocalFolderError(null);
                        selectedSyncPair.setRemoteFolder(data.getStringExtra("remoteFolder"));
                        selectedSyncPair.setRemoteFolderError(null);
                        // Missing extras fall back to method -1 and disabled.
                        selectedSyncPair.setSyncMethod(data.getIntExtra("syncMethod", -1));
                        selectedSyncPair.setEnabled(data.getBooleanExtra("syncEnabled", false));

                        if (position < 0) {
                            syncPairs.add(selectedSyncPair);
                            // The new pair is at list index size-1, which is adapter position
                            // size. With 2 pairs before the add, the new row is at position 3.
                            adapter.notifyItemInserted(syncPairs.size()); // +1 for the header item
                            refreshFooter();
                        } else {
                            syncPairs.set(position, selectedSyncPair);
                            adapter.notifyItemChanged(position + 1); // +1 for the header item
                        }
                        SyncPair.saveAll(getContext(), syncPairs);
                        break;
                    // Delete result. A selection that is not in the list, such as one rebuilt from
                    // saved state, leaves the list untouched and unsaved.
                    case 102:
                        position = syncPairs.indexOf(selectedSyncPair);
                        if (position >= 0) {
                            syncPairs.remove(position);
                            adapter.notifyItemRemoved(position + 1); // +1 for the header item

                            refreshFooter();
                            SyncPair.saveAll(getContext(), syncPairs);
                        }
                        break;
                }
                break;
        }
    }

    public void addSyncPair() {
        if (getContext() == null) {
            ny.e("SyncPairsFragment.doAddSyncPair: getContext() == null !!");
            return;
        }

        // Without an upgrade only the first pair may be added, and otherwise nothing happens. The
        // footer then shows the upgrade prompt.
        if (LicenseManager.getInstance().isUpgraded() || syncPairs.size() < 1) {
            // A null selection tells onActivityResult that the editor result is a new pair.
            selectedSyncPair = null;
            Intent intent = new Intent(getContext(), SyncPairEditActivity.class);
            intent.putExtra("syncMethod", 0);
            intent.putExtra("syncEnabled", true);
            startActivityForResult(intent, 100);
        }
    }

    void editSyncPair(SyncPair syncPair) {
        // The selection is set before launching so the editor result updates this pair.
        selectedSyncPair = syncPair;
        Intent intent = new Intent(getContext(), SyncPairEditActivity.class);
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

    private void setupRecyclerView() {
        mSyncPairsRecyclerView.setLayoutManager(new LinearLayoutManager(mSyncPairsRecyclerView.getContext()));

        adapter = new SyncPairsAdapter();

        // wrap & configure recycler view manager
        wrapperManager = new my();
        wrapperManager.a(true);
        wrapperManager.b(false);
        wrappedAdapter = wrapperManager.a(adapter);

        mSyncPairsRecyclerView.setAdapter(wrappedAdapter);

        final lv animator = new lv();
        mSyncPairsRecyclerView.setItemAnimator(animator);

        wrapperManager.a(mSyncPairsRecyclerView);

        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, SyncPair syncPair) {
                editSyncPair(syncPair);
            }
        });
    }

    private void refreshFooter() {
        // With 2 pairs the footer is at position 3.
        adapter.notifyItemChanged(syncPairs.size() + 1); // footer follows the header item and all sync pairs
    }

    interface ItemClickListener {
        void onItemClick(View v, int pos, SyncPair sp);
    }

    class SyncPairsAdapter extends RecyclerView.Adapter<SyncPairsAdapter.SyncPairViewHolder>
            implements mq<SyncPairsAdapter.SyncPairViewHolder> {
        @Override
        public long getItemId(int position) {
            // Stable ids are enabled, so the header (-1) and footer (-2) need ids that no pair id
            // may reuse, and pair ids must be unique.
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
            // View types: 1 header, 0 pair, 2 footer. onCreateViewHolder and the
            // SyncPairViewHolder constructor use the same numbers.
            if (position == 0)
                return 1;
            if (position <= syncPairs.size())
                return 0;
            return 2;
        }

        @Override
        public SyncPairViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SyncPairViewHolder viewHolder = null;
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
            // An unknown view type returns null.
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
                        // The position is read at click time, since rows can move after binding.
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
                final SyncPair syncPair = syncPairs.get(position - 1);
                // Kept on the holder so the click listener reports the pair currently bound.
                holder.syncPair = syncPair;

                holder.localFolderText.setText(syncPair.getLocalFolder());
                holder.localFolderErrorText.setText(syncPair.getLocalFolderError());
                if (syncPair.getLocalFolderError() != null) {
                    holder.localFolderErrorText.setVisibility(View.VISIBLE);
                } else {
                    holder.localFolderErrorText.setVisibility(View.GONE);
                }

                String remoteFolder = syncPair.getRemoteFolder();
                // The root remote folder is shown as the whole cloud account, not as "/".
                if (remoteFolder.equals("/")) {
                    CharSequence msg = MessageBuilder.from(getContext(), R.string.label_the_whole_dropbox)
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

                holder.syncMethodText.setText(SyncMethods.getLabel(getContext(), syncPair.getSyncMethod()));

                // The listener is removed first so setChecked does not fire the previous listener.
                // On a recycled holder that listener still belongs to another pair and would save
                // the wrong value.
                holder.enabledSwitch.setOnCheckedChangeListener(null);
                holder.enabledSwitch.setChecked(syncPair.isEnabled());
                holder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        syncPair.setEnabled(isChecked);
                        SyncPair.saveAll(getContext(), syncPairs);
                    }
                });

                // update background color
                int flags = holder.a();
                if ((flags & 0x80000000) != 0) {
                    final int[] ta;
                    if ((flags & 2) != 0) {
                        ta = new int[] { R.attr.cardDraggingBackgroundColor };
                    } else {
                        ta = new int[] { R.attr.cardNormalBackgroundColor };
                    }

                    TypedArray array = getContext().obtainStyledAttributes(ta);
                    // The fallback color is used only if the theme does not define the attribute.
                    // The TypedArray must be recycled after reading.
                    int color = array.getColor(0, 0xff_ffff00);
                    array.recycle();
                    holder.cardContent.setBackgroundColor(color);
                }
            }
        }

        private void bindHeaderViewHolder(SyncPairViewHolder holder) {
            // The listener is removed first so binding the stored value is not treated as a user
            // toggle.
            holder.autosyncSwitch.setOnCheckedChangeListener(null);
            holder.autosyncSwitch.setChecked(SyncSettings.getInstance().isAutosyncEnabled());
            holder.autosyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // don't trigger "PREF_AUTOSYNC_ENABLED" change listener
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    sp.unregisterOnSharedPreferenceChangeListener(SyncPairsFragment.this);
                    SyncSettings.getInstance().setAutosyncEnabled(isChecked);
                    sp.registerOnSharedPreferenceChangeListener(SyncPairsFragment.this);

                    AppRater.recordSignificantEvent();
                    PowerSourceMonitor.update(getContext(), null);
                }
            });
        }

        private void bindFooterViewHolder(SyncPairViewHolder holder) {
            holder.singleItemFooter.setVisibility(View.GONE);
            holder.multiItemsFooter.setVisibility(View.GONE);
            holder.emptyListFooter.setVisibility(View.GONE);
            holder.needUpgradeFooter.setVisibility(View.GONE);

            // Exactly one footer variant is shown: several pairs, none, or one pair with or
            // without an upgrade. The one-pair upgrade case matches the limit in addSyncPair.
            if (syncPairs.size() > 1) {
                holder.multiItemsFooter.setVisibility(View.VISIBLE);
            } else if (syncPairs.size() == 0) {
                holder.emptyListFooter.setVisibility(View.VISIBLE);
            } else if (LicenseManager.getInstance().isUpgraded()) {
                holder.singleItemFooter.setVisibility(View.VISIBLE);
            } else {
                holder.needUpgradeFooter.setVisibility(View.VISIBLE);
            }
        }

        private ItemClickListener itemClickListener;

        SyncPairsAdapter() {
            setHasStableIds(true);
        }

        void setItemClickListener(ItemClickListener listener) {
            itemClickListener = listener;
        }

        class SyncPairViewHolder extends nc {
            // item
            SyncPair syncPair;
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

                // Light theme gets the dark icon set, dark theme the light one.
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
                intro.setText(MessageBuilder.from(itemView, R.string.message_setup_syncpair_intro)
                        .put("cloud_name", getString(R.string.cloud_name)).format());

                Button button = (Button) itemView.findViewById(R.id.addSyncPair);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addSyncPair();
                    }
                });

                button = (Button) itemView.findViewById(R.id.upgradeButton);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            HelpLinks.openUpgradePage(activity);
                        }
                    }
                });
            }
        }

        @Override
        public boolean a(SyncPairViewHolder holder, int position, int x, int y) {
            // True only for pair rows, 1..size. The header and footer are excluded.
            return position > 0 && position <= syncPairs.size();
        }

        @Override
        public boolean b(int position, int flags) {
            return true;
        }

        @Override
        public void a(int position) {
            notifyDataSetChanged();
        }

        @Override
        public void a(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }

        @Override
        public void a(int fromPosition, int toPosition) {
            if (fromPosition != toPosition) {
                // Adapter positions are shifted down by one for the header. Moving from position 3
                // to 1 takes list index 2 and inserts it at index 0. The new order is saved at
                // once.
                SyncPair syncPair = syncPairs.remove(fromPosition - 1); // adjust pos
                syncPairs.add(toPosition - 1, syncPair); // adjust pos
                SyncPair.saveAll(getContext(), syncPairs);
            }
        }

        @Override
        public mw a(SyncPairViewHolder holder, int position) {
            // 1 and syncPairs.size() are the first and last adapter positions holding pairs.
            return new mw(1, syncPairs.size());
        }
    }

    /**
     * The flags are two per pair, in list order, matching the layout in validateFolderExistence.
     */
    public static class FolderExistenceEvent {
        boolean[] folderErrors;

        FolderExistenceEvent(boolean[] folderErrors) {
            this.folderErrors = folderErrors;
        }
    }

    public static class AddSyncPairEvent {}
}
