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
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.WifiSelectorActivity;
import com.cylenex.autosync.dirchooser.LocalDirChooser;
import com.cylenex.autosync.dirchooser.RemoteDirChooser;
import com.cylenex.autosync.settings.SettingsActivity;
import com.cylenex.autosync.settings.SettingsSupportFragment;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.onesyncv2.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import tt.BaseViewModel;
import tt.BillingManager;
import tt.CloudAccount;
import tt.DialogBuilder;
import tt.FeatureFlags;
import tt.HtmlText;
import tt.IconUtils;
import tt.LicenseManager;
import tt.LocalFile;
import tt.LocalPaths;
import tt.Logger;
import tt.RemotePaths;
import tt.StorageUtils;
import tt.StringTemplate;
import tt.SyncPairEditActivityBinding;

public class SyncPairEditActivity extends BaseActivity {

    private static final int REQUEST_LOCAL_DIR_CHOOSER = 101;
    private static final int REQUEST_CLOUD_DIR_CHOOSER = 102;
    private static final int REQUEST_WIFI_SELECTOR = 103;
    private static final String SAVED_INSTANCE_SYNCPAIR = "syncPair";
    private static final String SAVED_INSTANCE_REMOTE_FOLDER_EXISTS = "remoteFolderExists";
    private SyncPairEditActivityBinding binding;
    private SyncPairEditViewModel viewModel;

    @Override
    protected boolean handleBackNavigation() {
        // The form is copied into the pair first, so unsaved field edits count when compared with
        // the snapshot.
        saveFormToPair();

        // Change detection compares serialized forms. Any field that serialize() writes and the
        // form alters will trigger the leave prompt.
        if (!viewModel.originalSnapshot.equals(viewModel.syncPair.serialize())) {
            new LeaveConfirmDialog()
                    .show(getSupportFragmentManager(), null);
            // Returning true consumes the back event and the activity stays open; the dialog
            // decides whether to finish.
            return true;
        } else {
            return super.handleBackNavigation();
        }
    }

    private void setSyncMethodOptions(SyncMethod syncMethod) {
        String localFolderPath = viewModel.syncPair.getLocalFolder();
        // A blank or not-yet-existing local path counts as writable. Only an existing folder that
        // fails the check limits the choices.
        viewModel.folderWritable = TextUtils.isEmpty(localFolderPath) || !new LocalFile(localFolderPath).exists()
                || StorageUtils.isWritable(localFolderPath);
        binding.unwritableFolderWarning.setVisibility(viewModel.folderWritable ? View.GONE : View.VISIBLE);

        // The two arrays give the same positions different methods. Every position conversion must
        // use the same folderWritable value that picked the array here.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                viewModel.folderWritable ? R.array.displaySyncMethods : R.array.displaySyncMethodsForUnwriteableFolder, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.syncMethodSpinner.setAdapter(spinnerAdapter);

        if (syncMethod == null) {
            // No stored method falls back to two-way. For an unwritable folder it falls back to
            // upload-only, since that list offers no download methods.
            syncMethod = viewModel.folderWritable ? SyncMethod.TWO_WAY : SyncMethod.UPLOAD_ONLY;
        }
        int selection = SyncMethod.toPosition(syncMethod, viewModel.folderWritable);
        binding.syncMethodSpinner.setSelection(selection);
    }

    private int getSelectedBatteryLevel() {
        int selectedIndex = binding.batteryLevelSpinner.getSelectedItemPosition();
        String batteryLevel = getResources().getStringArray(R.array.autosyncBatteryLevels)[selectedIndex];
        return Integer.parseInt(batteryLevel);
    }

    private long getSelectedFileSizeLimit(Spinner spinner) {
        int selectedIndex = spinner.getSelectedItemPosition();
        String fileSizeLimit = getResources().getStringArray(R.array.fileSizeLimits)[selectedIndex];
        return Long.parseLong(fileSizeLimit);
    }

    private boolean isDuplicateSyncPair() {
        String localDir = viewModel.syncPair.getLocalFolder();
        String remoteDir = viewModel.syncPair.getRemoteFolder();
        String accountId = viewModel.syncPair.getAccountId();
        for (SyncPair otherPair : SyncPair.getSyncPairs()) {
            // A pair is skipped by id so an existing pair never matches itself. TextUtils.equals
            // treats two nulls as equal.
            if (viewModel.syncPair.getId() != otherPair.getId()
                    && TextUtils.equals(localDir, otherPair.getLocalFolder())
                    && TextUtils.equals(remoteDir, otherPair.getRemoteFolder())
                    && TextUtils.equals(accountId, otherPair.getAccountId())) {
                return true;
            }
        }
        return false;
    }

    private static CharSequence filterFolderName(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean removedChar = false;
        for (int i = start; i < end; i++) {
            CharSequence c = source.subSequence(i, i + 1);
            // Each typed or pasted character is tested on its own, so pasted text keeps every
            // allowed character.
            if (".,:;?*<>'\"|/\\".contains(c)) {
                removedChar = true;
            } else {
                sb.append(c);
            }
        }

        // Returning null tells the InputFilter to accept the input unchanged. A string is returned
        // only when something was dropped. For example, typing "a/b" yields "ab".
        return removedChar ? sb.toString() : null;
    }

    private void onLocalFolderClick(View v) {
        openLocalDirChooser();
    }

