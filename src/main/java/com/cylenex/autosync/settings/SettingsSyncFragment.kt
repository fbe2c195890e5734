/*
 * Shows the sync settings screen and keeps its preferences, their summaries and enabled states,
 * and the sync schedule in step with stored values. onCreatePreferences inflates the screen, looks
 * up each preference and adapts entries and visibility to the device, API level, premium state and
 * package name. While the fragment is resumed, every shared-preference change reruns
 * updatePreferences and, for schedule-related keys, asks SyncScheduler to reschedule. Wi-Fi allow
 * and deny lists come back through activity results. A custom schedule is picked in a dialog that
 * stores days and hours and sets the interval to -1.
 */
package com.cylenex.autosync.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.google.android.flexbox.FlexboxLayout
import com.cylenex.autosync.R
import com.cylenex.autosync.app.WifiSelectorActivity
import com.cylenex.autosync.sync.SyncScheduler
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.autosync.util.Utils
import com.cylenex.autosync.util.AppContext
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Fragment for sync settings preferences */
class SettingsSyncFragment : SettingsBaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Must be assigned before onCreatePreferences runs, because it is read there and in the
     * listeners; systemInfo below has the same requirement.
     */
    lateinit var settings: SyncSettings
    private lateinit var uploadMaxFileSizePref: ListPreference
    private lateinit var downloadMaxFileSizePref: ListPreference
    private lateinit var uploadMaxFileSize3gPref: ListPreference
    private lateinit var downloadMaxFileSize3gPref: ListPreference
    private lateinit var errorTryAgainPref: ListPreference
    private lateinit var errorWaitBeforeRetryPref: ListPreference
    private lateinit var errorMaxRetryAttemptsPref: ListPreference
    lateinit var systemInfo: SystemInfo
    private lateinit var autosyncEnabledPref: SwitchPreferenceCompat
    private lateinit var batterySavingWarningPref: Preference
    private lateinit var autosyncIntervalPref: ListPreference
    private lateinit var instantUploadEnabledPref: CheckBoxPreference
    private lateinit var networkPref: ListPreference
    /**
     * These are nullable because findPreference is used without !! for them; meteredWifiPref is
     * only looked up on API 26 and higher.
     */
    private var wifiAllowlistPref: Preference? = null
    private var wifiDenylistPref: Preference? = null
    private var meteredWifiPref: CheckBoxPreference? = null // null for API < 26
    private lateinit var roaming3gPref: CheckBoxPreference
    private lateinit var slow2gPref: CheckBoxPreference
    private lateinit var chargingOnlyPref: CheckBoxPreference
    private lateinit var batteryMinPref: ListPreference

    /**
     * Looks up every preference once and keeps it in a field. Later code relies on the non-null
     * lookups here having run first, since a missing key throws at the !!.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_sync)

        val preferenceScreen = preferenceScreen

        uploadMaxFileSizePref = preferenceScreen.findPreference("PREF_UPLOAD_MAX_FILE_SIZE")!!
        downloadMaxFileSizePref = preferenceScreen.findPreference("PREF_DOWNLOAD_MAX_FILE_SIZE")!!
        uploadMaxFileSize3gPref = preferenceScreen.findPreference("PREF_UPLOAD_MAX_FILE_SIZE_3G")!!
        downloadMaxFileSize3gPref = preferenceScreen.findPreference("PREF_DOWNLOAD_MAX_FILE_SIZE_3G")!!
        // On low-end devices the upload size lists get other entry arrays and no change listener.
        // Elsewhere onFileSizeChange blocks choosing the "-1" value.
        if (systemInfo.isLowEndDevice) {
            uploadMaxFileSizePref.setEntries(R.array.pref_upload_max_file_size_entries)
            uploadMaxFileSizePref.setEntryValues(R.array.pref_upload_max_file_size_values)
            uploadMaxFileSize3gPref.setEntries(R.array.pref_upload_max_file_size_entries)
            uploadMaxFileSize3gPref.setEntryValues(R.array.pref_upload_max_file_size_values)
        } else {
            uploadMaxFileSizePref.onPreferenceChangeListener = onFileSizeChange
            uploadMaxFileSize3gPref.onPreferenceChangeListener = onFileSizeChange
        }

        errorTryAgainPref = preferenceScreen.findPreference("PREF_ERROR_TRY_AGAIN")!!
        errorWaitBeforeRetryPref = preferenceScreen.findPreference("PREF_ERROR_WAIT_BEFORE_RETRY")!!
        errorMaxRetryAttemptsPref = preferenceScreen.findPreference("PREF_ERROR_MAX_RETRIES")!!

        autosyncEnabledPref = preferenceScreen.findPreference("PREF_AUTOSYNC_ENABLED")!!
        batterySavingWarningPref = preferenceScreen.findPreference("PREF_AUTOSYNC_BATTERY_SAVING_WARNING")!!
        autosyncIntervalPref = preferenceScreen.findPreference("PREF_AUTOSYNC_INTERVAL")!!
        if (systemInfo.isLowEndDevice) {
            autosyncIntervalPref.setEntries(R.array.pref_autosync_interval_entries)
            autosyncIntervalPref.setEntryValues(R.array.pref_autosync_interval_values)
        }
        // The listener stops "-1" from being stored directly and routes it to the custom schedule
        // dialog.
        autosyncIntervalPref.onPreferenceChangeListener = onAutosyncIntervalSelected

        instantUploadEnabledPref = preferenceScreen.findPreference("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED")!!

        // Below API 23 the warning is removed from the screen. The field still holds the looked-up
        // object, so updatePreferences can set isEnabled on it without a null check.
        if (Build.VERSION.SDK_INT < 23) {
            preferenceScreen.removePreferenceRecursively("PREF_AUTOSYNC_BATTERY_SAVING_WARNING")
        } else {
            batterySavingWarningPref.summary = getString(R.string.pref_autosync_battery_saving_warning_summary) + " " + getString(R.string.pref_autosync_battery_saving_warning_setting)
            batterySavingWarningPref.onPreferenceClickListener = openBatterySavingSettings
        }

        networkPref = preferenceScreen.findPreference("PREF_AUTOSYNC_NETWORKS")!!

        // The exclude patterns entry stays only when the user is not premium and patterns already
        // exist.
        if (systemInfo.isPremium() || settings.getExcludePatterns().isEmpty()) {
            preferenceScreen.removePreferenceRecursively("PREF_EXCLUDE_PATTERNS")
        } else {
            val excludePatternsPref = preferenceScreen.findPreference<Preference>("PREF_EXCLUDE_PATTERNS")!!
            excludePatternsPref.onPreferenceClickListener = openExcludePatterns
        }

        // The parallel transfers option is hidden for these two package names.
        if (listOf("com.cylenex.dropsync", "com.cylenex.megasync").contains(AppContext.get().packageName)) {
            preferenceScreen.removePreferenceRecursively("PREF_PARALLEL_TRANSFERS")
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            preferenceScreen.removePreferenceRecursively("PREF_AUTOSYNC_METERED_WIFI")
        } else {
            meteredWifiPref = preferenceScreen.findPreference("PREF_AUTOSYNC_METERED_WIFI")
        }

        // Launchers are registered here because registerForActivityResult has to be called before
        // the fragment reaches the started state. Each launcher routes its result to its own
        // handler.
        val wifiAllowSelectorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onWifiAllowResult)
        wifiAllowlistPref = preferenceScreen.findPreference("PREF_AUTOSYNC_WIFI_ALLOWLIST")
        wifiAllowlistPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The current allowlist is passed under the same extra key that onWifiAllowResult
            // reads back.
            val intent = Intent(activity, WifiSelectorActivity::class.java)
                .putExtra("com.cylenex.selectedWifis", settings.getWifiAllowlist())
            wifiAllowSelectorLauncher.launch(intent)
            return@OnPreferenceClickListener true
        }

        val wifiDenySelectorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onWifiDenyResult)
        wifiDenylistPref = preferenceScreen.findPreference("PREF_AUTOSYNC_WIFI_DENYLIST")
        wifiDenylistPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // This is the same selector activity as for the allowlist, with the denylist mode flag
            // set and the current denylist passed in.
            val intent = Intent(activity, WifiSelectorActivity::class.java)
                .putExtra("com.cylenex.denylistMode", true)
                .putExtra("com.cylenex.selectedWifis", settings.getWifiDenylist())
            wifiDenySelectorLauncher.launch(intent)
            return@OnPreferenceClickListener true
        }

        roaming3gPref = preferenceScreen.findPreference("PREF_AUTOSYNC_ROAMING_3G")!!
        slow2gPref = preferenceScreen.findPreference("PREF_AUTOSYNC_SLOW_2G")!!
        networkPref.onPreferenceChangeListener = onNetworkSelected

        chargingOnlyPref = preferenceScreen.findPreference("PREF_AUTOSYNC_CHARGING_ONLY")!!
        batteryMinPref = preferenceScreen.findPreference("PREF_AUTOSYNC_BATTERY_MIN")!!
    }

    /**
     * The listener is active only between onResume and onPause. Calling updatePreferences here
     * picks up any changes made while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        prefs.registerOnSharedPreferenceChangeListener(this)
        updatePreferences()
    }

    override fun onPause() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    /**
     * Every key refreshes the screen, but only the listed autosync keys trigger rescheduling. File
     * size and retry keys only change summaries. The Wi-Fi list handlers reschedule on their own.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        updatePreferences()
        if ("PREF_AUTOSYNC_ENABLED" == key || "PREF_AUTOSYNC_INTERVAL" == key || "PREF_AUTOSYNC_CHARGING_ONLY" == key || "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED" == key || "PREF_AUTOSYNC_BATTERY_MIN" == key || "PREF_AUTOSYNC_NETWORKS" == key || "PREF_AUTOSYNC_METERED_WIFI" == key || "PREF_AUTOSYNC_SLOW_2G" == key || "PREF_AUTOSYNC_ROAMING_3G" == key) {
            SyncScheduler.updateAutosyncScheduleAsync()
        }
    }

    private fun updatePreferences() {
        // ListPreference.entry is the label of the stored value, so each summary shows the current
        // choice.
        uploadMaxFileSizePref.summary = uploadMaxFileSizePref.entry
        downloadMaxFileSizePref.summary = downloadMaxFileSizePref.entry
        uploadMaxFileSize3gPref.summary = uploadMaxFileSize3gPref.entry
        downloadMaxFileSize3gPref.summary = downloadMaxFileSize3gPref.entry

        errorTryAgainPref.summary = errorTryAgainPref.entry
        errorWaitBeforeRetryPref.summary = errorWaitBeforeRetryPref.entry
        errorMaxRetryAttemptsPref.summary = errorMaxRetryAttemptsPref.entry

        // A negative interval means a custom schedule, so the summary lists the chosen days and
        // hours instead of a list entry.
        if (settings.getAutosyncInterval() < 0) {
            val autosyncDaysOfWeek = settings.getAutosyncDaysOfWeek()
            val daysOfWeekText = mutableListOf<String>()
            // Exactly seven stored days shows the single every-day text.
            if (autosyncDaysOfWeek.size == 7) {
                daysOfWeekText += getString(R.string.pref_autosync_days_everyday)
            } else {
                // The 0 at index 0 is a placeholder, so index i matches stored day numbers 1
                // (Monday) to 7 (Sunday), as written by onCustomScheduleConfirmed. For example,
                // days [1, 5] give the Monday and Friday strings.
                intArrayOf(
                    0,
                    R.string.pref_autosync_days_monday,
                    R.string.pref_autosync_days_tuesday,
                    R.string.pref_autosync_days_wednesday,
                    R.string.pref_autosync_days_thursday,
                    R.string.pref_autosync_days_friday,
                    R.string.pref_autosync_days_saturday,
                    R.string.pref_autosync_days_sunday
                ).forEachIndexed { i, resId ->
                    if (i in autosyncDaysOfWeek) {
                        daysOfWeekText += getString(resId)
                    }
                }
            }

            val autosyncHoursOfDay = settings.getAutosyncHoursOfDay()
            val hoursOfDayText = mutableListOf<String>()
            // Hours are 0 to 23. For example, [8, 20] gives "8:00, 20:00", shown on a second line
            // under the days.
            repeat(24) { i ->
                if (i in autosyncHoursOfDay) {
                    hoursOfDayText += "$i:00"
                }
            }
            autosyncIntervalPref.summary = daysOfWeekText.joinToString(", ") + "\n" + hoursOfDayText.joinToString(", ")
        } else {
            autosyncIntervalPref.summary = autosyncIntervalPref.entry
        }

        batteryMinPref.summary = batteryMinPref.entry

        networkPref.summary = networkPref.entry
        // The "" default keeps the !! from failing when the key is unset. The denylist summary is
        // the raw trimmed stored string.
        val wifiDenylist = prefs.getString("PREF_AUTOSYNC_WIFI_DENYLIST", "")!!.trim()
        wifiDenylistPref?.setSummary(wifiDenylist)
        val wifiAllowlist = prefs.getString("PREF_AUTOSYNC_WIFI_ALLOWLIST", "")!!.trim()
        // An empty allowlist gets one of two not-set texts, chosen by whether a denylist exists.
        if (TextUtils.isEmpty(wifiAllowlist)) {
            // Not set
            if (TextUtils.isEmpty(wifiDenylist)) {
                wifiAllowlistPref?.setSummary(getString(R.string.pref_autosync_wifi_allowlist_not_set))
            } else {
                wifiAllowlistPref?.setSummary(getString(R.string.pref_autosync_wifi_allowlist_not_set_all_allow))
            }
        } else {
            wifiAllowlistPref?.setSummary(wifiAllowlist)
        }

        // First, every autosync-dependent preference follows the main switch.
        val autosyncEnabled = autosyncEnabledPref.isChecked
        batterySavingWarningPref.isEnabled = autosyncEnabled
        autosyncIntervalPref.isEnabled = autosyncEnabled
        instantUploadEnabledPref.isEnabled = autosyncEnabled
        chargingOnlyPref.isEnabled = autosyncEnabled
        batteryMinPref.isEnabled = autosyncEnabled
        networkPref.isEnabled = autosyncEnabled
        wifiAllowlistPref?.isEnabled = autosyncEnabled
        wifiDenylistPref?.isEnabled = autosyncEnabled
        roaming3gPref.isEnabled = autosyncEnabled
        slow2gPref.isEnabled = autosyncEnabled
        meteredWifiPref?.isEnabled = autosyncEnabled

        // When autosync is on, a second pass narrows further. This pass must come after the first,
        // because it overrides some of the values set there.
        if (!autosyncEnabled) return

        // Roaming and slow 2G settings are enabled only when the network choice is "any", and
        // minimum battery only when charging-only is off.
        roaming3gPref.isEnabled = "any" == networkPref.value
        slow2gPref.isEnabled = "any" == networkPref.value
        batteryMinPref.isEnabled = !chargingOnlyPref.isChecked
    }

    /**
     * Returning false rejects the change, so the stored size stays as it was and the upgrade
     * dialog is shown.
     */
    private val onFileSizeChange = Preference.OnPreferenceChangeListener { pref, value ->
        if (value == "-1") {
            showUpgradeDialog()
            false
        } else true
    }

    /**
     * "-1" opens the custom dialog and is rejected here; onCustomScheduleConfirmed stores it
     * later. Any fixed interval clears the custom days and hours.
     */
    private val onAutosyncIntervalSelected = Preference.OnPreferenceChangeListener { pref, value ->
        if (value == "-1") {
            showCustomScheduleDialog()
            false
        } else {
            settings.setAutosyncDaysOfWeek(emptyList())
            settings.setAutosyncHoursOfDay(emptyList())
            true
        }
    }

    /**
     * A click shows the help text in a message and reports the click as handled.
     */
    private val openBatterySavingSettings = Preference.OnPreferenceClickListener { pref ->
        val help = getString(R.string.pref_autosync_battery_saving_warning_help)
        Utils.showMessage(hostActivity, help)
        return@OnPreferenceClickListener true
    }

    private val openExcludePatterns = Preference.OnPreferenceClickListener { pref ->
        startActivity(Intent(hostActivity, ExcludePatternsActivity::class.java))
        return@OnPreferenceClickListener true
    }

    /**
     * Only RESULT_OK changes settings. A missing extra becomes an empty array, which is stored as
     * the new allowlist. Rescheduling happens here because this key is not in
     * onSharedPreferenceChanged's list.
     */
    private fun onWifiAllowResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val selectedWifis = result.data?.getStringArrayExtra("com.cylenex.selectedWifis") ?: emptyArray()
            settings.setWifiAllowlist(selectedWifis)
            SyncScheduler.updateAutosyncScheduleAsync()
        }
    }

    /**
     * This works the same way as onWifiAllowResult, but stores the denylist.
     */
    private fun onWifiDenyResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val selectedWifis = result.data?.getStringArrayExtra("com.cylenex.selectedWifis") ?: emptyArray()
            settings.setWifiDenylist(selectedWifis)
            SyncScheduler.updateAutosyncScheduleAsync()
        }
    }

    /**
     * On any network change, slow 2G is checked exactly when the new value is "any", and roaming
     * is always unchecked. Returning true accepts the change.
     */
    private val onNetworkSelected = Preference.OnPreferenceChangeListener { pref, value ->
        slow2gPref.isChecked = value == "any"

        roaming3gPref.isChecked = false
        true
    }

    /**
     * The dialog works on copies of the stored lists, so cancelling leaves settings untouched.
     */
    private fun showCustomScheduleDialog() {
        @SuppressLint("InflateParams")
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_schedule_autosync, null)

        val autosyncDaysOfWeek = ArrayList(settings.getAutosyncDaysOfWeek())
        val autosyncHoursOfDay = ArrayList(settings.getAutosyncHoursOfDay())

        // okButton stays null until the dialog is shown, so checkbox changes before then do
        // nothing to it.
        var okButton: Button? = null
        val daysOfWeekCheckBoxes = ArrayList<CheckBox>()
        val hoursOfDayCheckBoxes = ArrayList<CheckBox>()
        // OK is enabled only while at least one day and one hour are checked. The explicit Unit
        // gives the lambda the () -> Unit type used by the listeners.
        val updateOkButtonState = {
            okButton?.apply {
                isEnabled = daysOfWeekCheckBoxes.any { it.isChecked } && hoursOfDayCheckBoxes.any { it.isChecked }
            }
            Unit
        }

        val daysOfWeek = dialogView.findViewById<FlexboxLayout>(R.id.daysOfWeek)!!
        listOf(
            R.string.pref_autosync_days_monday,
            R.string.pref_autosync_days_tuesday,
            R.string.pref_autosync_days_wednesday,
            R.string.pref_autosync_days_thursday,
            R.string.pref_autosync_days_friday,
            R.string.pref_autosync_days_saturday,
            R.string.pref_autosync_days_sunday
        ).forEachIndexed { i, resId ->
            val day = CheckBox(context)
            day.setPaddingRelative(0, 0, 10, 0)
            day.setText(resId)
            daysOfWeek.addView(day)
            daysOfWeekCheckBoxes.add(day)

            // Checkbox index i is day number i + 1. For example, a stored 3 checks the third box.
            if (autosyncDaysOfWeek.contains(i + 1)) {
                day.isChecked = true
            }
            day.setOnCheckedChangeListener { _, _ -> updateOkButtonState() }
        }

        val hoursOfDay = dialogView.findViewById<ViewGroup>(R.id.hoursOfDay)!!
        repeat(24) { i ->
            val hour = CheckBox(context)
            hour.setPaddingRelative(0, 0, 10, 0)
            hour.text = "$i:00"
            // 80sp is converted to pixels for the current display so the hour boxes line up in
            // columns.
            hour.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80f, context?.resources?.displayMetrics).toInt())
            hoursOfDay.addView(hour)
            hoursOfDayCheckBoxes.add(hour)

            if (autosyncHoursOfDay.contains(i)) {
                hour.isChecked = true
            }
            hour.setOnCheckedChangeListener { _, _ -> updateOkButtonState() }
        }

        // The positive button gets a null listener here; a click listener replaces it once the
        // dialog is shown.
        val dlg = MaterialAlertDialogBuilder(hostActivity)
            .setView(dialogView)
            .setTitle(R.string.pref_autosync_interval_custom_dialog_title)
            .setNegativeButton(R.string.button_cancel, null)
            .setPositiveButton(R.string.button_ok, null)
            .create()

        // The button exists only after show, so it is fetched here. With its own click listener,
        // the dialog stays open until onCustomScheduleConfirmed dismisses it.
        dlg.setOnShowListener {
            okButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            updateOkButtonState()
            okButton?.setOnClickListener { view ->
                onCustomScheduleConfirmed(autosyncDaysOfWeek, daysOfWeekCheckBoxes, autosyncHoursOfDay, hoursOfDayCheckBoxes, dlg, view)
            }
        }

        dlg.show()
    }

    /**
     * Rebuilds both lists from the checkbox states, saves them and switches the interval to
     * custom. For example, Monday and Wednesday with hour 9 give days [1, 3] and hours [9].
     */
    private fun onCustomScheduleConfirmed(
        autosyncDaysOfWeek: ArrayList<Int>,
        daysOfWeekCheckBoxes: ArrayList<CheckBox>,
        autosyncHoursOfDay: ArrayList<Int>,
        hoursOfDayCheckBoxes: ArrayList<CheckBox>,
        dlg: AlertDialog,
        view: View
    ) {
        autosyncDaysOfWeek.clear()
        daysOfWeekCheckBoxes.forEachIndexed { i, day ->
            if (day.isChecked) {
                autosyncDaysOfWeek.add(i + 1)
            }
        }

        autosyncHoursOfDay.clear()
        hoursOfDayCheckBoxes.forEachIndexed { i, hour ->
            if (hour.isChecked) {
                autosyncHoursOfDay.add(i)
            }
        }

        // Nothing is saved and the dialog stays open if either list is empty.
        if (autosyncDaysOfWeek.isEmpty() || autosyncHoursOfDay.isEmpty()) {
            // At least one day and one hour must be selected
            return
        }

        settings.setAutosyncDaysOfWeek(autosyncDaysOfWeek)
        settings.setAutosyncHoursOfDay(autosyncHoursOfDay)
        settings.setAutosyncInterval(-1L)
        SyncScheduler.updateAutosyncScheduleAsync()
        // ListPreference.setValue bypasses onAutosyncIntervalSelected, so "-1" is stored without
        // reopening the dialog. It also writes to shared preferences, which triggers
        // onSharedPreferenceChanged while the fragment is resumed.
        autosyncIntervalPref.setValue(settings.getAutosyncInterval().toString())

        dlg.dismiss()
    }

}
