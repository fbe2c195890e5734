/*
 * Builds the "more" settings screen from the more_settings resource, tints its icons from the
 * theme, and wires each entry to an activity or link. Entries cover accounts, the core settings
 * and support sections, version info, license purchase, rating, links, and open-source licenses.
 * onCreatePreferences creates and wires everything and keeps the purchase entry in a field.
 * onResume, which runs after it and on every return, retitles that entry from the current unlock
 * state.
 */
package com.cylenex.autosync.settings;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.cylenex.autosync.R;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.autosync.util.Utils;

import androidx.core.graphics.drawable.DrawableCompat;

import com.cylenex.logging.L;

import app.auth.ui.PurchaseCatalog;

public final class MoreSettingsFragment extends SettingsBaseFragment {
    protected SystemInfo systemInfo;

    protected final SystemInfo getSystemInfo() {
        return systemInfo;
    }


    /**
     * Kept as a field because onResume must update it; it is assigned in onCreatePreferences,
     * which runs before onResume.
     */
    private Preference prefPurchaseLicense;

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so coming back from the purchase screen shows the new state
        // without rebuilding the screen.
        prefPurchaseLicense.setTitle(PurchaseCatalog.INSTANCE.isProUnlocked() ? R.string.title_license_active : R.string.title_purchase_license);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.more_settings);
        PreferenceGroup prefScreen = getPreferenceScreen();
        // A null color makes tintPreferenceIcons resolve the theme's secondary text color once and
        // pass it down the tree.
        tintPreferenceIcons(getPreferenceScreen(), null);

        // Preference: Manage cloud accounts
        Preference prefAccounts = prefScreen.findPreference("PREF_ACCOUNTS");
        assert prefAccounts != null;
        prefAccounts.setOnPreferenceClickListener(prefClicked -> {
            startActivity(new Intent(getHostActivity(), AccountListActivity.class));
            return true;
        });

        String groupKey = getString(R.string.title_settings);
        addSectionPreference("PREF_CORE_SETTINGS", groupKey, CoreSettingsFragment.class);
        groupKey = getString(R.string.title_support);
        addSectionPreference("PREF_SUPPORT", groupKey, SettingsSupportFragment.class);

        Preference prefVersion = prefScreen.findPreference("PREF_VERSION");
        assert prefVersion != null;
        // Shows the app name as title and the formatted version as summary; the entry is
        // informational only.
        prefVersion.setTitle(getSystemInfo().getAppName());
        // String.format fills the format_version resource with getVersionName().
        prefVersion.setSummary(String.format(getString(R.string.format_version), getSystemInfo().getVersionName()));
        // Not selectable, so tapping the version row does nothing.
        prefVersion.setSelectable(false);

        prefPurchaseLicense = prefScreen.findPreference("PREF_PURCHASE_LICENSE");
        assert prefPurchaseLicense != null;
        prefPurchaseLicense.setOnPreferenceClickListener(prefClicked -> {
            try {
                // The license activity is looked up by name at runtime. Any failure, whether the
                // class cannot be found or the start is rejected, is caught and logged, and the
                // click is still consumed.
                Class<?> cls = Class.forName("com.cylenex.autosync.app.PurchaseLicenseActivity");
                getHostActivity().startActivity(new Intent(getHostActivity(), cls));
            } catch (Exception e) {
                L.error("Can't open license activity", e);
            }
            return true;
        });

        // Preferences: Rate App
        Preference prefRateApp = prefScreen.findPreference("PREF_RATE_APP");
        assert prefRateApp != null;
        prefRateApp.setOnPreferenceClickListener(prefClicked -> {
            Utils.INSTANCE.rateApp(getHostActivity());
            return true;
        });

        // Preference: Follow Twitter
        Preference prefTwitter = prefScreen.findPreference("PREF_FOLLOW_TWITTER");
        assert prefTwitter != null;
        prefTwitter.setOnPreferenceClickListener(prefClicked -> {
            Utils.INSTANCE.openUrl(getHostActivity(), "https://twitter.com/examplevendor");
            return true;
        });

        // Preference: Translate
        Preference prefTranslate = prefScreen.findPreference("PREF_TRANSLATE");
        // Unlike the other entries, this one may be absent from the resource, so a missing entry
        // is skipped instead of asserted.
        if (prefTranslate != null) {
            prefTranslate.setOnPreferenceClickListener(prefClicked -> {
                Utils.INSTANCE.openUrl(getHostActivity(), "https://examplevendor.example/docs/how-to-translate/");
                return true;
            });
        }

        // Preference: EULA
        final Preference prefEula = prefScreen.findPreference("PREF_EULA");
        assert prefEula != null;
        prefEula.setOnPreferenceClickListener(prefClicked -> {
            Utils.INSTANCE.openUrl(getHostActivity(), getString(R.string.url_eula));
            return true;
        });

        // Preference: Privacy Policy
        final Preference prefPrivacyPolicy = prefScreen.findPreference("PREF_PRIVACY_POLICY");
        assert prefPrivacyPolicy != null;
        prefPrivacyPolicy.setOnPreferenceClickListener(prefClicked -> {
            Utils.INSTANCE.openUrl(getHostActivity(), getString(R.string.url_privacy_policy));
            return true;
        });

        // Preference: Open source licenses
        final Preference prefOpenSourceLicenses = prefScreen.findPreference("PREF_OPEN_SOURCE_LICENSES");
        assert prefOpenSourceLicenses != null;
        prefOpenSourceLicenses.setOnPreferenceClickListener(prefClicked -> {
            // The title is set on the class before the activity starts, so the licenses screen
            // shows it when it opens.
            OssLicensesMenuActivity.setActivityTitle(getHostActivity().getString(R.string.title_open_source_licenses));
            startActivity(new Intent(getHostActivity(), OssLicensesMenuActivity.class));
            return true;
        });
    }

    /**
     * Walks the preference tree depth-first and tints only leaf icons; groups are recursed into,
     * never tinted themselves. For a screen holding one category with three entries, the category
     * is skipped and all three entries get the same color, resolved once at the root.
     */
    private void tintPreferenceIcons(Preference preference, Integer iconColor) {
        if (iconColor == null) {
            TypedArray a = requireContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
            // If the attribute is missing the color falls back to 0, which is fully transparent.
            iconColor = a.getColor(0, 0);
            a.recycle();
        }

        if (preference instanceof PreferenceGroup) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
            for (int i = 0, count = preferenceGroup.getPreferenceCount(); i < count; i++) {
                Preference p = preferenceGroup.getPreference(i);
                tintPreferenceIcons(p, iconColor);
            }
        } else {
            Drawable icon = preference.getIcon();
            if (icon != null) {
                DrawableCompat.setTint(icon, iconColor);
            }
        }
    }

    /**
     * Same wiring as in CoreSettingsFragment: the tapped entry opens SettingsSectionActivity with
     * the section title and the fragment class name as extras.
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