    private void onRemoteFolderClick(View v) {
        openRemoteDirChooser();
    }

    private void onWaitBeforeDeleteToggled(CompoundButton buttonView, boolean isChecked) {
        // Checking starts at index 0, which is 1 day.
        if (isChecked) {
            binding.waitBeforeDeleteSpinner.setVisibility(View.VISIBLE);
            binding.waitBeforeDeleteSpinner.setSelection(0);
        } else {
            // Unchecking hides both the spinner and the free-entry field, whichever was shown.
            binding.waitBeforeDeleteSpinner.setVisibility(View.GONE);
            binding.waitBeforeDeleteDays.setVisibility(View.GONE);
            binding.waitBeforeDeleteDaysLabel.setVisibility(View.GONE);
        }
    }

    private void onExclusiveOptionToggled(CompoundButton buttonView, boolean isChecked) {
        // the two exclusive options cannot both be checked
        if (isChecked) {
            // Unchecking the other box fires its listener with isChecked false, so the two never
            // loop.
            binding.otherExclusiveOptionCheckBox.setChecked(false);
        }
    }

    private void onOtherExclusiveOptionToggled(CompoundButton buttonView, boolean isChecked) {
        // the two exclusive options cannot both be checked
        if (isChecked) {
            binding.exclusiveOptionCheckBox.setChecked(false);
        }
    }

