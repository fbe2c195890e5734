/*
 * Edits one folder pair in a form. onCreate builds the pair from saved state, from intent extras
 * or as a fresh default, keeps it in a retained view model, and loads its values into spinners,
 * checkboxes and labels. Listeners then change which rows are visible as the user changes options.
 * The folder and Wi-Fi choosers return their picks through onActivityResult, which writes them
 * straight into the pair. saveFormToPair copies the form back into the pair before saving, before
 * state is saved and before back navigation, where the result is compared with a JSON snapshot
 * taken at first load to decide whether to ask before leaving.
 */
package com.cylenex.autosync.syncpairs;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.databinding.FolderPairEditActivityBinding;
import com.cylenex.autosync.dirchooser.LocalDirChooser;
import com.cylenex.autosync.dirchooser.RemoteDirChooser;
import com.cylenex.autosync.settings.SettingsActivity;
import com.cylenex.autosync.settings.SettingsSupportFragment;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.iab.BillingHelper;
import com.cylenex.autosync.util.BindingAdapterUtils;
import com.cylenex.autosync.util.LinkUtils;
import com.cylenex.autosync.util.StorageUtils;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.logging.L;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.phrase.Phrase;
import com.cylenex.onesyncv2.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Every form value is read through the binding, and all editing state lives in the view model; the
 * only instance fields are the binding and the view model.
 */
