package com.cylenex.autosync.settings;

import android.os.Bundle;

import com.cylenex.autosync.R;
import com.cylenex.autosync.sync.SyncSettings;

/**
 * Security section of the settings: the app lock PIN, whether it guards only the settings, its
 * timeout and fingerprint unlock. AppLocker reads these values through SyncSettings.
 */
public final class SettingsSecurityFragment extends SettingsBaseFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_security);
        // The PIN is stored through SyncSettings, which removes a blank one; the field keeps only a
        // PIN that was stored.
        findPreference("PREF_PIN_CODE").setOnPreferenceChangeListener((preference, pin) -> {
            SyncSettings.Companion.getSettings().setPinCode((String) pin);
            return !((String) pin).trim().isEmpty();
        });
        // Fingerprint unlock is offered only where the device supports it.
        if (!SyncSettings.Companion.getSettings().isBiometricSupported()) {
            getPreferenceScreen().removePreferenceRecursively("PREF_FINGERPRINT_UNLOCK");
        }
    }
}
