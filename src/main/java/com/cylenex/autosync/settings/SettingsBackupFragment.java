/*
 * Builds the backup settings screen from XML. It fills the backup entry's summary from a Phrase
 * template with the cloud name, and wires the backup and restore entries to launch their flows on
 * the host activity.
 */
package com.cylenex.autosync.settings;

import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.cylenex.autosync.util.ActivityLauncher;
import com.cylenex.onesyncv2.R;
import com.squareup.phrase.Phrase;

public class SettingsBackupFragment extends SettingsBaseFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_backup);

        PreferenceGroup screen = getPreferenceScreen();

        // Both keys must exist in settings_backup, since the found preferences are used without a
        // null check.
        Preference backupPref = screen.findPreference("PREF_BACKUP_SETTINGS");
        Phrase summary = Phrase.from(requireContext(), R.string.hint_backup_settings);
        // Phrase throws if the template lacks a cloud_name placeholder or leaves another
        // placeholder unfilled at format time.
        summary.put("cloud_name", getString(R.string.cloud_name));
        backupPref.setSummary(summary.format());

        backupPref.setOnPreferenceClickListener(pref -> {
            ActivityLauncher.backupSettings(getHostActivity());
            // Returning true marks the click as handled, so no default handling follows.
            return true;
        });

        Preference restorePref = screen.findPreference("PREF_RESTORE_SETTINGS");
        restorePref.setOnPreferenceClickListener(pref -> {
            ActivityLauncher.restoreSettings(getHostActivity());
            return true;
        });
    }
}
