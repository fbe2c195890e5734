/*
 * Edits one folder pair, local folder plus remote folder, sync method and enabled flag, and hands
 * the result back to whoever started the screen. onCreate fills the form from the launching
 * intent's extras. The folder fields cannot be typed into; tapping one opens a chooser activity,
 * whose answer returns through onActivityResult. localFolderWritable decides both which
 * sync-method list the spinner shows and how SyncMethods maps spinner positions to methods. Saving
 * validates the fields, rejects pairs that already exist and returns result 101 with the values,
 * delete returns 102 with no data, and cancel returns RESULT_CANCELED.
 */
package com.cylenex.autosync.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SdCardUtils;
import com.cylenex.sync.SyncMethods;
import com.cylenex.sync.SyncPair;
import com.cylenex.sync.SyncSettings;
import com.cylenex.util.MessageBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SyncPairEditActivity extends BaseActivity {
    @BindView(R.id.syncPairLocalFolderEditText) EditText mLocalFolderEditText;
    @BindView(R.id.syncPairLocalFolderErrorMessage) TextView mLocalFolderErrorTextView;
    @BindView(R.id.syncPairRemoteFolderEditText) EditText mRemoteFolderEditText;
    @BindView(R.id.syncPairRemoteFolderErrorMessage) TextView mRemoteFolderErrorTextView;
    @BindView(R.id.syncPairMethodSpinner) Spinner mMethodSpinner;
    @BindView(R.id.syncPairUnwriteableFolderErrorTextView) TextView mUnwriteableFolderErrorTextView;
    @BindView(R.id.syncPairAlreadyConfiguredErrorTextView) TextView mSyncPairAlreadyConfiguredTextView;
    @BindView(R.id.syncPairEnabledCheckBox) SwitchCompat mSyncEnabledSwitch;

    /**
     * A non-null value marks the local folder as missing: it is shown under the field, sent to the
     * chooser as currentDirExist=false, and cleared once the user picks a folder.
     */
    private String localFolderErrorMessage;
    /**
     * Set only by updateSyncMethod; toSpinnerPosition and fromSpinnerPosition must both be given
     * the same value, or the chosen position maps to the wrong method.
     */
    private boolean localFolderWritable;

    private String remoteFolderErrorMessage;

    /**
     * Defaults to -1 when the extra is absent; the duplicate check skips the pair with this id, so
     * an edited pair is not reported as a duplicate of itself.
     */
    private long syncPairId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_folder_pair);
        setContentView(R.layout.ttx_syncpair_edit);
        ButterKnife.bind(this);

        TextView remoteFolderLabel = (TextView)findViewById(R.id.syncPairRemoteFolderLabel);
        remoteFolderLabel.setText(MessageBuilder.from(this, R.string.label_remote_folder_in_cloud)
                .put("cloud_name", getString(R.string.cloud_name)).format());

        TextView userGuideLinkTextView = (TextView)findViewById(R.id.userGuideLink);
        // The icon is the opposite of the theme: a dark help icon on the light theme and a light
        // one otherwise.
        boolean lightTheme = SyncSettings.getInstance().getTheme() == SyncSettings.Theme.LIGHT_THEME;
        userGuideLinkTextView.setCompoundDrawablesWithIntrinsicBounds(lightTheme ? R.drawable.ttx_ic_help_dark : R.drawable.ttx_ic_help_light,0,0,0);
        // Points at the folder-pair section of the help page; LinkMovementMethod below makes the
        // anchor tappable.
        String userGuideLibkHtml = String.format("<a href=\"%s\">%s</a>", HelpLinks.getBaseUrl() + "#folder-pair", getString(R.string.label_user_guide));
        userGuideLinkTextView.setText(Html.fromHtml(userGuideLibkHtml));
        userGuideLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ttx_ic_action_cancel);
        }

        // With focus disabled the keyboard never opens, so a folder can only be changed through
        // the chooser click listeners.
        mLocalFolderEditText.setFocusable(false);
        mRemoteFolderEditText.setFocusable(false);

        Intent intent = getIntent();
        syncPairId = intent.getLongExtra("syncPairId", -1);
        String localFolderPath = intent.getStringExtra("localFolder");
        mLocalFolderEditText.setText(localFolderPath);
        localFolderErrorMessage = intent.getStringExtra("localFolderErrorMessage");
        if (localFolderErrorMessage != null) {
            mLocalFolderErrorTextView.setText(localFolderErrorMessage);
            mLocalFolderErrorTextView.setVisibility(View.VISIBLE);
        }

        String remoteFolderPath = intent.getStringExtra("remoteFolder");
        // The root "/" is displayed as the localized whole-cloud label; save, the duplicate check
        // and the remote chooser all turn that label back into "/".
        if ("/".equals(remoteFolderPath)) {
            mRemoteFolderEditText.setText(getWholeCloudLabel());
        } else {
            mRemoteFolderEditText.setText(remoteFolderPath);
        }
        remoteFolderErrorMessage = intent.getStringExtra("remoteFolderErrorMessage");
        if (remoteFolderErrorMessage != null) {
            mRemoteFolderErrorTextView.setText(remoteFolderErrorMessage);
            mRemoteFolderErrorTextView.setVisibility(View.VISIBLE);
        }

        // Must run after the local folder text is set, because updateSyncMethod reads it to work
        // out writability; -1 asks it to pick a default.
        int syncMethod = intent.getIntExtra("syncMethod", -1);
        updateSyncMethod(syncMethod);
        mSyncEnabledSwitch.setChecked(intent.getBooleanExtra("syncEnabled", true));

        mLocalFolderEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocalFolderChooser();
            }
        });
        mRemoteFolderEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRemoteFolderChooser();
            }
        });

        // A new pair has nothing to delete, so the delete button is hidden unless the caller says
        // the pair exists.
        boolean existingSyncPair = intent.getBooleanExtra("existingSyncPair",false);
        if (!existingSyncPair) {
            Button deleteButton = (Button)findViewById(R.id.syncPairDeleteButton);
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached in onStart and detached in onStop, so they are active only while
        // the screen is visible.
        attachListeners();
    }

    @Override
    public void onStop() {
        detachListeners();
        super.onStop();
    }

    private void updateSyncMethod(int currentSyncMethod) {
        String localFolderPath = mLocalFolderEditText.getText().toString().trim();
        File localFolder = new File(localFolderPath);
        // An empty path or a folder that does not exist yet counts as writable without asking
        // SdCardUtils; for example "" gives true and shows the full method list.
        localFolderWritable = localFolderPath.isEmpty() || !localFolder.exists() || SdCardUtils.isWritable(SyncPairEditActivity.this, new File(localFolderPath));

        if (localFolderWritable) {
            mUnwriteableFolderErrorTextView.setVisibility(View.GONE);
        } else {
            mUnwriteableFolderErrorTextView.setVisibility(View.VISIBLE);
        }

        // The adapter is rebuilt on every call because the list of methods differs between
        // writable and unwriteable folders.
        int arrayRes = localFolderWritable ? R.array.displaySyncMethods : R.array.displaySyncMethodsForUnwriteableFolder;
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(SyncPairEditActivity.this, arrayRes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMethodSpinner.setAdapter(adapter);

        // With no method given, the default is 0 for a writable folder and 10 otherwise, before
        // the value is mapped to a spinner position.
        if (currentSyncMethod < 0) {
            currentSyncMethod = localFolderWritable ? 0 : 10;
        }
        int methodPosition = SyncMethods.toSpinnerPosition(currentSyncMethod, localFolderWritable);
        mMethodSpinner.setSelection(methodPosition);
    }

    private boolean isSyncPairAlreadyConfigured() {
        String localFolderPath = mLocalFolderEditText.getText().toString().trim();
        String remoteFolderPath = mRemoteFolderEditText.getText().toString().trim();
        // Undoes the display mapping so that the whole-cloud label is compared as "/".
        if (remoteFolderPath.equals(getWholeCloudLabel())) {
            remoteFolderPath = "/";
        }

        // Both folders are compared case-insensitively, so "/sdcard/Photos" with remote "/Photos"
        // matches an existing "/SDCARD/photos" with "/photos".
        for (SyncPair sp: SyncPair.getAll()) {
            if (syncPairId == sp.getId()) {
                continue;
            }
            if (localFolderPath.equalsIgnoreCase(sp.getLocalFolder())
                    && remoteFolderPath.equalsIgnoreCase(sp.getRemoteFolder())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ttx_syncpair_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Anything other than help and save, such as the up button, is left to the superclass.
        boolean handled = false;
        if (item.getItemId() == R.id.helpMenu) {
            AppRater.openLink(this, HelpLinks.getBaseUrl());
            handled = true;
        } else if (item.getItemId() == R.id.syncPairSave) {
            // The view argument is unused, so the menu path can pass null and reach the same code
            // as the button.
            saveSyncPair(null);
            handled = true;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void doCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void deleteSyncPair(View view) {
        // Returns result code 102 with no data; the caller decides what to delete.
        setResult(102);
        finish();
    }

    public void saveSyncPair(View view) {
        // Both fields are checked before returning, so both blank-field errors can show at once.
        boolean invalidField = false;
        String localFolderPath = mLocalFolderEditText.getText().toString().trim();
        String remoteFolderPath = mRemoteFolderEditText.getText().toString().trim();
        if (remoteFolderPath.equals(getWholeCloudLabel())) {
            remoteFolderPath = "/";
        }

        if (localFolderPath.isEmpty()) {
            mLocalFolderEditText.setError(getString(R.string.message_field_cannot_be_blank));
            invalidField = true;
        }
        if (remoteFolderPath.isEmpty()) {
            mRemoteFolderEditText.setError(getString(R.string.message_field_cannot_be_blank));
            invalidField = true;
        }
        if (invalidField) {
            return;
        }

        // A duplicate pair keeps the screen open with the warning visible; otherwise the warning
        // is hidden before returning.
        if (isSyncPairAlreadyConfigured()) {
            mSyncPairAlreadyConfiguredTextView.setVisibility(View.VISIBLE);
            return;
        } else {
            mSyncPairAlreadyConfiguredTextView.setVisibility(View.GONE);
        }

        Intent response = new Intent();
        response.putExtra("localFolder", localFolderPath);
        response.putExtra("remoteFolder", remoteFolderPath);
        // The method is decoded with the same writability flag that built the current spinner
        // list.
        int method = SyncMethods.fromSpinnerPosition(mMethodSpinner.getSelectedItemPosition(),localFolderWritable);
        response.putExtra("syncMethod", method);
        response.putExtra("syncEnabled", mSyncEnabledSwitch.isChecked());

        // Returns result code 101 with folders, method and enabled flag; "/" is sent for the whole
        // cloud, never the label.
        setResult(101, response);
        finish();
    }

    void openLocalFolderChooser() {
        Intent intent = new Intent(SyncPairEditActivity.this, DirChooser.class);
        String localFolderPath = mLocalFolderEditText.getText().toString();
        if (localFolderPath.trim().isEmpty()) {
            // A blank field starts the chooser at the external storage root.
            localFolderPath = Environment.getExternalStorageDirectory().getPath();
        }
        intent.putExtra("currentDir", localFolderPath);
        intent.putExtra("currentDirExist", localFolderErrorMessage == null);

        List<String> folders = new ArrayList<>();
        for (SyncPair sp : SyncPair.getAll()) {
            folders.add(sp.getLocalFolder());
        }
        if (!folders.isEmpty()) {
            // Every configured local folder, this pair's own included, is sent as one
            // semicolon-joined string; the extra is left out when no pairs exist.
            String value = TextUtils.join(";", folders);
            intent.putExtra("usedDirs", value);
        }

        String remoteFolderPath = mRemoteFolderEditText.getText().toString();
        // The last part of the remote path is offered as a new folder name, for example
        // "/Backup/Photos" gives "Photos"; the whole-cloud label and blank input give none.
        if (!remoteFolderPath.equals(getWholeCloudLabel()) && !remoteFolderPath.trim().isEmpty()) {
            String defaultFolderName = new File(remoteFolderPath).getName();
            if (!defaultFolderName.isEmpty()) {
                intent.putExtra("defaultNewFolderName", defaultFolderName);
            }
        }

        startActivityForResult(intent, 1);
    }

    void openRemoteFolderChooser() {
        Intent intent = new Intent(SyncPairEditActivity.this, RemoteDirChooser.class);
        String remoteFolderPath = mRemoteFolderEditText.getText().toString();
        // The whole-cloud label and a blank field both open the remote chooser at the root "/".
        if (remoteFolderPath.equals(getWholeCloudLabel())) {
            remoteFolderPath = "/";
        } else if (remoteFolderPath.trim().isEmpty()) {
            remoteFolderPath = "/";
        }
        intent.putExtra("currentDir", remoteFolderPath);
        intent.putExtra("currentDirExist", remoteFolderErrorMessage == null);

        List<String> remoteFolders = new ArrayList<>();
        for (SyncPair sp : SyncPair.getAll()) {
            remoteFolders.add(sp.getRemoteFolder());
        }
        if (!remoteFolders.isEmpty()) {
            String value = TextUtils.join(";", remoteFolders);
            intent.putExtra("usedDirs", value);
        }

        String localFolderPath = mLocalFolderEditText.getText().toString();
        if (!localFolderPath.trim().isEmpty()) {
            // Mirrors the local chooser: the local folder's last path part is offered as the
            // default new remote folder name.
            String defaultFolderName = new File(localFolderPath).getName();
            if (!defaultFolderName.isEmpty()) {
                intent.putExtra("defaultNewFolderName", defaultFolderName);
            }
        }

        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the local chooser and 2 the remote chooser, matching the codes passed
        // to startActivityForResult.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String selectedDir = data.getStringExtra("selectedDir");
                    mLocalFolderEditText.setText(selectedDir);
                    mLocalFolderEditText.setError(null);
                    localFolderErrorMessage = null;
                    mLocalFolderErrorTextView.setVisibility(View.GONE);
                    // The current selection is read with the old writability flag before
                    // updateSyncMethod recomputes it for the new folder, so the chosen method
                    // carries over where the new list allows it.
                    int currentMethod = SyncMethods.fromSpinnerPosition(mMethodSpinner.getSelectedItemPosition(), localFolderWritable);
                    updateSyncMethod(currentMethod);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    String selectedDir = data.getStringExtra("selectedDir");
                    if ("/".equals(selectedDir)) {
                        mRemoteFolderEditText.setText(getWholeCloudLabel());
                    } else {
                        mRemoteFolderEditText.setText(selectedDir);
                    }
                    mRemoteFolderEditText.setError(null);
                    remoteFolderErrorMessage = null;
                    mRemoteFolderErrorTextView.setVisibility(View.GONE);
                }
                break;
            default:
                // Unknown request codes return early and skip the duplicate check below.
                return;
        }

        // Runs after every chooser result, cancelled ones included, so the duplicate warning
        // matches the current fields.
        if (isSyncPairAlreadyConfigured()) {
            mSyncPairAlreadyConfiguredTextView.setVisibility(View.VISIBLE);
        } else {
            mSyncPairAlreadyConfiguredTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The label is built from resources on each call, and the same text is used both for display
     * and in comparisons to detect the whole cloud.
     */
    private String getWholeCloudLabel() {
        return MessageBuilder.from(this, R.string.label_the_whole_dropbox)
                .put("cloud_name", getString(R.string.cloud_name)).format().toString();
    }
}