    private void onConfigureToggled(CompoundButton buttonView, boolean isChecked) {
        binding.configureFiltersButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) {
            binding.configureFiltersButton.setText(R.string.label_configure);
        } else {
            // Turning filters off also collapses the filter section.
            setAdvancedVisible(false);
        }
    }

    private void onConfigureClick(View v) {
        // File filter layout visibility serves as the expanded or collapsed state.
        boolean advancedVisible = binding.fileFilterLayout.getVisibility() == View.VISIBLE;
        setAdvancedVisible(!advancedVisible);
    }

    /**
     * Kind of hack to disable scrolling of the parent view when scrolling between multiple-lines text in a textarea.
     */
    private static boolean onScrollTouch(View view, MotionEvent motionEvent) {
        // The parent is kept from stealing the gesture until the finger lifts, and ACTION_UP
        // releases it again. Returning false lets the text field still handle the touch.
        view.getParent().requestDisallowInterceptTouchEvent((motionEvent.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP);
        return false;
    }

    private void onBuyClick(DialogInterface dialog, int which) {
        BillingManager.getInstance().launchPurchase(this);
    }

    private void onUseDefaultOptionsToggled(CompoundButton ignored, boolean isChecked) {
        if (isChecked) {
            // The message copies the checkbox's visibility, so it stays hidden when the
            // default-options controls are hidden.
            binding.defaultOptionsMessage.setVisibility(binding.useDefaultOptionsCheckBox.getVisibility());
            binding.customOptionsLayout.setVisibility(View.GONE);
        } else {
            binding.defaultOptionsMessage.setVisibility(View.GONE);
            binding.customOptionsLayout.setVisibility(View.VISIBLE);
            // Unchecking switches the pair to custom options, then reloads and re-evaluates the
            // form so the custom controls show the pair's stored values.
            viewModel.syncPair.setUseCustomOptions(true);
            loadPairToForm();
            updateDependentVisibility();
        }
    }

    private void onCustomMethodToggled(CompoundButton ignored, boolean ignored1) {
        SyncMethod syncMethod = SyncMethod.fromPosition(binding.syncMethodSpinner.getSelectedItemPosition(), viewModel.folderWritable);
        updateVisibilityForMethod(syncMethod);
    }

    private void onFilterToggled(CompoundButton buttonView, boolean isChecked) {
        binding.selectedWifisText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    private void onWifiSelectClick(View view) {
        if (binding.specificWifisCheckBox.isChecked()) {
            openWifiSelector();
        }
    }

    private void onOptionVisibilityToggled(CompoundButton buttonView, boolean isChecked) {
        // Battery level is hidden while sync-only-while-charging is checked.
        binding.batteryLevelLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
    }

    private void onAdvancedToggled(CompoundButton buttonView, boolean isChecked) {
        int visibility = isChecked ? View.VISIBLE : View.GONE;
        binding.networkTypeSpinner.setVisibility(visibility);
        binding.whileChargingCheckBox.setVisibility(visibility);
        if (isChecked) {
            int selectedNetworkType = binding.networkTypeSpinner.getSelectedItemPosition();
            binding.networkTypeOptionCheckBox.setVisibility(selectedNetworkType == 1 ? View.VISIBLE : View.GONE);
        } else {
            binding.networkTypeOptionCheckBox.setVisibility(View.GONE);
        }

        // Battery level shows only with custom autosync on and while-charging off, as in
        // updateDependentVisibility.
        boolean adjustBatteryLevelVisible = isChecked && !binding.whileChargingCheckBox.isChecked();
        binding.batteryLevelLayout.setVisibility(adjustBatteryLevelVisible ? View.VISIBLE : View.GONE);
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @SuppressLint("SetTextI18n")
    private void updateVisibilityForMethod(SyncMethod syncMethod) {
        if (syncMethod == SyncMethod.UPLOAD_THEN_DELETE || syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE) {
            binding.waitBeforeDeleteCheckBox.setVisibility(View.VISIBLE);
            boolean waitBeforeDelete = viewModel.syncPair.getWaitBeforeDelete() > 0;
            binding.waitBeforeDeleteCheckBox.setChecked(waitBeforeDelete);
            if (waitBeforeDelete) {
                // Milliseconds truncate to whole days, and anything under a day shows as 1. For
                // example, 36 hours gives 1 day and spinner index 0, while 10 days goes to the
                // text field as "10".
                long days = TimeUnit.MILLISECONDS.toDays(viewModel.syncPair.getWaitBeforeDelete());
                days = Math.max(days, 1);
                if (days <= 7) {
                    // Spinner index is days minus one, so index 0 to 6 covers 1 to 7 days.
                    binding.waitBeforeDeleteSpinner.setSelection((int) days - 1);
                    binding.waitBeforeDeleteSpinner.setVisibility(View.VISIBLE);
                    binding.waitBeforeDeleteDays.setVisibility(View.GONE);
                    binding.waitBeforeDeleteDaysLabel.setVisibility(View.GONE);
                } else {
                    binding.waitBeforeDeleteDays.setText(Long.toString(days));
                    binding.waitBeforeDeleteSpinner.setVisibility(View.GONE);
                    binding.waitBeforeDeleteDays.setVisibility(View.VISIBLE);
                    binding.waitBeforeDeleteDaysLabel.setVisibility(View.VISIBLE);
                }
            } else {
                binding.waitBeforeDeleteSpinner.setVisibility(View.GONE);
                binding.waitBeforeDeleteDays.setVisibility(View.GONE);
                binding.waitBeforeDeleteDaysLabel.setVisibility(View.GONE);
            }
        } else {
            binding.waitBeforeDeleteCheckBox.setVisibility(View.GONE);
            binding.waitBeforeDeleteCheckBox.setChecked(false);
            binding.waitBeforeDeleteSpinner.setVisibility(View.GONE);
            binding.waitBeforeDeleteDays.setVisibility(View.GONE);
            binding.waitBeforeDeleteDaysLabel.setVisibility(View.GONE);
            binding.waitBeforeDeleteSpinner.setSelection(0);
            binding.waitBeforeDeleteDays.setText("1");
            // Methods without delete never keep a wait period, so the pair is reset to 0 along
            // with the controls.
            viewModel.syncPair.setWaitBeforeDelete(0);
        }

        if (syncMethod.includesUpload()) {
            binding.uploadSizeLimitLabel.setVisibility(View.VISIBLE);
            binding.uploadSizeLimitSpinner.setVisibility(View.VISIBLE);
        } else {
            binding.uploadSizeLimitLabel.setVisibility(View.GONE);
            binding.uploadSizeLimitSpinner.setVisibility(View.GONE);
        }

        if (syncMethod.includesDownload()) {
            binding.downloadSizeLimitLabel.setVisibility(View.VISIBLE);
            binding.downloadSizeLimitSpinner.setVisibility(View.VISIBLE);
        } else {
            binding.downloadSizeLimitLabel.setVisibility(View.GONE);
            binding.downloadSizeLimitSpinner.setVisibility(View.GONE);
        }

        // Alternate limits appear only when the pair does not use the same limits for both cases.
        if (syncMethod.includesUpload() && !binding.sameSizeLimitsCheckBox.isChecked()) {
            binding.alternateUploadSizeLimitLabel.setVisibility(View.VISIBLE);
            binding.alternateUploadSizeLimitSpinner.setVisibility(View.VISIBLE);
        } else {
            binding.alternateUploadSizeLimitLabel.setVisibility(View.GONE);
            binding.alternateUploadSizeLimitSpinner.setVisibility(View.GONE);
        }

        if (syncMethod.includesDownload() && !binding.sameSizeLimitsCheckBox.isChecked()) {
            binding.alternateDownloadSizeLimitLabel.setVisibility(View.VISIBLE);
            binding.alternateDownloadSizeLimitSpinner.setVisibility(View.VISIBLE);
        } else {
            binding.alternateDownloadSizeLimitLabel.setVisibility(View.GONE);
            binding.alternateDownloadSizeLimitSpinner.setVisibility(View.GONE);
        }
    }

    private void selectBatteryLevel(int batteryLevel) {
        String[] batteryLevels = getResources().getStringArray(R.array.autosyncBatteryLevels);
        if (batteryLevel > 0) {
            // The last entry is left out of the loop; it is the fallback for a non-positive level
            // or no match.
            for (int i = 0; i < batteryLevels.length - 1; i++) {
                // The first entry not above the stored level is chosen.
                if (Integer.parseInt(batteryLevels[i]) <= batteryLevel) {
                    binding.batteryLevelSpinner.setSelection(i);
                    return;
                }
            }
        }

        binding.batteryLevelSpinner.setSelection(batteryLevels.length - 1);
    }

    private void selectFileSizeLimit(Spinner spinner, long maxFileSize) {
        String[] fileSizeLimits = getResources().getStringArray(R.array.fileSizeLimits);
        if (maxFileSize > 0) {
            for (int i = 0; i < fileSizeLimits.length - 1; i++) {
                // The first entry at or above the stored size is chosen. For example, with entries
                // 10 and 50 before the last, a stored 30 selects 50. A non-positive or larger size
                // selects the last entry.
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
        binding.batteryLevelSpinner.setAdapter(spinnerAdapter);

        // Default is the middle entry; for example, 5 entries gives index 2.
        int defaultValue = spinnerAdapter.getCount() / 2;
        binding.batteryLevelSpinner.setSelection(defaultValue);
    }

    private void setupFileSizeSpinner(Spinner spinner) {
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.displayFileSizeLimits, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        // New spinners start on the last entry, the same one selectFileSizeLimit uses for a
        // non-positive size.
        spinner.setSelection(spinnerAdapter.getCount() - 1);
    }

    private void initSpinnersAndListeners() {
        setupFileSizeSpinner(binding.uploadSizeLimitSpinner);
        setupFileSizeSpinner(binding.downloadSizeLimitSpinner);
        setupFileSizeSpinner(binding.alternateUploadSizeLimitSpinner);
        setupFileSizeSpinner(binding.alternateDownloadSizeLimitSpinner);
        setupBatteryLevelSpinner();

        ArrayAdapter<CharSequence> spinnerAdapter;
        spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.displayAutosyncNetworkTypes, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.networkTypeSpinner.setAdapter(spinnerAdapter);

        HtmlText.setHtml(binding.defaultOptionsMessage, getString(R.string.default_sync_options_message_html),
                this::openSettings);

        // listeners
        binding.useDefaultOptionsCheckBox.setOnCheckedChangeListener((b, c) -> onUseDefaultOptionsToggled(b, c));
        // Toggling same size limits reruns method visibility to show or hide the alternate size
        // spinners.
        binding.sameSizeLimitsCheckBox.setOnCheckedChangeListener((b, c) -> onCustomMethodToggled(b, c));
        binding.networkTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only network type position 1 has the extra option. Any new selection clears it.
                binding.networkTypeOptionCheckBox.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                binding.networkTypeOptionCheckBox.setChecked(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        binding.specificWifisCheckBox.setOnCheckedChangeListener((b, c) -> onFilterToggled(b, c));
        binding.specificWifisCheckBox.setOnClickListener(v -> onWifiSelectClick(v));
        binding.whileChargingCheckBox.setOnCheckedChangeListener((b, c) -> onOptionVisibilityToggled(b, c));
        binding.customAutosyncCheckBox.setOnCheckedChangeListener((b, c) -> onAdvancedToggled(b, c));
    }

    private void setAdvancedVisible(boolean visible) {
        if (visible) {
            binding.configureFiltersButton.setText(R.string.label_hide);
            binding.filtersSection.setVisibility(View.VISIBLE);
            binding.fileFilterLayout.setVisibility(View.VISIBLE);
            binding.folderFilterLayout.setVisibility(View.VISIBLE);
        } else {
            binding.configureFiltersButton.setText(R.string.label_configure);
            binding.filtersSection.setVisibility(View.GONE);
            binding.fileFilterLayout.setVisibility(View.GONE);
            binding.folderFilterLayout.setVisibility(View.GONE);
        }
    }

    private void saveFormToPair() {
        String displayName = binding.pairNameEdit.getText().toString().trim();
        // A blank name is stored as null.
        viewModel.syncPair.setName(displayName.isEmpty() ? null : displayName);

        SyncMethod syncMethod = SyncMethod.fromPosition(binding.syncMethodSpinner.getSelectedItemPosition(), viewModel.folderWritable);
        viewModel.syncPair.setSyncMethod(syncMethod);
        if ((syncMethod == SyncMethod.UPLOAD_THEN_DELETE || syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE)
                && binding.waitBeforeDeleteCheckBox.isChecked()) {
            if (binding.waitBeforeDeleteSpinner.getVisibility() == View.VISIBLE) {
                // Spinner position 0 means 1 day, matching the index rule in
                // updateVisibilityForMethod.
                int days = binding.waitBeforeDeleteSpinner.getSelectedItemPosition() + 1;
                viewModel.syncPair.setWaitBeforeDelete(TimeUnit.DAYS.toMillis(days));
            } else if (binding.waitBeforeDeleteDays.getVisibility() == View.VISIBLE) {
                try {
                    // Non-numeric or blank text throws here; the catch then stores 8 days.
                    int days = Integer.parseInt(binding.waitBeforeDeleteDays.getText().toString());
                    viewModel.syncPair.setWaitBeforeDelete(TimeUnit.DAYS.toMillis(days));
                } catch (NumberFormatException ex) {
                    Logger.error("Invalid value for waitBeforeDelete: {}", binding.waitBeforeDeleteDays.getText().toString(), ex);
                    // Unparsable input falls back to 8 days, the value the field is seeded with.
                    viewModel.syncPair.setWaitBeforeDelete(TimeUnit.DAYS.toMillis(8));
                }
            }
        } else {
            viewModel.syncPair.setWaitBeforeDelete(0);
        }

        viewModel.syncPair.setAdditionalOption(binding.additionalOptionCheckBox.isChecked());
        viewModel.syncPair.setExclusiveOption(binding.exclusiveOptionCheckBox.isChecked());
        viewModel.syncPair.setOtherExclusiveOption(binding.otherExclusiveOptionCheckBox.isChecked());
        if (binding.filtersCheckBox.isChecked()) {
            String fileFilter = binding.fileFilterEdit.getText().toString().trim();
            viewModel.syncPair.setFileFilter(fileFilter);
            String skipDirFilter = binding.folderFilterEdit.getText().toString().trim();
            viewModel.syncPair.setFolderFilter(skipDirFilter);
        } else {
            viewModel.syncPair.setFileFilter(null);
            viewModel.syncPair.setFolderFilter(null);
        }

        viewModel.advancedVisible = binding.filtersSection.getVisibility() == View.VISIBLE;
        viewModel.syncPair.setUseCustomOptions(!binding.useDefaultOptionsCheckBox.isChecked());

        // Size, network and battery settings are written only for custom options. With default
        // options the pair keeps its earlier values.
        if (viewModel.syncPair.useCustomOptions()) {
            viewModel.syncPair.setUploadSizeLimit(getSelectedFileSizeLimit(binding.uploadSizeLimitSpinner));
            viewModel.syncPair.setDownloadSizeLimit(getSelectedFileSizeLimit(binding.downloadSizeLimitSpinner));

            boolean preserveTimestamps = binding.sameSizeLimitsCheckBox.isChecked();
            viewModel.syncPair.setSameSizeLimits(preserveTimestamps);
            // Alternate limits are stored only when they differ from the main ones; otherwise the
            // pair keeps its earlier alternate values.
            if (!preserveTimestamps) {
                viewModel.syncPair.setAlternateUploadSizeLimit(getSelectedFileSizeLimit(binding.alternateUploadSizeLimitSpinner));
                viewModel.syncPair.setAlternateDownloadSizeLimit(getSelectedFileSizeLimit(binding.alternateDownloadSizeLimitSpinner));
            }

            viewModel.syncPair.setCustomAutosync(binding.customAutosyncCheckBox.isChecked());
            // Every network type position above 0 is stored as 1.
            viewModel.syncPair.setNetworkType(binding.networkTypeSpinner.getSelectedItemPosition() > 0 ? 1 : 0);
            // The wifi list is cleared only when the box is unchecked. Otherwise the list set from
            // the selector result stays.
            if (!binding.specificWifisCheckBox.isChecked()) {
                viewModel.syncPair.setWifis(null);
            }
            viewModel.syncPair.setNetworkTypeOption(binding.networkTypeOptionCheckBox.isChecked());
            viewModel.syncPair.setWhileCharging(binding.whileChargingCheckBox.isChecked());
            viewModel.syncPair.setMinBatteryLevel(getSelectedBatteryLevel());
        }
        viewModel.syncPair.setEnabled(binding.syncEnabledCheckBox.isChecked());
    }

    private void loadPairToForm() {
        selectFileSizeLimit(binding.uploadSizeLimitSpinner, viewModel.syncPair.getUploadSizeLimit());
        selectFileSizeLimit(binding.downloadSizeLimitSpinner, viewModel.syncPair.getDownloadSizeLimit());
        selectFileSizeLimit(binding.alternateUploadSizeLimitSpinner, viewModel.syncPair.getAlternateUploadSizeLimit());
        selectFileSizeLimit(binding.alternateDownloadSizeLimitSpinner, viewModel.syncPair.getAlternateDownloadSizeLimit());
        binding.sameSizeLimitsCheckBox.setChecked(viewModel.syncPair.isSameSizeLimits());
        binding.networkTypeSpinner.setSelection(viewModel.syncPair.getNetworkType() == 1 ? 1 : 0);
        String[] wifis = viewModel.syncPair.getWifis();
        if (wifis.length > 0) {
            binding.specificWifisCheckBox.setChecked(true);
            binding.selectedWifisText.setVisibility(View.VISIBLE);
            String networks = TextUtils.join(", ", wifis);
            // Network names are escaped because they are embedded in HTML. The link reopens the
            // wifi selector.
            String wifisHtml = "<b><a href=\"#\">(" + getString(R.string.label_select) + ")</a></b> " + Html.escapeHtml(networks);
            HtmlText.setHtml(binding.selectedWifisText, wifisHtml, this::openWifiSelector);
        } else {
            binding.specificWifisCheckBox.setChecked(false);
            binding.selectedWifisText.setVisibility(View.GONE);
        }
        binding.networkTypeOptionCheckBox.setChecked(viewModel.syncPair.isNetworkTypeOption());
        binding.whileChargingCheckBox.setChecked(viewModel.syncPair.isWhileCharging());
        selectBatteryLevel(viewModel.syncPair.getMinBatteryLevel());
        binding.customAutosyncCheckBox.setChecked(viewModel.syncPair.isCustomAutosync());
    }


    private void updateDependentVisibility() {
        binding.networkTypeSpinner.setVisibility(binding.customAutosyncCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        binding.selectedWifisText.setVisibility(binding.customAutosyncCheckBox.isChecked() && binding.specificWifisCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        binding.networkTypeOptionCheckBox.setVisibility(binding.customAutosyncCheckBox.isChecked() && binding.networkTypeSpinner.getSelectedItemPosition() == 1 ?
                View.VISIBLE : View.GONE);
        binding.whileChargingCheckBox.setVisibility(binding.customAutosyncCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        binding.batteryLevelLayout.setVisibility(binding.customAutosyncCheckBox.isChecked() && !binding.whileChargingCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    public void deleteSyncPair(View v) {
        // Result code 102 marks deletion and carries no pair extra.
        setResult(102);
        finish();
    }

    public void doCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    void openWifiSelector() {
        Intent intent = new Intent(this, WifiSelectorActivity.class);
        String[] wifis = viewModel.syncPair.getWifis();
        if (wifis.length > 0) {
            intent.putExtra("com.cylenex.selectedWifis", wifis);
        }
        startActivityForResult(intent, REQUEST_WIFI_SELECTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The form is reloaded even on cancel, so the wifi checkbox matches the stored list again.
        if (requestCode == REQUEST_WIFI_SELECTOR) {
            if (resultCode == RESULT_OK) {
                String[] selectedWifis = data != null ? data.getStringArrayExtra("com.cylenex.selectedWifis") : null;
                viewModel.syncPair.setWifis(selectedWifis);
            }
            loadPairToForm();
            return;
        }

        // Directory choosers change nothing unless they return RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }

        String selectedDir;
        switch (requestCode) {
            case REQUEST_LOCAL_DIR_CHOOSER: {
                selectedDir = data.getStringExtra("selectedDir");
                viewModel.syncPair.setLocalFolder(selectedDir);
                // The stored folder id no longer matches the new path and is cleared.
                viewModel.syncPair.setLocalFolderId(null);
                IconUtils.setIcon(binding.localFolder, LocalPaths.getFolderIcon(selectedDir), 0);
                binding.localFolder.setText(LocalPaths.getDisplayPath(selectedDir));
                binding.localFolder.setError(null);
                binding.localFolderWarning.setVisibility(View.GONE);
                // This must read the method before setSyncMethodOptions recomputes folderWritable.
                // The spinner position only maps back to the right method under the flag that
                // filled the spinner.
                SyncMethod syncMethod = SyncMethod.fromPosition(binding.syncMethodSpinner.getSelectedItemPosition(), viewModel.folderWritable);
                setSyncMethodOptions(syncMethod);
                break;
            }

            case REQUEST_CLOUD_DIR_CHOOSER: {
                selectedDir = data.getStringExtra("selectedDir");
                viewModel.syncPair.setRemoteFolder(selectedDir);
                viewModel.syncPair.setRemoteFolderId(null);
                // The chooser returns the account, so the pair can move to another account here.
                viewModel.syncPair.setAccountId(data.getStringExtra("currentAccountId"));
                binding.remoteFolder.setText(viewModel.syncPair.getRemoteDisplayPath());
                CloudAccount cloudAccountAccess = viewModel.syncPair.getAccount();
                binding.remoteFolderLabel.setText(StringTemplate.from(this, R.string.label_remote_folder_in_cloud)
                        .put("cloud_name", cloudAccountAccess.getCloudName())
                        .format());
                IconUtils.setIcon(binding.remoteFolder,
                        cloudAccountAccess.getIconResId(), 0);
                binding.remoteFolder.setError(null);
                binding.remoteFolderWarning.setVisibility(View.GONE);
                break;
            }

            default:
                // Unknown request codes return early, before the duplicate warning is
                // re-evaluated.
                return;
        }
        // Either folder change can create or remove a duplicate, so the warning is recomputed.
        binding.duplicatePairWarning.setVisibility(isDuplicateSyncPair() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.label_folder_pair);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.s(R.drawable.ic_cancel);
        }

        binding = (SyncPairEditActivityBinding) setContentBinding(R.layout.sync_pair_edit_activity);

        // pair name: drop characters that are not allowed in folder names
        InputFilter folderNameFilter = (source, start, end, dest, dstart, dend) -> filterFolderName(source, start, end, dest, dstart, dend);
        binding.pairNameEdit.setFilters(new InputFilter[]{folderNameFilter});

        binding.userGuideLink.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>",
                com.cylenex.autosync.app.AppInfo.getUserGuideUrl() + "#folder-pair", getString(R.string.label_user_guide))));
        binding.userGuideLink.setMovementMethod(LinkMovementMethod.getInstance());

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.display7AndMoreDays,
                R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.waitBeforeDeleteSpinner.setAdapter(spinnerAdapter);

        viewModel = new ViewModelProvider(this).get(SyncPairEditViewModel.class);
        // Saved state wins over intent extras; both use the "syncPair" key. Without either, a new
        // pair is created.
        Bundle initialData = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        SyncPair syncPair = initialData != null ? (SyncPair) initialData.getSerializable(SyncPairEditActivity.SAVED_INSTANCE_SYNCPAIR) :
                null;
        if (syncPair == null) {
            // A new pair starts enabled, on the current account, with its remote folder treated as
            // existing.
            viewModel.syncPair = new SyncPair(CloudAccount.getCurrentAccount());
            viewModel.syncPair.setEnabled(true);
            viewModel.editingExisting = false;
            viewModel.remoteFolderExists = true;
        } else {
            viewModel.syncPair = syncPair;
            viewModel.editingExisting = true;
            // A missing flag defaults to true.
            viewModel.remoteFolderExists = initialData.getBoolean(SyncPairEditActivity.SAVED_INSTANCE_REMOTE_FOLDER_EXISTS, true);
        }

        viewModel.originalSnapshot = viewModel.syncPair.serialize();
        binding.setSyncPair(viewModel.syncPair);

        int spColor = IconUtils.getIconColor(this);
        binding.setIconColor(spColor);

        String cloudName = null;
        int cloudIcon = R.drawable.ic_server_network;
        // Cloud name and icon are shown only when editing an existing pair with an account.
        // Otherwise the label names no cloud.
        if (viewModel.editingExisting) {
            CloudAccount cloudAccount = viewModel.syncPair.getAccount();
            if (cloudAccount != null) {
                cloudName = cloudAccount.getCloudName();
                cloudIcon = cloudAccount.getIconResId();
            }
        }
        if (cloudName != null) {
            String localizedLabel = StringTemplate.from(this, R.string.label_remote_folder_in_cloud)
                    .put("cloud_name", cloudName)
                    .format();
            binding.remoteFolderLabel.setText(localizedLabel);
        } else {
            binding.remoteFolderLabel.setText(R.string.label_remote_folder_in_any_cloud);
        }
        IconUtils.setIcon(binding.remoteFolder, cloudIcon, spColor);

        SyncMethod syncMethod = viewModel.syncPair.getSyncMethod();
        updateVisibilityForMethod(syncMethod);
        setSyncMethodOptions(viewModel.syncPair.getSyncMethod());

        binding.localFolder.setOnClickListener(this::onLocalFolderClick);
        binding.remoteFolder.setOnClickListener(this::onRemoteFolderClick);
        binding.syncMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SyncMethod syncMethod = SyncMethod.fromPosition(position, viewModel.folderWritable);
                updateVisibilityForMethod(syncMethod);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        binding.waitBeforeDeleteCheckBox.setOnCheckedChangeListener((b, c) -> onWaitBeforeDeleteToggled(b, c));
        binding.waitBeforeDeleteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 6 are 1 to 7 days. Any later item switches to the free-entry
                // field, seeded with 8, the first value past the spinner.
                if (position > 6) {
                    binding.waitBeforeDeleteSpinner.setVisibility(View.GONE);
                    binding.waitBeforeDeleteDays.setVisibility(View.VISIBLE);
                    binding.waitBeforeDeleteDaysLabel.setVisibility(View.VISIBLE);
                    binding.waitBeforeDeleteDays.setText("8");
                    binding.waitBeforeDeleteDays.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        binding.exclusiveOptionCheckBox.setOnCheckedChangeListener((b, c) -> onExclusiveOptionToggled(b, c));
        binding.otherExclusiveOptionCheckBox.setOnCheckedChangeListener((b, c) -> onOtherExclusiveOptionToggled(b, c));

        boolean filtersSet = !TextUtils.isEmpty(viewModel.syncPair.getFileFilter()) ||
                !TextUtils.isEmpty(viewModel.syncPair.getFolderFilter());
        binding.filtersCheckBox.setChecked(filtersSet);
        binding.configureFiltersButton.setVisibility(filtersSet ? View.VISIBLE : View.GONE);
        binding.filtersCheckBox.setOnCheckedChangeListener((b, c) -> onConfigureToggled(b, c));
        binding.configureFiltersButton.setOnClickListener(v -> onConfigureClick(v));

        View.OnTouchListener scrollDisabler = (v, event) -> onScrollTouch(v, event);
        binding.fileFilterEdit.setOnTouchListener(scrollDisabler);
        binding.folderFilterEdit.setOnTouchListener(scrollDisabler);

        // Filter section visibility is kept in the view model and restored here.
        setAdvancedVisible(viewModel.advancedVisible);

        initSpinnersAndListeners();

        // Without the full version or the feature flag, the default-options controls are hidden
        // and the pair is switched to custom options off.
        if (!LicenseManager.getInstance().hasFullVersion() || !FeatureFlags.defaultOptionsAvailable()) {
            binding.defaultOptionsTitle.setVisibility(View.GONE);
            binding.useDefaultOptionsCheckBox.setVisibility(View.GONE);
            binding.defaultOptionsMessage.setVisibility(View.GONE);
            viewModel.syncPair.setUseCustomOptions(false);
        }
        // The checkbox mirrors the pair, checked meaning default options.
        binding.useDefaultOptionsCheckBox.setChecked(!viewModel.syncPair.useCustomOptions());

        loadPairToForm();
        if (viewModel.syncPair.useCustomOptions()) {
            updateDependentVisibility();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync_pair_edit_menu, menu);
        // Delete is offered only for an existing pair.
        if (!viewModel.editingExisting) {
            menu.removeItem(R.id.syncPairDelete);
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        // The form is copied into the pair before it is serialized, so unsaved edits survive
        // recreation.
        saveFormToPair();
        outState.putSerializable(SAVED_INSTANCE_SYNCPAIR, viewModel.syncPair);
        outState.putBoolean(SAVED_INSTANCE_REMOTE_FOLDER_EXISTS, viewModel.remoteFolderExists);
    }

    void openLocalDirChooser() {
        String currentDir = viewModel.syncPair.getLocalFolder();
        if (TextUtils.isEmpty(currentDir)) {
            currentDir = "";
        }

        Intent intent = new Intent(this, LocalDirChooser.class);
        intent.putExtra("currentDir", currentDir);
        // A blank path counts as existing for the chooser.
        boolean isDirExist = TextUtils.isEmpty(currentDir) || new LocalFile(currentDir).exists();
        intent.putExtra("currentDirExist", isDirExist);

        String remoteDir = viewModel.syncPair.getRemoteFolder();
        if (!TextUtils.isEmpty(remoteDir)) {
            // The suggested new folder name is the last segment of the other side's path. For
            // example, "/Docs/Work" suggests "Work"; an empty segment is not sent.
            String defaultNewFolderName = new File(RemotePaths.normalize(remoteDir)).getName();
            if (!defaultNewFolderName.isEmpty()) {
                intent.putExtra("defaultNewFolderName", defaultNewFolderName);
            }
        }

        startActivityForResult(intent, REQUEST_LOCAL_DIR_CHOOSER);
    }

    void openRemoteDirChooser() {
        Intent intent = new Intent(this, RemoteDirChooser.class);
        // Account and start folder are sent only when a remote folder is set.
        if (viewModel.syncPair.getRemoteFolder() != null) {
            intent.putExtra("currentAccountId", viewModel.syncPair.getAccountId());
            intent.putExtra("currentDir", viewModel.syncPair.getRemoteFolder());
        }
        intent.putExtra("currentDirExist", viewModel.remoteFolderExists);
        String localDir = viewModel.syncPair.getLocalFolder();
        if (!TextUtils.isEmpty(localDir)) {
            String defaultNewFolderName = new File(localDir).getName();
            if (!defaultNewFolderName.isEmpty()) {
                intent.putExtra("defaultNewFolderName", defaultNewFolderName);
            }
        }

        startActivityForResult(intent, REQUEST_CLOUD_DIR_CHOOSER);
    }

    public void saveSyncPair(View view) {
        boolean invalid = false;

        // Both folders are checked before returning, so both blank-field errors can show at once.
        if (TextUtils.isEmpty(viewModel.syncPair.getLocalFolder())) {
            binding.localFolder.setError(getString(R.string.message_field_cannot_be_blank));
            invalid = true;
        }
        if (TextUtils.isEmpty(viewModel.syncPair.getRemoteFolder())) {
            binding.remoteFolder.setError(getString(R.string.message_field_cannot_be_blank));
            invalid = true;
        }

        if (invalid) {
            return;
        }

        // Duplicate check is by same local folder, remote folder and account as another pair.
        if (isDuplicateSyncPair()) {
            binding.duplicatePairWarning.setVisibility(View.VISIBLE);
            return;
        } else {
            binding.duplicatePairWarning.setVisibility(View.GONE);
        }

        // The license check runs only when the pair is enabled. If it fails, the enabled box is
        // unchecked before the purchase dialog, so saving again stores the pair disabled.
        if (binding.syncEnabledCheckBox.isChecked()) {
            CloudAccount cloud = viewModel.syncPair.getAccount();
            if (cloud != null) {
                LicenseManager iapClient = LicenseManager.getInstance();
                String cloudType = cloud.getCloudType();
                // SFTP is checked under the FTP purchase, so both types share one license key.
                if (TextUtils.equals(cloudType, "SFTP")) {
                    // SFTP is checked under the FTP purchase
                    cloudType = "FTP";
                }
                if (!iapClient.hasCloudLicense(cloudType)) {
                    binding.syncEnabledCheckBox.setChecked(false);
                    // Display names group related cloud types for the purchase message; the
                    // license lookup still uses cloudType.
                    String cloudName = cloudType;
                    if (TextUtils.equals(cloudType, "Nextcloud")) {
                        cloudName = "ownCloud/Nextcloud";
                    } else if (TextUtils.equals(cloudType, "FTP")) {
                        cloudName = "FTP/SFTP";
                    }
                    new DialogBuilder(this)
                            .setMessage(iapClient.getCloudPurchaseMessage(cloudName))
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_iap_buy, (dialog, which) -> onBuyClick(dialog, which))
                            .show();
                    return;
                }
            }
        }

        // The form is copied only after validation passes. The checks above read the folders the
        // choosers set directly on the pair.
        saveFormToPair();

        Intent resultIntent = new Intent();
        resultIntent.putExtra(SAVED_INSTANCE_SYNCPAIR, viewModel.syncPair);
        // Result code 101 carries the edited pair under the "syncPair" key. deleteSyncPair uses
        // 102 and cancel uses RESULT_CANCELED.
        setResult(101, resultIntent);
        finish();
    }

    /**
     * Public and static so the framework can recreate the dialog by itself.
     */
    public static class LeaveConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DialogBuilder(requireContext())
                    .setTitle(R.string.label_folder_pair)
                    .setMessage(R.string.message_warn_leave_without_save)
                    .setNegativeButton(R.string.label_discard, (dialog, which) -> onDiscardConfirmed(dialog, which))
                    .setPositiveButton(R.string.label_keep_editing, null)
                    .create();
        }

        private void onDiscardConfirmed(DialogInterface dialog, int which) {
            // Discarding finishes the hosting activity without setting a result.
            requireActivity().finish();
        }
    }

    /**
     * Holds editing state across configuration changes. remoteFolderExists is also written to
     * saved state.
     */
    public static class SyncPairEditViewModel extends BaseViewModel {

        private SyncPair syncPair;
        private boolean editingExisting;
        private boolean folderWritable;
        private boolean advancedVisible;
        private String originalSnapshot;
        public boolean remoteFolderExists;

        public SyncPairEditViewModel(Application application) {
            super(application);
        }
    }


}
