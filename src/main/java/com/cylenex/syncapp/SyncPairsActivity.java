/*
 * Shows the stored list of synced folder pairs and lets the user add, edit, enable or disable,
 * delete and reorder them; the list is saved back on every pause. Adding or editing runs a chain
 * of four activities started for result: a local folder chooser, a cloud folder chooser, the sync
 * method screen and the enabled screen. Each result handler starts the next step. The selected*
 * fields carry the choices between these steps and are kept across recreation through the instance
 * state bundle. A change to the account preferences that leaves no OneDrive access token sends the
 * user to the login screen.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.OneDriveLoginActivity;
import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SyncFolder;
import com.cylenex.sync.SyncPairStore;
import com.cylenex.util.MessageFormatter;

import java.util.ArrayList;
import java.util.List;

public class SyncPairsActivity extends BaseActivity2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    private AdView adView;

    /**
     * Request codes for the four steps of the add/edit chain; onActivityResult switches on them,
     * and each step's handler starts the next one.
     */
    private static final int CHOOSE_LOCALDIR = 1;
    private static final int CHOOSE_DROPBOXDIR = 2;
    private static final int CHOOSE_METHOD = 3;
    private static final int ENABLED = 4;

    /**
     * The list the adapter shows and onPause saves; each add, delete, move and toggle changes it
     * in place and then calls notifyDataSetChanged.
     */
    private List<SyncFolder> pairs;
    private ArrayAdapter<SyncFolder> adapter;
    private ListView listView;

    /**
     * The pair being added or edited, set by doAddSyncPair or by the context menu. The result
     * handlers read its current cloud folder, method and enabled flag as starting values, and they
     * write the final choices into it only in the ENABLED step.
     */
    private SyncFolder selectedPair;
    /**
     * Choices made so far in the chain, kept apart from selectedPair so that cancelling a later
     * step leaves the pair unchanged.
     */
    private String selectedLocalDir;
    private String selectedDropboxDir;
    private int selectedSyncMethod;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syncpairs);

        adView = (AdView) findViewById(R.id.adView);
        if (LicenseManager.getInstance(this).isAdFree()) {
            adView.setAdListener(new AdLoadListener(this, "adsyncpairs"));
            adView.loadAd(new AdRequest.Builder().build());
        }

        pairs = SyncPairStore.getInstance(this).load();


        // Restores the choices in progress, so a result that arrives after the activity was
        // recreated can continue the chain.
        if (savedInstanceState != null) {
            selectedLocalDir = savedInstanceState.getString("selectedLocalDir");
            selectedDropboxDir = savedInstanceState.getString("selectedDropboxDir");
            selectedSyncMethod = savedInstanceState.getInt("selectedSyncMethod", 0);

            // Four strings in the order local folder, cloud folder, method, enabled, as written by
            // onSaveInstanceState. For example, {"/sdcard/Music", "/Music", "2", "true"} restores
            // an enabled pair with method 2. An array of any other length leaves selectedPair
            // unset.
            String[] spair = savedInstanceState.getStringArray("selectedPair");
            if (spair != null && spair.length == 4) {
                String localDir = spair[0];
                String dropboxDir = spair[1];
                int method = 0;
                // A method string that is not an integer falls back to method 0 instead of
                // aborting the restore.
                try {
                    method = Integer.valueOf(spair[2]);
                } catch (NumberFormatException e) {
                }
                // Boolean.valueOf gives true only for "true" in any letter case; anything else
                // restores a disabled pair.
                boolean enabled = Boolean.valueOf(spair[3]);
                selectedPair = new SyncFolder(localDir, dropboxDir, enabled, method);
            }


        }

        // Mode 0 is MODE_PRIVATE. The listener fires on any key change in this preference file and
        // is removed in onDestroy.
        SharedPreferences prefs = getSharedPreferences("dropsync_account", 0);
        prefs.registerOnSharedPreferenceChangeListener(this);

        adapter = new SyncPairAdapter(this, this, R.layout.syncpair_details, pairs);

        listView = (ListView) findViewById(R.id.syncPairs);
        listView.setAdapter(adapter);
        // A plain tap opens the same context menu as a long press, so every action on a pair goes
        // through onCreateContextMenu and onContextItemSelected.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View parentView, int position, long id) {
                openContextMenu(parentView);
            }
        });

        registerForContextMenu(listView);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null folders are not written; on restore getString returns null for the missing key, so
        // they come back as null.
        if (selectedLocalDir != null) {
            outState.putString("selectedLocalDir", selectedLocalDir);
        }
        if (selectedDropboxDir != null) {
            outState.putString("selectedDropboxDir", selectedDropboxDir);
        }
        outState.putInt("selectedSyncMethod", selectedSyncMethod);

        if (selectedPair != null) {
            // Written in the same order that onCreate reads; the method is turned into text with
            // Integer.toString so Integer.valueOf can parse it back.
            outState.putStringArray("selectedPair", new String[]{selectedPair.getLocalDir(), selectedPair.getDropboxDir(), Integer.toString(selectedPair.getSyncMethod()),
                    selectedPair.isEnabled() ? "true" : "false"});
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, because the licence state and the pair count both decide how the
        // add button looks.
        updateAddButton();

        if (LicenseManager.getInstance(this).isAdFree()) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * A licensed user always gets the add label. An unlicensed user gets the add label only while
     * the list is empty; with one or more pairs they get the upgrade label plus the explanation
     * text, which matches the check in doAddSyncPair.
     */
    private void updateAddButton() {
        LicenseManager licenseManager = LicenseManager.getInstance(this);
        TextView explainText = (TextView) findViewById(R.id.addSyncPairProExplain);
        Button button = (Button) findViewById(R.id.addSyncPair);
        if (licenseManager.isProLicensed()) {
            explainText.setVisibility(View.GONE);
            button.setText(R.string.label_add_synced_folders);
            button.setEnabled(true);
        } else {
            if (pairs.size() >= 1) {
                explainText.setVisibility(View.VISIBLE);
                button.setText(R.string.label_upgrade);
            } else {
                explainText.setVisibility(View.GONE);
                button.setText(R.string.label_add_synced_folders);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every case acts only on RESULT_OK, so a cancelled step ends the chain without touching
        // selectedPair or the list.
        switch (requestCode) {
            case CHOOSE_LOCALDIR:
                if (resultCode == RESULT_OK) {
                    // Local dir selected, now set Cloud dir
                    selectedLocalDir = data.getStringExtra("selectedDir");

                    Intent i = new Intent(this, RemoteDirChooser.class);
                    CharSequence msg = MessageFormatter.fromResource(this, R.string.dirchooser_intro_dropbox)
                            .addArg("local_folder_path", selectedLocalDir)
                            .addArg("cloud_name", getString(R.string.cloud_name))
                            .build();
                    i.putExtra("introText", msg.toString());
                    i.putExtra("rootDir", "/");
                    // The cloud chooser opens at the pair's existing cloud folder, which is "/"
                    // for a new pair from doAddSyncPair.
                    i.putExtra("currentDir", selectedPair.getDropboxDir());
                    i.putExtra("selectedLocalDir", selectedLocalDir);
                    // pass all chosen dropbox dirs and localDir
                    List<String> dirs = usedDropboxDirs();
                    if (dirs.size() > 0) {
                        i.putExtra("usedDirs", TextUtils.join(";", dirs));
                    }
                    startActivityForResult(i, CHOOSE_DROPBOXDIR);
                }
                break;

            case CHOOSE_DROPBOXDIR:
                if (resultCode == RESULT_OK) {
                    // Cloud dir selected, now set synchronization method
                    selectedDropboxDir = data.getStringExtra("selectedDir");
                    // The cloud chooser may also return a local folder; if it does, that folder
                    // replaces the one picked in the first step.
                    String localDirFromDropbox = data.getStringExtra("selectedLocalDir");
                    if (localDirFromDropbox != null) {
                        selectedLocalDir = localDirFromDropbox;
                    }
                    Intent i = new Intent(this, SyncPairMethodActivity.class);
                    i.putExtra("localDir", selectedLocalDir);
                    i.putExtra("dropboxDir", selectedDropboxDir);
                    // The method screen opens on the pair's current method, which is 0 for a new
                    // pair.
                    i.putExtra("syncMethod", selectedPair.getSyncMethod());
                    startActivityForResult(i, CHOOSE_METHOD);
                }
                break;

            case CHOOSE_METHOD:
                if (resultCode == RESULT_OK) {
                    // -1 is used when the result has no syncMethod extra.
                    selectedSyncMethod = data.getIntExtra("syncMethod", -1);
                    Intent i = new Intent(this, SyncPairEnabledActivity.class);
                    i.putExtra("localDir", selectedLocalDir);
                    i.putExtra("dropboxDir", selectedDropboxDir);
                    i.putExtra("syncMethod", selectedSyncMethod);
                    i.putExtra("enabled", selectedPair.isEnabled());
                    startActivityForResult(i, ENABLED);
                }
                break;

            case ENABLED:
                if (resultCode == RESULT_OK) {
                    // The choices are copied into selectedPair only here, after the last screen
                    // has confirmed; enabled is false if the extra is missing.
                    selectedPair.setLocalDir(selectedLocalDir);
                    selectedPair.setDropboxDir(selectedDropboxDir);
                    selectedPair.setSyncMethod(selectedSyncMethod);
                    selectedPair.setEnabled(data.getBooleanExtra("enabled", false));

                    // A pair being edited is normally already in the list, so only a new pair is
                    // appended; updateAddButton follows because the pair count sets the button
                    // label.
                    if (!pairs.contains(selectedPair)) {
                        pairs.add(selectedPair);
                        updateAddButton();
                    }

                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = getSharedPreferences("dropsync_account", 0);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for any changed key. A null access token is treated as logged out, and finish
        // closes this screen so that back does not return to it.
        OneDriveAccount oneDriveAccount = OneDriveAccount.getInstance(this);
        if (oneDriveAccount.accessToken == null) {
            // logged out, show login screen
            startActivity(new Intent(this, OneDriveLoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause stores changes from both the context menu and the add/edit chain.
        SyncPairStore.getInstance(this).save(pairs);
    }


    public void doAddSyncPair(View view) {
        // Without a pro licence, adding is refused once any pair exists, and the upgrade screen
        // opens instead of the chooser.
        if (!LicenseManager.getInstance(this).isProLicensed() && pairs.size() >= 1) {
            startActivity(new Intent(this, UpgradeActivity.class));
        } else {
            // A new pair starts with "/" for both folders, enabled and method 0. It joins pairs
            // only when the ENABLED step succeeds.
            selectedPair = new SyncFolder("/", "/", true, 0);
            Intent i = new Intent(this, DirChooser.class);
            CharSequence msg = MessageFormatter.fromResource(this, R.string.dirchooser_intro_local)
                    .addArg("cloud_name", getString(R.string.cloud_name))
                    .build();
            i.putExtra("introText", msg.toString());
            i.putExtra("rootDir", "/");
            // The local chooser has "/" as its root but opens in the external storage directory.
            i.putExtra("currentDir", Environment.getExternalStorageDirectory().getPath());

            // pass all chosen local dirs to DirChooser
            List<String> dirs = usedLocalDirs();
            if (dirs.size() > 0) {
                i.putExtra("usedDirs", TextUtils.join(";", dirs));
            }
            startActivityForResult(i, CHOOSE_LOCALDIR);
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Only menus opened on list rows carry AdapterContextMenuInfo; for any other menu no items
        // are added.
        if (AdapterView.AdapterContextMenuInfo.class.isInstance(menuInfo)) {
            AdapterView.AdapterContextMenuInfo amenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

            int pos = amenuInfo.position;
            selectedPair = (SyncFolder) listView.getItemAtPosition(amenuInfo.position);

            // Item ids 1 to 5 must match the cases in onContextItemSelected.
            menu.add(Menu.NONE, 1, 0, R.string.label_edit);
            menu.add(Menu.NONE, 2, 0, selectedPair.isEnabled() ? R.string.label_disable : R.string.label_enable);
            menu.add(Menu.NONE, 3, 0, R.string.label_delete);

            // Move up is offered only below the first row and move down only above the last. For
            // example, with 3 pairs, row 0 gets only move down and row 2 gets only move up.
            if (pos > 0) {
                menu.add(Menu.NONE, 4, 0, R.string.label_move_up);
            }

            if (pos < pairs.size() - 1) {
                menu.add(Menu.NONE, 5, 0, R.string.label_move_down);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        super.onContextItemSelected(menuItem);

        boolean handled = false;

        if (AdapterView.AdapterContextMenuInfo.class.isInstance(menuItem.getMenuInfo())) {
            AdapterView.AdapterContextMenuInfo amenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
            int pos = amenuInfo.position;
            // The pair is read again from the menu's position. The edit case then starts the same
            // four-step chain as doAddSyncPair, opening at the pair's current local folder,
            // without the licence check.
            selectedPair = (SyncFolder) listView.getItemAtPosition(amenuInfo.position);
            switch (menuItem.getItemId()) {
                case 1:
                    // edit
                {
                    String localDir = selectedPair.getLocalDir();

                    Intent i = new Intent(this, DirChooser.class);
                    CharSequence msg = MessageFormatter.fromResource(this, R.string.dirchooser_intro_local)
                            .addArg("cloud_name", getString(R.string.cloud_name))
                            .build();
                    i.putExtra("introText", msg.toString());
                    i.putExtra("rootDir", "/");
                    i.putExtra("currentDir", localDir);
                    // Unlike doAddSyncPair, this always sets usedDirs, even when there are no
                    // pairs.
                    i.putExtra("usedDirs", TextUtils.join(";", usedLocalDirs()));
                    startActivityForResult(i, CHOOSE_LOCALDIR);

                    handled = true;
                    break;
                }

                case 2:
                    // enable/disable
                    selectedPair.setEnabled(!selectedPair.isEnabled());
                    adapter.notifyDataSetChanged();
                    handled = true;
                    break;

                case 3:
                    // delete
                {
                    // Removes by object, then refreshes the add button, since the count may drop
                    // to zero.
                    pairs.remove(selectedPair);
                    adapter.notifyDataSetChanged();
                    updateAddButton();
                    handled = true;
                    break;
                }

                case 4:
                    // move up
                    if (pos > 0) {
                        // remove returns the pair, which is put back one slot earlier. For
                        // example, pos 2 moves to index 1, and the pair that was at index 1 shifts
                        // to 2.
                        pairs.add(pos - 1, pairs.remove(pos));
                        adapter.notifyDataSetChanged();
                    }
                    handled = true;
                    break;

                case 5:
                    // move down
                    if (pos < pairs.size() - 1) {
                        // After remove(pos) the list is one shorter, so inserting at pos + 1 puts
                        // the pair just after its old successor. For example, pos 0 of 3 ends up
                        // at index 1.
                        pairs.add(pos + 1, pairs.remove(pos));
                        adapter.notifyDataSetChanged();
                    }
                    handled = true;
                    break;
            }
        }

        // false for an unknown item id or for a menu without adapter info.
        return handled;
    }

    /**
     * Local folder of each pair in list order, sent to the chooser as usedDirs.
     */
    private List<String> usedLocalDirs() {
        List<String> dirs = new ArrayList<String>();
        for (SyncFolder pair : pairs) {
            dirs.add(pair.getLocalDir());
        }
        return dirs;
    }

    /**
     * Cloud folder of each pair in list order, sent to the cloud chooser as usedDirs.
     */
    private List<String> usedDropboxDirs() {
        List<String> dirs = new ArrayList<String>();
        for (SyncFolder pair : pairs) {
            dirs.add(pair.getDropboxDir());
        }
        return dirs;
    }
}
