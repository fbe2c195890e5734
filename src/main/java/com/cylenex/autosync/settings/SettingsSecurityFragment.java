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
        // Fingerprint unlock is offered only where the device supports it.
        if (!SyncSettings.Companion.getSettings().isBiometricSupported()) {
            getPreferenceScreen().removePreferenceRecursively("PREF_FINGERPRINT_UNLOCK");
        }
    }
}