public class SyncPairEditActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
     * results of the local chooser, the remote chooser and the Wi-Fi selector apart.
     */
    private static final int REQUEST_LOCAL_DIR_CHOOSER = 101;
    private static final int REQUEST_CLOUD_DIR_CHOOSER = 102;
    private static final int REQUEST_WIFI_SELECTOR = 103;
    /**
     * Bundle keys. The pair key is also read from the launching intent's extras and used for the
     * result intent.
     */
    private static final String SAVED_INSTANCE_SYNCPAIR = "folderPair";
    private static final String SAVED_INSTANCE_REMOTE_FOLDER_EXISTS = "remoteFolderExists";
    private FolderPairEditActivityBinding binding;
    /**
     * Holds the pair, its snapshot and the UI flags across configuration changes; it is assigned
     * in onCreate before any method reads it.
     */
    private SyncPairEditViewModel viewModel;

    @Override
    protected boolean handleBackNavigation() {
        // Copies the form into the pair first, so unsaved edits count in the comparison below.
        saveFormToPair();

        // Compares JSON strings, so any field whose serialized form differs from the first-load
        // snapshot counts as a change, including folders set by the choosers.
        if (!viewModel.originalSnapshot.equals(viewModel.syncPair.toJson2())) {
            new LeaveConfirmDialog()
                    .show(getSupportFragmentManager(), null);
            // Returning true tells the base class the back event was handled, so the activity
            // stays open behind the dialog.
            return true;
        } else {
            return super.handleBackNavigation();
        }
    }

    private void setSyncMethodOptions(SyncMethod syncMethod) {
        String localFolderPath = viewModel.syncPair.getLocalFolder();
        // An empty path or a path that does not yet exist counts as writable, so only an existing
        // folder that fails the storage check limits the choices.
        viewModel.folderWritable = TextUtils.isEmpty(localFolderPath) || !new File(localFolderPath).exists()
                || StorageUtils.isWritable(localFolderPath);
        binding.ninthLabel.setVisibility(viewModel.folderWritable ? View.GONE : View.VISIBLE);

        // Two different lists. A given method can sit at a different position in each, which is
        // why every position lookup passes folderWritable.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                viewModel.folderWritable ? R.array.displaySyncMethods : R.array.displaySyncMethodsForUnwriteableFolder, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.eighthSpinner.setAdapter(spinnerAdapter);

        // A pair with no method yet starts on two-way for a writable folder and on upload-only
        // otherwise.
        if (syncMethod == null) {
            syncMethod = viewModel.folderWritable ? SyncMethod.TWO_WAY : SyncMethod.UPLOAD_ONLY;
        }
        int selection = SyncMethod.toPosition(syncMethod, viewModel.folderWritable);
        binding.eighthSpinner.setSelection(selection);
    }

    private int getSelectedBatteryLevel() {
        // The spinner shows the display array, and the same position picks the number from the
        // value array, so both arrays must keep the same length and order.
        int selectedIndex = binding.firstSpinner.getSelectedItemPosition();
        String batteryLevel = getResources().getStringArray(R.array.autosyncBatteryLevels)[selectedIndex];
        return Integer.parseInt(batteryLevel);
    }

    private long getSelectedFileSizeLimit(Spinner spinner) {
        // Uses the same parallel display/value lookup as the battery level and serves all four
        // size-limit spinners.
        int selectedIndex = spinner.getSelectedItemPosition();
        String fileSizeLimit = getResources().getStringArray(R.array.fileSizeLimits)[selectedIndex];
        return Long.parseLong(fileSizeLimit);
    }

    private boolean isDuplicateSyncPair() {
        String localDir = viewModel.syncPair.getLocalFolder();
        String remoteDir = viewModel.syncPair.getRemoteFolder();
        String accountId = viewModel.syncPair.getRemoteAccountId();
        for (FolderPair otherPair : FolderPair.getAll()) {
            // Skips the stored pair with this pair's id, so re-saving an existing pair does not
            // match itself. A duplicate needs the same local folder, remote folder and account id,
            // and TextUtils.equals treats two nulls as equal.
            if (viewModel.syncPair.getId() != otherPair.getId()
                    && TextUtils.equals(localDir, otherPair.getLocalFolder())
                    && TextUtils.equals(remoteDir, otherPair.getRemoteFolder())
                    && TextUtils.equals(accountId, otherPair.getRemoteAccountId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the InputFilter contract: returning null accepts the typed text as is, and returning
     * a string replaces it. Each character from start to end is checked against the forbidden set,
     * so typing or pasting a/b:c becomes abc.
     */
    private static CharSequence filterFolderName(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean removedChar = false;
        for (int i = start; i < end; i++) {
            CharSequence c = source.subSequence(i, i + 1);
            if (".,:;?*<>'\"|/\\".contains(c)) {
                removedChar = true;
            } else {
                sb.append(c);
            }
        }

        // Returning null when nothing was removed leaves the original input, including its spans,
        // untouched.
        return removedChar ? sb.toString() : null;
    }

    private void onLocalFolderClick(View v) {
        openLocalDirChooser();
    }

    private void onRemoteFolderClick(View v) {
        openRemoteDirChooser();
    }

    private void onWaitBeforeDeleteToggled(CompoundButton buttonView, boolean isChecked) {
        // Turning the wait on starts at the first spinner entry, which saveFormToPair stores as
        // one day. Turning it off hides the spinner and also the number field with its label.
        if (isChecked) {
            binding.ninthSpinner.setVisibility(View.VISIBLE);
            binding.ninthSpinner.setSelection(0);
        } else {
            binding.ninthSpinner.setVisibility(View.GONE);
            binding.fourthEdit.setVisibility(View.GONE);
            binding.twentyFirstLabel.setVisibility(View.GONE);
        }
    }

    private void onExclusiveOptionToggled(CompoundButton buttonView, boolean isChecked) {
        // the two exclusive options cannot both be checked
        if (isChecked) {
            binding.fourthCheckBox.setChecked(false);
        }
    }

    private void onOtherExclusiveOptionToggled(CompoundButton buttonView, boolean isChecked) {
        // the two exclusive options cannot both be checked
        if (isChecked) {
            binding.sixthCheckBox.setChecked(false);
        }
    }

    private void onConfigureToggled(CompoundButton buttonView, boolean isChecked) {
        // The configure button appears only while filters are enabled, and disabling filters also
        // collapses the filter inputs.
        binding.firstButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) {
            binding.firstButton.setText(R.string.label_configure);
        } else {
            setAdvancedVisible(false);
        }
    }

    private void onConfigureClick(View v) {
        // The path input's visibility stands for the whole panel, since setAdvancedVisible shows
        // and hides its parts together.
        boolean advancedVisible = binding.pathInputLayout.getVisibility() == View.VISIBLE;
        setAdvancedVisible(!advancedVisible);
    }

    /**
     * Kind of hack to disable scrolling of the parent view when scrolling between multiple-lines text in a textarea.
     */
    private static boolean onScrollTouch(View view, MotionEvent motionEvent) {
        // Every action except ACTION_UP asks the parent not to intercept, so scroll gestures
        // inside the multi-line input are not taken over by the page; after release the parent may
        // intercept again.
        view.getParent().requestDisallowInterceptTouchEvent((motionEvent.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP);
        // Returning false lets the text field handle the event as usual.
        return false;
    }

    private void onBuyClick(DialogInterface dialog, int which) {
        // Hands the activity to the billing helper when the user chooses to buy from the license
        // dialog.
        BillingHelper.instance.onActivityAttached(this);
    }

    private void onUseDefaultOptionsToggled(CompoundButton ignored, boolean isChecked) {
        if (isChecked) {
            // Checked means the pair follows the app defaults. The option block is hidden, and the
            // link label copies the checkbox's own visibility, so it stays hidden when the premium
            // gate hides the checkbox.
            binding.nineteenthLabel.setVisibility(binding.tenthCheckBox.getVisibility());
            binding.rootLayout.setVisibility(View.GONE);
        } else {
            binding.nineteenthLabel.setVisibility(View.GONE);
            binding.rootLayout.setVisibility(View.VISIBLE);
            // Unchecking switches the pair to its own options, reloads the form from the pair and
            // recomputes which dependent rows show.
            viewModel.syncPair.setOverridingSyncOptions(true);
            loadPairToForm();
            updateDependentVisibility();
        }
    }

    private void onCustomMethodToggled(CompoundButton ignored, boolean ignored1) {
        // The size-limit rows depend on both the method and this checkbox, so the method is
        // re-read from the spinner and every row recomputed.
        SyncMethod syncMethod = SyncMethod.fromPosition(binding.eighthSpinner.getSelectedItemPosition(), viewModel.folderWritable);
        updateVisibilityForMethod(syncMethod);
    }

    private void onFilterToggled(CompoundButton buttonView, boolean isChecked) {
        binding.thirdLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    private void onWifiSelectClick(View view) {
        // CompoundButton toggles its checked state before the click listener runs, so the selector
        // opens only when this click has just turned the Wi-Fi filter on.
        if (binding.thirdCheckBox.isChecked()) {
            openWifiSelector();
        }
    }

    private void onOptionVisibilityToggled(CompoundButton buttonView, boolean isChecked) {
        // secondCheckBox holds the charging-only flag (see saveFormToPair); while it is checked,
        // the battery level group is hidden.
        binding.optionsGroup.setVisibility(isChecked ? View.GONE : View.VISIBLE);
    }

    private void onAdvancedToggled(CompoundButton buttonView, boolean isChecked) {
        // The autosync switch shows the network type and charging rows. The roaming box appears
        // only when the network spinner is at position 1, which saveFormToPair stores as network
        // type 1.
        int visibility = isChecked ? View.VISIBLE : View.GONE;
        binding.secondSpinner.setVisibility(visibility);
        binding.secondCheckBox.setVisibility(visibility);
        if (isChecked) {
            int selectedNetworkType = binding.secondSpinner.getSelectedItemPosition();
            binding.firstCheckBox.setVisibility(selectedNetworkType == 1 ? View.VISIBLE : View.GONE);
        } else {
            binding.firstCheckBox.setVisibility(View.GONE);
        }

        // The battery level choice needs autosync on and charging-only off, the same rule
        // updateDependentVisibility applies.
        boolean adjustBatteryLevelVisible = isChecked && !binding.secondCheckBox.isChecked();
        binding.optionsGroup.setVisibility(adjustBatteryLevelVisible ? View.VISIBLE : View.GONE);
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @SuppressLint("SetTextI18n")
    private void updateVisibilityForMethod(SyncMethod syncMethod) {
        // Only the two delete methods offer a wait before deleting.
        if (syncMethod == SyncMethod.UPLOAD_THEN_DELETE || syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE) {
            binding.twelfthCheckBox.setVisibility(View.VISIBLE);
            boolean waitBeforeDelete = viewModel.syncPair.getWaitBeforeDelete() > 0;
            binding.twelfthCheckBox.setChecked(waitBeforeDelete);
            if (waitBeforeDelete) {
                // toDays truncates, so 36 hours gives 1 day, and anything under a day gives 0,
                // which max raises to 1.
                long days = TimeUnit.MILLISECONDS.toDays(viewModel.syncPair.getWaitBeforeDelete());
                days = Math.max(days, 1);
                // Waits of one to seven days fit the spinner at index days minus one; for example,
                // 3 days selects index 2. Longer waits go into the number field, so 10 days shows
                // 10.
                if (days <= 7) {
                    binding.ninthSpinner.setSelection((int) days - 1);
                    binding.ninthSpinner.setVisibility(View.VISIBLE);
                    binding.fourthEdit.setVisibility(View.GONE);
                    binding.twentyFirstLabel.setVisibility(View.GONE);
                } else {
                    binding.fourthEdit.setText(Long.toString(days));
                    binding.ninthSpinner.setVisibility(View.GONE);
                    binding.fourthEdit.setVisibility(View.VISIBLE);
                    binding.twentyFirstLabel.setVisibility(View.VISIBLE);
                }
            } else {
                binding.ninthSpinner.setVisibility(View.GONE);
                binding.fourthEdit.setVisibility(View.GONE);
                binding.twentyFirstLabel.setVisibility(View.GONE);
            }
        } else {
            // Other methods reset the wait controls and clear the stored wait directly on the
            // pair, so it is zero even before the next saveFormToPair.
            binding.twelfthCheckBox.setVisibility(View.GONE);
            binding.twelfthCheckBox.setChecked(false);
            binding.ninthSpinner.setVisibility(View.GONE);
            binding.fourthEdit.setVisibility(View.GONE);
            binding.twentyFirstLabel.setVisibility(View.GONE);
            binding.ninthSpinner.setSelection(0);
            binding.fourthEdit.setText("1");
            viewModel.syncPair.setWaitBeforeDelete(0);
        }

        // The Wi-Fi size-limit rows follow the directions the method uses.
        if (syncMethod.includesUpload()) {
            binding.fifthLabel.setVisibility(View.VISIBLE);
            binding.fourthSpinner.setVisibility(View.VISIBLE);
        } else {
            binding.fifthLabel.setVisibility(View.GONE);
            binding.fourthSpinner.setVisibility(View.GONE);
        }

        if (syncMethod.includesDownload()) {
            binding.seventhLabel.setVisibility(View.VISIBLE);
            binding.fifthSpinner.setVisibility(View.VISIBLE);
        } else {
            binding.seventhLabel.setVisibility(View.GONE);
            binding.fifthSpinner.setVisibility(View.GONE);
        }

        // The other size-limit rows show only when seventhCheckBox is unchecked. saveFormToPair
        // stores that box as the default-size-limits flag and skips these spinners when it is set.
        if (syncMethod.includesUpload() && !binding.seventhCheckBox.isChecked()) {
            binding.eighthLabel.setVisibility(View.VISIBLE);
            binding.sixthSpinner.setVisibility(View.VISIBLE);
        } else {
            binding.eighthLabel.setVisibility(View.GONE);
            binding.sixthSpinner.setVisibility(View.GONE);
        }

        if (syncMethod.includesDownload() && !binding.seventhCheckBox.isChecked()) {
            binding.tenthLabel.setVisibility(View.VISIBLE);
            binding.seventhSpinner.setVisibility(View.VISIBLE);
        } else {
            binding.tenthLabel.setVisibility(View.GONE);
            binding.seventhSpinner.setVisibility(View.GONE);
        }
    }

    private void selectBatteryLevel(int batteryLevel) {
        // Selects the first entry, in array order, whose value is at most the level. The last
        // entry is never tested and is the fallback for a level of 0 or less or for no match. If
        // the array held 50, 30, 15, 0, a level of 35 would select index 1.
        String[] batteryLevels = getResources().getStringArray(R.array.autosyncBatteryLevels);
        if (batteryLevel > 0) {
            for (int i = 0; i < batteryLevels.length - 1; i++) {
                if (Integer.parseInt(batteryLevels[i]) <= batteryLevel) {
                    binding.firstSpinner.setSelection(i);
                    return;
                }
            }
        }

        binding.firstSpinner.setSelection(batteryLevels.length - 1);
    }

    private void selectFileSizeLimit(Spinner spinner, long maxFileSize) {
        // Selects the first entry whose value is at least the stored limit, so a limit between two
        // entries rounds up. A limit of zero or less, or one above every tested entry, falls to
        // the last entry. If the array held 10, 50, 100 and one more, a limit of 60 would select
        // index 2.
        String[] fileSizeLimits = getResources().getStringArray(R.array.fileSizeLimits);
        if (maxFileSize > 0) {
            for (int i = 0; i < fileSizeLimits.length - 1; i++) {
                if (Long.parseLong(fileSizeLimits[i]) >= maxFileSize) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }

        spinner.setSelection(fileSizeLimits.length - 1);
    }

    private void setupBatteryLevelSpinner() {
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.displayAutosyncBatteryLevels, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.firstSpinner.setAdapter(spinnerAdapter);

        // Uses the middle entry as the default, for example index 2 of 5 entries or index 3 of 6;
        // loadPairToForm later replaces it with the pair's level.
        int defaultValue = spinnerAdapter.getCount() / 2;
        binding.firstSpinner.setSelection(defaultValue);
    }

    private void setupFileSizeSpinner(Spinner spinner) {
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.displayFileSizeLimits, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        // Starts on the last entry, which selectFileSizeLimit also uses for a zero or unmatched
        // limit.
        spinner.setSelection(spinnerAdapter.getCount() - 1);
    }

    private void initSpinnersAndListeners() {
        // This must run before loadPairToForm, which sets selections on these spinners through
        // their adapters. Because the listeners are attached here, later setChecked calls in
        // onCreate and loadPairToForm trigger them whenever the state changes.
        setupFileSizeSpinner(binding.fourthSpinner);
        setupFileSizeSpinner(binding.fifthSpinner);
        setupFileSizeSpinner(binding.sixthSpinner);
        setupFileSizeSpinner(binding.seventhSpinner);
        setupBatteryLevelSpinner();

        ArrayAdapter<CharSequence> spinnerAdapter;
        spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.displayAutosyncNetworkTypes, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.secondSpinner.setAdapter(spinnerAdapter);

        // The label's HTML link opens the app settings through openSettings.
        LinkUtils.INSTANCE.makeLinkClickable(binding.nineteenthLabel, getString(R.string.default_sync_options_message_html),
                this::openSettings);

        // listeners
        binding.tenthCheckBox.setOnCheckedChangeListener((b, c) -> onUseDefaultOptionsToggled(b, c));
        binding.seventhCheckBox.setOnCheckedChangeListener((b, c) -> onCustomMethodToggled(b, c));
        binding.secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The roaming box is offered only at network position 1, and every selection
                // clears it.
                binding.firstCheckBox.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                binding.firstCheckBox.setChecked(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        binding.thirdCheckBox.setOnCheckedChangeListener((b, c) -> onFilterToggled(b, c));
        binding.thirdCheckBox.setOnClickListener(v -> onWifiSelectClick(v));
        binding.secondCheckBox.setOnCheckedChangeListener((b, c) -> onOptionVisibilityToggled(b, c));
        binding.switchView.setOnCheckedChangeListener((b, c) -> onAdvancedToggled(b, c));
    }

    /**
     * Shows or hides the filter panel as a unit and swaps the button text to match;
     * onConfigureClick reads one part's visibility to decide the next state.
     */
    private void setAdvancedVisible(boolean visible) {
        if (visible) {
            binding.firstButton.setText(R.string.label_hide);
            binding.innerLayout.setVisibility(View.VISIBLE);
            binding.pathInputLayout.setVisibility(View.VISIBLE);
            binding.nameInputLayout.setVisibility(View.VISIBLE);
        } else {
            binding.firstButton.setText(R.string.label_configure);
            binding.innerLayout.setVisibility(View.GONE);
            binding.pathInputLayout.setVisibility(View.GONE);
            binding.nameInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the form into the pair. It is called before the back-navigation check, before saving
     * instance state and before returning the result, so a form field must be written here to be
     * kept.
     */
    private void saveFormToPair() {
        String displayName = binding.secondEdit.getText().toString().trim();
        // A blank or all-space name is stored as null.
        viewModel.syncPair.setName(displayName.isEmpty() ? null : displayName);

        // The spinner position maps to a method through the list that folderWritable selects.
        SyncMethod syncMethod = SyncMethod.fromPosition(binding.eighthSpinner.getSelectedItemPosition(), viewModel.folderWritable);
        viewModel.syncPair.setSyncMethod(syncMethod);
        if ((syncMethod == SyncMethod.UPLOAD_THEN_DELETE || syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE)
                && binding.twelfthCheckBox.isChecked()) {
            // Spinner position p means p+1 days; for example, position 2 gives 3 days, or
            // 259,200,000 ms. If neither control is visible, the stored wait stays as it was.
            if (binding.ninthSpinner.getVisibility() == View.VISIBLE) {
                int days = binding.ninthSpinner.getSelectedItemPosition() + 1;
                viewModel.syncPair.setWaitBeforeDelete(TimeUnit.DAYS.toMillis(days));
            } else if (binding.fourthEdit.getVisibility() == View.VISIBLE) {
                try {
                    // Integer.parseInt rejects empty or non-numeric text. That case is logged and
                    // an eight-day wait is stored, the same number the spinner's overflow entry
                    // puts into this field.
                    int days = Integer.parseInt(binding.fourthEdit.getText().toString());
                    viewModel.syncPair.setWaitBeforeDelete(TimeUnit.DAYS.toMillis(days));
                } catch (NumberFormatException ex) {
                    L.error("Invalid value for waitBeforeDelete: {}", binding.fourthEdit.getText().toString(), ex);
                    viewModel.syncPair.setWaitBeforeDelete(TimeUnit.DAYS.toMillis(8));
                }
            }
        } else {
            viewModel.syncPair.setWaitBeforeDelete(0);
        }

        viewModel.syncPair.setExcludeHiddenFiles(binding.fifthCheckBox.isChecked());
        viewModel.syncPair.setExcludeSubdirs(binding.sixthCheckBox.isChecked());
        viewModel.syncPair.setDeleteEmptySubdirs(binding.fourthCheckBox.isChecked());
        // Filter patterns are kept only while filters are enabled; turning filters off sets both
        // to null.
        if (binding.eleventhCheckBox.isChecked()) {
            String fileFilter = binding.pathInput.getText().toString().trim();
            viewModel.syncPair.setIncludeNamePatterns(fileFilter);
            String skipDirFilter = binding.nameInput.getText().toString().trim();
            viewModel.syncPair.setExcludeNamePatterns(skipDirFilter);
        } else {
            viewModel.syncPair.setIncludeNamePatterns(null);
            viewModel.syncPair.setExcludeNamePatterns(null);
        }

        // Kept in the view model so that onCreate can restore the panel after recreation.
        viewModel.advancedVisible = binding.innerLayout.getVisibility() == View.VISIBLE;
        // tenthCheckBox checked means use defaults, so overriding is its inverse. The per-pair
        // options below are written only when overriding.
        viewModel.syncPair.setOverridingSyncOptions(!binding.tenthCheckBox.isChecked());

        if (viewModel.syncPair.isOverridingSyncOptions()) {
            viewModel.syncPair.setUploadSizeLimitWifi(getSelectedFileSizeLimit(binding.fourthSpinner));
            viewModel.syncPair.setDownloadSizeLimitWifi(getSelectedFileSizeLimit(binding.fifthSpinner));

            boolean preserveTimestamps = binding.seventhCheckBox.isChecked();
            // When the box is set, the non-Wi-Fi limits keep their stored values instead of taking
            // the hidden spinners' values.
            viewModel.syncPair.setUseDefaultSizeLimitsOf(preserveTimestamps);
            if (!preserveTimestamps) {
                viewModel.syncPair.setUploadSizeLimit(getSelectedFileSizeLimit(binding.sixthSpinner));
                viewModel.syncPair.setDownloadSizeLimit(getSelectedFileSizeLimit(binding.seventhSpinner));
            }

            viewModel.syncPair.setAutosyncEnabled(binding.switchView.isChecked());
            // Any position above 0 is stored as network type 1, and position 0 as 0.
            viewModel.syncPair.setAutosyncNetworkType(binding.secondSpinner.getSelectedItemPosition() > 0 ? 1 : 0);
            // The allowlist itself comes from the Wi-Fi selector result; here it is only cleared
            // when the Wi-Fi filter is off.
            if (!binding.thirdCheckBox.isChecked()) {
                viewModel.syncPair.setAutosyncWifiAllowlist(new String[0]);
            }
            viewModel.syncPair.setAutosync3gRoaming(binding.firstCheckBox.isChecked());
            viewModel.syncPair.setAutosyncChargingOnly(binding.secondCheckBox.isChecked());
            viewModel.syncPair.setAutosyncMinBat(getSelectedBatteryLevel());
        }
        // The enabled switch is saved whether or not options are overridden.
        viewModel.syncPair.setEnabled(binding.firstSwitch.isChecked());
    }

    /**
     * Pushes the pair's option values into the controls; it leaves the name, folders, method and
     * enabled switch alone.
     */
    private void loadPairToForm() {
        selectFileSizeLimit(binding.fourthSpinner, viewModel.syncPair.getUploadSizeLimitWifi());
        selectFileSizeLimit(binding.fifthSpinner, viewModel.syncPair.getDownloadSizeLimitWifi());
        selectFileSizeLimit(binding.sixthSpinner, viewModel.syncPair.getUploadSizeLimit());
        selectFileSizeLimit(binding.seventhSpinner, viewModel.syncPair.getDownloadSizeLimit());
        binding.seventhCheckBox.setChecked(viewModel.syncPair.getHasDefaultSizeLimits());
        // Only network type 1 maps to position 1; any other stored value shows as position 0.
        binding.secondSpinner.setSelection(viewModel.syncPair.getAutosyncNetworkType() == 1 ? 1 : 0);
        String[] wifis = viewModel.syncPair.getAutosyncWifiAllowlist();
        if (wifis.length > 0) {
            binding.thirdCheckBox.setChecked(true);
            binding.thirdLabel.setVisibility(View.VISIBLE);
            String networks = TextUtils.join(", ", wifis);
            // The network names are HTML-escaped before going into the markup, so characters such
            // as < or & show as text. The bold (select) link reopens the Wi-Fi selector.
            String wifisHtml = "<b><a href=\"#\">(" + getString(R.string.label_select) + ")</a></b> " + Html.escapeHtml(networks);
            LinkUtils.INSTANCE.makeLinkClickable(binding.thirdLabel, wifisHtml, this::openWifiSelector);
        } else {
            binding.thirdCheckBox.setChecked(false);
            binding.thirdLabel.setVisibility(View.GONE);
        }
        binding.firstCheckBox.setChecked(viewModel.syncPair.isAutosync3gRoaming());
        binding.secondCheckBox.setChecked(viewModel.syncPair.isAutosyncChargingOnly());
        selectBatteryLevel(viewModel.syncPair.getAutosyncMinBat());
        // Set last. If this changes the switch state, onAdvancedToggled runs and recomputes the
        // dependent rows.
        binding.switchView.setChecked(viewModel.syncPair.isAutosyncEnabled());
    }


    private void updateDependentVisibility() {
        // Applies the listeners' visibility rules from the current control states all at once, for
        // use after loadPairToForm, when values that did not change fire no listener.
        binding.secondSpinner.setVisibility(binding.switchView.isChecked() ? View.VISIBLE : View.GONE);
        binding.thirdLabel.setVisibility(binding.switchView.isChecked() && binding.thirdCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        binding.firstCheckBox.setVisibility(binding.switchView.isChecked() && binding.secondSpinner.getSelectedItemPosition() == 1 ?
                View.VISIBLE : View.GONE);
        binding.secondCheckBox.setVisibility(binding.switchView.isChecked() ? View.VISIBLE : View.GONE);
        binding.optionsGroup.setVisibility(binding.switchView.isChecked() && !binding.secondCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    public void deleteSyncPair(View v) {
        // Ends with result code 102 and no data intent; the pair is not changed here.
        setResult(102);
        finish();
    }

    public void doCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    void openWifiSelector() {
        // Starts the selector by class name and passes the current allowlist only when it is
        // non-empty.
        Intent intent = new Intent().setClassName(this, "com.cylenex.autosync.app.WifiSelectorActivity");
        String[] wifis = viewModel.syncPair.getAutosyncWifiAllowlist();
        if (wifis.length > 0) {
            intent.putExtra("com.cylenex.selectedWifis", wifis);
        }
        startActivityForResult(intent, REQUEST_WIFI_SELECTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Wi-Fi result is handled before the OK check. On OK the returned list, or null when
        // there is no data, replaces the allowlist, and in every case the form reloads to refresh
        // the network label.
        if (requestCode == REQUEST_WIFI_SELECTOR) {
            if (resultCode == RESULT_OK) {
                String[] selectedWifis = data != null ? data.getStringArrayExtra("com.cylenex.selectedWifis") : null;
                viewModel.syncPair.setAutosyncWifiAllowlist(selectedWifis);
            }
            loadPairToForm();
            return;
        }

        // The folder choosers change the pair only on RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }

        String selectedDir;
        switch (requestCode) {
            case REQUEST_LOCAL_DIR_CHOOSER: {
                selectedDir = data.getStringExtra("selectedDir");
                viewModel.syncPair.setLocalFolder(selectedDir);
                BindingAdapterUtils.INSTANCE.setCompoundDrawableWithTint(binding.pathEdit, StorageUtils.getIconRes(selectedDir), 0);
                binding.pathEdit.setText(StorageUtils.getDisplayPath(selectedDir));
                binding.pathEdit.setError(null);
                binding.eleventhLabel2.setVisibility(View.GONE);
                // The method is read with the old writability flag before setSyncMethodOptions
                // recomputes it for the new folder, so the current method is carried into
                // whichever list now applies.
                SyncMethod syncMethod = SyncMethod.fromPosition(binding.eighthSpinner.getSelectedItemPosition(), viewModel.folderWritable);
                setSyncMethodOptions(syncMethod);
                break;
            }

            case REQUEST_CLOUD_DIR_CHOOSER: {
                selectedDir = data.getStringExtra("selectedDir");
                viewModel.syncPair.setRemoteFolder(selectedDir);
                // The chooser may switch accounts, so the account id is taken from the result with
                // the folder, and the cloud label is rebuilt from it.
                viewModel.syncPair.setRemoteAccountId(data.getStringExtra("currentAccountId"));
                binding.thirdEdit.setText(viewModel.syncPair.getRemoteFolderDisplay());
                RemoteAccount cloudAccountAccess = viewModel.syncPair.getRemoteAccount();
                binding.fifteenthLabel.setText(Phrase.from(this, R.string.label_remote_folder_in_cloud)
                        .put("cloud_name", getString(cloudAccountAccess.getLabelResId()))
                        .format());
                BindingAdapterUtils.INSTANCE.setCompoundDrawableWithTint(binding.thirdEdit,
                        R.drawable.ic_server_network, 0);
                binding.thirdEdit.setError(null);
                binding.sixteenthLabel.setVisibility(View.GONE);
                break;
            }

            default:
                // Unknown request codes return before the duplicate check.
                return;
        }
        // Either folder change can make the pair match another one, so the duplicate warning is
        // refreshed after both.
        binding.thirteenthLabel.setVisibility(isDuplicateSyncPair() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.label_folder_pair);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        }

        // The layout must be bound before any binding field below is used.
        binding = (FolderPairEditActivityBinding) DataBindingUtil.setContentView(this, R.layout.folder_pair_edit_activity);

        // pair name: drop characters that are not allowed in folder names
        InputFilter folderNameFilter = (source, start, end, dest, dstart, dend) -> filterFolderName(source, start, end, dest, dstart, dend);
        binding.secondEdit.setFilters(new InputFilter[]{folderNameFilter});

        // LinkMovementMethod makes the anchor in the user-guide label clickable.
        binding.twentiethLabel.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>",
                getString(R.string.url_user_guide) + "#folder-pair", getString(R.string.label_user_guide))));
        binding.twentiethLabel.setMovementMethod(LinkMovementMethod.getInstance());

        // In the wait-days spinner, positions up to 6 stand for 1 to 7 days; a higher position
        // switches to the number field (see its listener below).
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.display7AndMoreDays,
                R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.ninthSpinner.setAdapter(spinnerAdapter);

        // The provider returns the same instance after a configuration change, so syncPair may
        // already be set.
        viewModel = new ViewModelProvider(this).get(SyncPairEditViewModel.class);
        // Saved state wins over intent extras; both use the "folderPair" key. Without either, a new
        // pair is created.
        Bundle initialData = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        FolderPair syncPair = initialData != null ? FolderPair.Companion.fromJson(initialData.getString(SyncPairEditActivity.SAVED_INSTANCE_SYNCPAIR)) :
                null;
        if (viewModel.syncPair != null) {
            // A retained view model already holds the pair being edited and whether it is new.
        } else if (syncPair == null) {
            // A new pair starts enabled on the first remote account, with its remote folder
            // treated as existing.
            viewModel.syncPair = new FolderPair(RemoteAccount.Companion.getFirstAccount());
            viewModel.syncPair.setEnabled(true);
            viewModel.editingExisting = false;
            viewModel.remoteFolderExists = true;
        } else {
            viewModel.syncPair = syncPair;
            viewModel.editingExisting = true;
            // Defaults to true when the bundle lacks the flag.
            viewModel.remoteFolderExists = initialData.getBoolean(SyncPairEditActivity.SAVED_INSTANCE_REMOTE_FOLDER_EXISTS, true);
        }

        // The snapshot is taken only when the view model has none, so a retained view model keeps
        // comparing against the pair as it was first loaded.
        if (viewModel.originalSnapshot == null) {
            viewModel.originalSnapshot = viewModel.syncPair.toJson2();
        }
        binding.setFolderPair(viewModel.syncPair);

        // The theme color goes to the binding and also tints the remote folder icon.
        int spColor = BindingAdapterUtils.INSTANCE.getThemeColor(this);
        binding.setThemeIndex(spColor);

        String cloudName = null;
        int cloudIcon = R.drawable.ic_server_network;
        // Only existing pairs show their cloud's name; new pairs show the generic label.
        if (viewModel.editingExisting) {
            RemoteAccount cloudAccount = viewModel.syncPair.getRemoteAccount();
            if (cloudAccount != null) {
                cloudName = getString(cloudAccount.getLabelResId());
            }
        }
        if (cloudName != null) {
            CharSequence localizedLabel = Phrase.from(this, R.string.label_remote_folder_in_cloud)
                    .put("cloud_name", cloudName)
                    .format();
            binding.fifteenthLabel.setText(localizedLabel);
        } else {
            binding.fifteenthLabel.setText(R.string.label_remote_folder_in_any_cloud);
        }
        BindingAdapterUtils.INSTANCE.setCompoundDrawableWithTint(binding.thirdEdit, cloudIcon, spColor);

        SyncMethod syncMethod = viewModel.syncPair.getSyncMethod();
        updateVisibilityForMethod(syncMethod);
        // setSyncMethodOptions also sets folderWritable, which the method spinner listener below
        // relies on to map positions.
        setSyncMethodOptions(viewModel.syncPair.getSyncMethod());

        binding.pathEdit.setOnClickListener(this::onLocalFolderClick);
        binding.thirdEdit.setOnClickListener(this::onRemoteFolderClick);
        // Every change of method recomputes the wait and size-limit rows.
        binding.eighthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SyncMethod syncMethod = SyncMethod.fromPosition(position, viewModel.folderWritable);
                updateVisibilityForMethod(syncMethod);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        binding.twelfthCheckBox.setOnCheckedChangeListener((b, c) -> onWaitBeforeDeleteToggled(b, c));
        binding.ninthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions above 6 leave the seven fixed day choices: the spinner is replaced by
                // the number field, which is prefilled with 8 and focused.
                if (position > 6) {
                    binding.ninthSpinner.setVisibility(View.GONE);
                    binding.fourthEdit.setVisibility(View.VISIBLE);
                    binding.twentyFirstLabel.setVisibility(View.VISIBLE);
                    binding.fourthEdit.setText("8");
                    binding.fourthEdit.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // sixthCheckBox is stored as exclude subdirs and fourthCheckBox as delete empty subdirs
        // (see saveFormToPair).
        binding.sixthCheckBox.setOnCheckedChangeListener((b, c) -> onExclusiveOptionToggled(b, c));
        binding.fourthCheckBox.setOnCheckedChangeListener((b, c) -> onOtherExclusiveOptionToggled(b, c));

        // Filters start enabled when either pattern is non-empty. The box is set before its
        // listener is attached, so loading does not run onConfigureToggled.
        boolean filtersSet = !TextUtils.isEmpty(viewModel.syncPair.getIncludeNamePatterns()) ||
                !TextUtils.isEmpty(viewModel.syncPair.getExcludeNamePatterns());
        binding.eleventhCheckBox.setChecked(filtersSet);
        binding.firstButton.setVisibility(filtersSet ? View.VISIBLE : View.GONE);
        binding.eleventhCheckBox.setOnCheckedChangeListener((b, c) -> onConfigureToggled(b, c));
        binding.firstButton.setOnClickListener(v -> onConfigureClick(v));

        View.OnTouchListener scrollDisabler = (v, event) -> onScrollTouch(v, event);
        binding.pathInput.setOnTouchListener(scrollDisabler);
        binding.nameInput.setOnTouchListener(scrollDisabler);

        // Restores the panel state that saveFormToPair kept across recreation; it is false for a
        // new view model.
        setAdvancedVisible(viewModel.advancedVisible);

        initSpinnersAndListeners();

        // Without premium and the override capability, the default-options checkbox and its labels
        // are hidden, and the pair is forced to use the defaults.
        if (!SystemInfo.getInstance().isPremium() || !SystemInfo.getInstance().canOverrideSyncOptions()) {
            binding.eighteenthLabel.setVisibility(View.GONE);
            binding.tenthCheckBox.setVisibility(View.GONE);
            binding.nineteenthLabel.setVisibility(View.GONE);
            viewModel.syncPair.setOverridingSyncOptions(false);
        }
        // Checked means use defaults. If this changes the box, onUseDefaultOptionsToggled runs
        // through the listener attached in initSpinnersAndListeners.
        binding.tenthCheckBox.setChecked(!viewModel.syncPair.isOverridingSyncOptions());

        loadPairToForm();
        // Dependent rows matter only while the option block is shown.
        if (viewModel.syncPair.isOverridingSyncOptions()) {
            updateDependentVisibility();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync_pair_edit_menu, menu);
        // Delete is offered only for pairs that already existed.
        if (!viewModel.editingExisting) {
            menu.removeItem(R.id.syncPairDelete);
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and delete pass a null view, which neither method reads.
        switch (item.getItemId()) {
            case R.id.syncPairSave: {
                saveSyncPair(null);
                return true;
            }

            case R.id.syncPairDelete: {
                deleteSyncPair(null);
                return true;
            }

            case R.id.helpMenu: {
                SettingsSupportFragment.openHelp(this);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The form is copied into the pair before it is serialized, so unsaved edits survive;
        // onCreate reads this bundle ahead of the intent extras.
        saveFormToPair();
        outState.putString(SAVED_INSTANCE_SYNCPAIR, viewModel.syncPair.toJson2());
        outState.putBoolean(SAVED_INSTANCE_REMOTE_FOLDER_EXISTS, viewModel.remoteFolderExists);
    }

    void openLocalDirChooser() {
        // Sends the current local folder, whether it exists, and a suggested new folder name taken
        // from the last segment of the remote folder; for example, /Backup/Camera suggests Camera.
        String currentDir = viewModel.syncPair.getLocalFolder();
        if (TextUtils.isEmpty(currentDir)) {
            currentDir = "";
        }

        Intent intent = new Intent(this, LocalDirChooser.class);
        intent.putExtra("currentDir", currentDir);
        // An empty path is reported as existing.
        boolean isDirExist = TextUtils.isEmpty(currentDir) || new File(currentDir).exists();
        intent.putExtra("currentDirExist", isDirExist);

        String remoteDir = viewModel.syncPair.getRemoteFolder();
        if (!TextUtils.isEmpty(remoteDir)) {
            String defaultNewFolderName = new File(remoteDir).getName();
            // A name that comes out empty, as for the root path /, is not sent.
            if (!defaultNewFolderName.isEmpty()) {
                intent.putExtra("defaultNewFolderName", defaultNewFolderName);
            }
        }

        startActivityForResult(intent, REQUEST_LOCAL_DIR_CHOOSER);
    }

    void openRemoteDirChooser() {
        Intent intent = new Intent(this, RemoteDirChooser.class);
        // The account and current folder are sent only when a remote folder is set.
        if (!TextUtils.isEmpty(viewModel.syncPair.getRemoteFolder())) {
            intent.putExtra("currentAccountId", viewModel.syncPair.getRemoteAccountId());
            intent.putExtra("currentDir", viewModel.syncPair.getRemoteFolder());
        }
        // The existence flag comes from the view model, which was filled from the bundle, the
        // intent extras or the new-pair default.
        intent.putExtra("currentDirExist", viewModel.remoteFolderExists);
        String localDir = viewModel.syncPair.getLocalFolder();
        if (!TextUtils.isEmpty(localDir)) {
            // The suggested name comes from the last segment of the local folder, mirroring
            // openLocalDirChooser.
            String defaultNewFolderName = new File(localDir).getName();
            if (!defaultNewFolderName.isEmpty()) {
                intent.putExtra("defaultNewFolderName", defaultNewFolderName);
            }
        }

        startActivityForResult(intent, REQUEST_CLOUD_DIR_CHOOSER);
    }

    public void saveSyncPair(View view) {
        // The checks run in stages, and the first failing stage stops the save: both folders are
        // required, then no duplicate may exist, then an enabled pair needs a license for its
        // provider.
        boolean invalid = false;

        // Checks the pair's fields, which the choosers set directly, rather than the text in the
        // fields.
        if (TextUtils.isEmpty(viewModel.syncPair.getLocalFolder())) {
            binding.pathEdit.setError(getString(R.string.message_field_cannot_be_blank));
            invalid = true;
        }
        if (TextUtils.isEmpty(viewModel.syncPair.getRemoteFolder())) {
            binding.thirdEdit.setError(getString(R.string.message_field_cannot_be_blank));
            invalid = true;
        }

        if (invalid) {
            return;
        }

        if (isDuplicateSyncPair()) {
            binding.thirteenthLabel.setVisibility(View.VISIBLE);
            return;
        } else {
            binding.thirteenthLabel.setVisibility(View.GONE);
        }

        // The license check applies only to pairs being saved as enabled; a disabled pair saves
        // without it.
        if (binding.firstSwitch.isChecked()) {
            RemoteAccount cloud = viewModel.syncPair.getRemoteAccount();
            if (cloud != null) {
                SystemInfo iapClient = SystemInfo.getInstance();
                String cloudType = cloud.getProviderName();
                if (TextUtils.equals(cloudType, "SFTP")) {
                    // SFTP is checked under the FTP purchase
                    cloudType = "FTP";
                }
                if (!iapClient.hasLicense(cloudType)) {
                    // Without a license, the enabled switch is turned off and nothing is saved, so
                    // saving again stores the pair as disabled.
                    binding.firstSwitch.setChecked(false);
                    // The provider name shown in the message names the products one license
                    // covers.
                    String cloudName = cloudType;
                    if (TextUtils.equals(cloudType, "Nextcloud")) {
                        cloudName = "ownCloud/Nextcloud";
                    } else if (TextUtils.equals(cloudType, "FTP")) {
                        cloudName = "FTP/SFTP";
                    }
                    new MaterialAlertDialogBuilder(this)
                            .setMessage(iapClient.getFreeTrialExpiredMessage(cloudName))
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_iap_buy, (dialog, which) -> onBuyClick(dialog, which))
                            .show();
                    return;
                }
            }
        }

        // The form is copied into the pair only now, after every check has passed.
        saveFormToPair();

        Intent resultIntent = new Intent();
        resultIntent.putExtra(SAVED_INSTANCE_SYNCPAIR, viewModel.syncPair.toJson2());
        // Result code 101 carries the edited pair as JSON under the "folderPair" key. deleteSyncPair uses
        // 102 and cancel uses RESULT_CANCELED.
        setResult(101, resultIntent);
        finish();
    }

    /**
     * Static, so the fragment manager can recreate it; it reaches the activity only through
     * requireActivity.
     */
    public static class LeaveConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Keep editing has no listener and only dismisses the dialog; discard finishes the
            // activity without setting a result here.
            return new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.label_folder_pair)
                    .setMessage(R.string.message_warn_leave_without_save)
                    .setNegativeButton(R.string.label_discard, (dialog, which) -> onDiscardConfirmed(dialog, which))
                    .setPositiveButton(R.string.label_keep_editing, null)
                    .create();
        }

        private void onDiscardConfirmed(DialogInterface dialog, int which) {
            requireActivity().finish();
        }
    }

    /**
     * Outlives configuration changes, so onCreate can reuse the pair and flags instead of
     * rebuilding them. The view model does not survive process death, and for that case
     * onSaveInstanceState also writes the pair and remoteFolderExists to the bundle.
     */
    public static class SyncPairEditViewModel extends AndroidViewModel {

        /**
         * Null until onCreate fills it; a non-null value marks a retained instance.
         */
        private FolderPair syncPair;
        /**
         * True when the pair came from a bundle; it decides whether the delete menu item and the
         * cloud name are shown.
         */
        private boolean editingExisting;
        /**
         * Set by setSyncMethodOptions; it selects which method list maps spinner positions.
         */
        private boolean folderWritable;
        private boolean advancedVisible;
        /**
         * The pair's JSON at first load, which handleBackNavigation compares against.
         */
        private String originalSnapshot;
        public boolean remoteFolderExists;

        public SyncPairEditViewModel(Application application) {
            super(application);
        }
    }


}
