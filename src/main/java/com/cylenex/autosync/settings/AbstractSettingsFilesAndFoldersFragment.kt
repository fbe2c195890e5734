/*
 * Builds the files-and-folders preference screen from XML and ties it to the sync settings.
 * onCreatePreferences looks up the smart-change-detection checkbox and the two max-file-size
 * lists, stores them in lateinit fields shared with the change listener, and either links or
 * removes the SD card entry. Free users get a guard on the upload size list. While the fragment is
 * resumed, every shared preference change re-runs updateSummaries, and a free user's attempt to
 * turn on smart change detection is reverted.
 */
package com.cylenex.autosync.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.cylenex.autosync.app.UpgradeHelper
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.util.StorageAccessChecker
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.onesyncv2.R

/**
 * Subclasses must assign settings and systemInfo before onCreatePreferences runs, because it calls
 * systemInfo.isPremiumVersion(), and the change listener uses both.
 */
open abstract class AbstractSettingsFilesAndFoldersFragment() : SettingsBaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These three are assigned only in onCreatePreferences, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var smartChangeDetectionPref: CheckBoxPreference
    private lateinit var uploadMaxFileSizePref: ListPreference
    private lateinit var downloadMaxFileSizePref: ListPreference
    protected lateinit var settings: SyncSettings
    protected lateinit var systemInfo: SystemInfo
    
    /**
     * Called once at the end of onCreatePreferences and again on every shared preference change,
     * whatever the key.
     */
    private fun updateSummaries() {
        uploadMaxFileSizePref.a(uploadMaxFileSizePref.P());
        downloadMaxFileSizePref.a(downloadMaxFileSizePref.P());
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_files_and_folders)
        
        val preferenceScreen = getPreferenceScreen()
        // The non-null casts make a key missing from the XML fail here with an exception, rather
        // than later when a field is used.
        smartChangeDetectionPref = preferenceScreen.findPreference<CheckBoxPreference>("PREF_SMART_CHANGE_DETECTION") as CheckBoxPreference
        uploadMaxFileSizePref = preferenceScreen.findPreference<ListPreference>("PREF_UPLOAD_MAX_FILE_SIZE") as ListPreference
        downloadMaxFileSizePref = preferenceScreen.findPreference<ListPreference>("PREF_DOWNLOAD_MAX_FILE_SIZE") as ListPreference
        val sdCardAccess = preferenceScreen.findPreference<Preference>("PREF_SD_CARD_ACCESS") as Preference
        // The SD card entry stays only on API 21 or later when StorageAccessChecker reports at
        // least one accessible URI; otherwise it is removed from the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !StorageAccessChecker.getAccessibleUris().isEmpty()) {
            sdCardAccess.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                startActivity(Intent(activity, SdCardAccessActivity::class.java))
                true
            }
        } else {
            preferenceScreen.removePreference(sdCardAccess)
        }
        val excludePatterns = preferenceScreen.findPreference<Preference>("PREF_EXCLUDE_PATTERNS") as Preference
        excludePatterns.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            startActivity(Intent(activity, ExcludePatternsActivity::class.java))
            true
        }

        // Premium users get the lists from the uploadFileSizes arrays, while free users keep the
        // entries defined in the XML.
        if (systemInfo.isPremiumVersion()) {
            uploadMaxFileSizePref.setEntries(R.array.displayUploadFileSizes)
            uploadMaxFileSizePref.setEntryValues(R.array.uploadFileSizes)
        } else {
            // The "-1" choice is rejected and the upgrade dialog shown instead
            uploadMaxFileSizePref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                when (newValue) {
                    "-1" -> {
                        UpgradeHelper.showUpgradeDialog(activity)
                        false
                    }
                    else -> true
                }
            }
        }

        updateSummaries()
    }

    /**
     * The listener is registered only between onResume and onPause, so changes made while paused
     * trigger neither updateSummaries nor the premium check.
     */
    override fun onPause() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        updateSummaries()
        // Only switching smart detection on as a free user is undone: the box is unchecked,
        // SyncSettings is set to false and refreshSettings runs. If unchecking fires this listener
        // again, isChecked is now false, so it stops there.
        if ("PREF_SMART_CHANGE_DETECTION" == key && smartChangeDetectionPref.isChecked) {
            if (!systemInfo.isPremiumVersion()) {
                smartChangeDetectionPref.isChecked = false
                settings.setSmartChangeDetection(false)
                refreshSettings()
            }
        }
    }

}
