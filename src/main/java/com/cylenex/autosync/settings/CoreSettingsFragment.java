/*
 * Builds the core settings screen from the core_settings resource and links each section entry to
 * SettingsSectionActivity. It then removes or wires the optional battery-optimization, SD card and
 * notification entries depending on API level and device state. onCreatePreferences builds the
 * tree; onResume runs on every return to the screen and refreshes the notifications summary, since
 * that setting can change outside the app. Every lookup uses string keys that must match the
 * resource, because findPreference returns null for an unknown key.
 */
package com.cylenex.autosync.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import androidx.core.app.NotificationManagerCompat;

import com.cylenex.autosync.R;
import com.cylenex.autosync.util.FsUtils;
import com.cylenex.autosync.util.NetworkHelper;
import com.cylenex.autosync.util.SystemInfo;

import com.cylenex.logging.L;

public final class CoreSettingsFragment extends SettingsBaseFragment {
    protected SystemInfo systemInfo;

    protected final SystemInfo getSystemInfo() {
        return systemInfo;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The notifications entry exists only on O and up, because onCreatePreferences removes it
        // below O, so the lookup must use the same guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Preference prefNotifications = getPreferenceScreen().findPreference("PREF_NOTIFICATIONS");
            assert prefNotifications != null;
            if (NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
                prefNotifications.setSummary(null);
            } else {
                prefNotifications.setSummary(getString(R.string.summary_notifications_disabled));
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.core_settings);
        PreferenceGroup prefScreen = getPreferenceScreen();
        // Applies the default icon tint to the whole screen before any entries are removed.
        SettingsFragment.TintHelper.applyIconTintDefault(SettingsFragment.tintHelper, requireContext(), getPreferenceScreen(), null, 4, null);

        // The array order is tied to the indices used below: swapping two titles here gives those
        // sections each other's titles.
        String[] sectionTitles = {
                getString(R.string.title_sync),
                getString(R.string.title_display),
                getString(R.string.title_security),
                getString(R.string.title_automation),
                getString(R.string.title_backup_restore),
                getString(R.string.title_support),
        };

        addSectionPreference("PREF_SYNC", sectionTitles[0], SettingsSyncFragment.class);
        addSectionPreference("PREF_DISPLAY", sectionTitles[1], SettingsDisplayFragment.class);
        addSectionPreference("PREF_SECURITY", sectionTitles[2], SettingsSecurityFragment.class);
        addSectionPreference("PREF_AUTOMATION", sectionTitles[3], SettingsAutomationFragment.class);
        addSectionPreference("PREF_BACKUP_RESTORE", sectionTitles[4], SettingsBackupFragment.class);
        addSectionPreference("PREF_SUPPORT", sectionTitles[5], SettingsSupportFragment.class);

        // The exemption request does not exist below M, and an app that is already exempt has
        // nothing to request. In both cases the entry is removed at build time, so it only appears
        // when tapping it can change something.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || NetworkHelper.INSTANCE.isIgnoringBatteryOptimizations()) {
            prefScreen.removePreferenceRecursively("PREF_DISABLE_BATTERY_OPTIMIZATION");
        } else {
            Preference prefBatteryOptimization = prefScreen.findPreference("PREF_DISABLE_BATTERY_OPTIMIZATION");
            if (prefBatteryOptimization != null) {
                prefBatteryOptimization.setOnPreferenceClickListener(prefClicked -> {
                    NetworkHelper.INSTANCE.requestDisableBatteryOptimization(getHostActivity());
                    return true;
                });
            }
        }

        // Settings: SD Card access
        Preference prefSdCardAccess = prefScreen.findPreference("PREF_SD_CARD_ACCESS");
        assert prefSdCardAccess != null;
        // An empty list of storage roots means there is no volume to grant, so the entry is
        // removed instead of opening a screen with nothing to pick.
        if (FsUtils.INSTANCE.getStorageRoots().isEmpty()) {
            // no possible SD card paths: hide this option
            prefScreen.removePreference(prefSdCardAccess);
        } else {
            prefSdCardAccess.setOnPreferenceClickListener(prefClicked -> {
                Intent intent = new Intent(getHostActivity(), SdCardAccessActivity.class);
                startActivity(intent);
                return true;
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Settings: open app notification settings
            Preference prefNotifications = prefScreen.findPreference("PREF_NOTIFICATIONS");
            assert prefNotifications != null;
            prefNotifications.setOnPreferenceClickListener(prefClicked -> {
                // The package extra makes the system open this app's own notification page rather
                // than the global list.
                Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getAppContext().getPackageName());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The failure is only logged, and the click still counts as handled.
                    L.error("Cannot open {}", android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, e);
                }
                return true;
            });
        } else {
            prefScreen.removePreferenceRecursively("PREF_NOTIFICATIONS");
        }
    }

    /**
     * Wires the entry under prefKey to open SettingsSectionActivity with the given title and the
     * fragment's fully qualified class name. The extra keys come from
     * SettingsSectionActivity.companion, so sender and reader share the same key strings.
     */
    private void addSectionPreference(String prefKey, final String title, final Class<?> fragmentClass) {
        Preference preference = getPreferenceScreen().findPreference(prefKey);
        assert preference != null;
        preference.setOnPreferenceClickListener(prefClicked -> {
            Intent intent = new Intent(getHostActivity(), SettingsSectionActivity.class);
            SettingsSectionActivity.ExtraKeys keys = SettingsSectionActivity.companion;
            startActivity(intent
                    .putExtra(keys.titleKey(), title)
                    .putExtra(keys.fragmentClassNameKey(), fragmentClass.getName()));
            return true;
        });
    }
}
