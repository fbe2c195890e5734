package com.cylenex.autosync.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.cylenex.autosync.app.UpgradeHelper;
import com.cylenex.autosync.util.NetworkHelper;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.autosync.util.Utils;

import java.util.Arrays;

import app.auth.ui.AccountProvider;
import app.auth.ui.BackupRestoreSettingsFragment;
import app.auth.ui.DefaultArgs;
import app.auth.ui.DisplaySettingsFragment;
import app.auth.ui.DrawableHelper;
import app.auth.ui.Logger2;
import app.auth.ui.NotificationHelper;
import app.auth.ui.NullChecks;
import app.auth.ui.StorageHelper;
import app.auth.ui.StringBuilderFactory;
import app.auth.ui.StringFormatter;
import app.auth.ui.StringIds;
import app.auth.ui.XmlIds;

/**
 * Top-level settings screen. Each section opens in SettingsSectionActivity. Rows are removed
 * depending on SDK level, account mode, SD card volumes and upgrade state.
 */
public final class SettingsFragment extends SettingsBaseFragment {
    /**
     * Tints preference icons, walking groups recursively.
     */
    public static final class TintHelper {
        public TintHelper(DefaultArgs marker) {
            this();
        }

        private TintHelper() {
        }

        // Calls applyIconTint with the default color when bit 4 of the mask is set
        public static void applyIconTintDefault(TintHelper helper, Context context, Preference preference, Integer color, int mask, Object unused) {
            helper.applyIconTint(context, preference, (mask & 4) != 0 ? null : color);
        }

        /**
         * A null color means the theme's textColorSecondary. The resolved color is passed to
         * children, so the theme is read only once per call tree.
         */
        public final void applyIconTint(Context context, Preference preference, Integer color) {
            NullChecks.checkNotNullParameter(context, "context");
            NullChecks.checkNotNullParameter(preference, "preference");
            Integer tintColor = color;
            if (tintColor == null) {
                TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
                NullChecks.checkNotNullExpressionValue(attrs, "obtainStyledAttributes(...)");
                // Falls back to 0 if the attribute is absent. The TypedArray must be recycled
                // after reading.
                tintColor = attrs.getColor(0, 0);
                attrs.recycle();
            }

            if (preference instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) preference;
                int count = group.getPreferenceCount();
                for (int i = 0; i < count; i++) {
                    Preference childPreference = group.getPreference(i);
                    NullChecks.checkNotNullExpressionValue(childPreference, "getPreference(...)");
                    applyIconTint(context, childPreference, tintColor);
                }
            } else {
                Drawable icon = preference.getIcon();
                if (icon != null) {
                    DrawableHelper.setTint(icon, tintColor);
                }
            }
        }
    }
    /**
     * One shared instance; the DefaultArgs constructor only forwards to the private one.
     */
    public static final TintHelper tintHelper = new TintHelper(null);
    protected SystemInfo systemInfo;

    protected final SystemInfo getSystemInfo() {
        SystemInfo systemInfo2 = systemInfo;
        if (systemInfo2 != null) {
            return systemInfo2;
        }
        NullChecks.throwUninitializedPropertyAccessException("systemInfo");
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateProVersionPref();
        // The notification row exists only on API 26+, because onCreatePreferences removes it
        // below that. This check repeats on every resume because notifications can be switched in
        // system settings. The summary is a warning while notifications are off and null
        // otherwise.
        if (Build.VERSION.SDK_INT >= 26) {
            Preference notificationsPref = getPreferenceScreen().findPreference("PREF_NOTIFICATIONS");
            NullChecks.checkNotNull(notificationsPref);
            notificationsPref.setSummary(NotificationHelper.INSTANCE.areNotificationsEnabled() ? null : getString(StringIds.summary_notifications_disabled));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(XmlIds.settings);
        PreferenceGroup screen = getPreferenceScreen();
        TintHelper tintHelper = SettingsFragment.tintHelper;
        Context context = requireContext();
        NullChecks.checkNotNullExpressionValue(context, "requireContext(...)");
        PreferenceScreen screen2 = getPreferenceScreen();
        NullChecks.checkNotNullExpressionValue(screen2, "getPreferenceScreen(...)");
        // Mask 4 discards the color argument, so icons take the theme's secondary text color.
        TintHelper.applyIconTintDefault(tintHelper, context, screen2, null, 4, null);
        Preference prefAccounts = screen.findPreference("PREF_ACCOUNTS");
        NullChecks.checkNotNull(prefAccounts);
        AccountProvider.Companion accounts = AccountProvider.Companion;
        // Read once and reused for the accounts title, the license and upgrade rows, and the
        // license check.
        boolean isMultiAccountsAllowed = accounts.isMultiAccountsAllowed();
        // Multi-account mode uses the plain title. Otherwise the title says whether an account is
        // connected, with the cloud name filled in.
        if (isMultiAccountsAllowed) {
            prefAccounts.setTitle(StringIds.title_accounts);
        } else {
            prefAccounts.setTitle(StringBuilderFactory.from(this, getSystemInfo().hasAccounts() ? StringIds.title_accounts_connected : StringIds.title_accounts_not_connected).put("cloud_name", getString(StringIds.cloud_name)).format());
        }
        prefAccounts.setOnPreferenceClickListener(preference -> onAccountsClick(SettingsFragment.this, preference));

        String syncLabel = getString(StringIds.title_sync);
        NullChecks.checkNotNullExpressionValue(syncLabel, "getString(...)");
        bindSectionPreference("PREF_SYNC", syncLabel, SettingsSyncFragment.class);
        String displayLabel = getString(StringIds.title_display);
        NullChecks.checkNotNullExpressionValue(displayLabel, "getString(...)");
        bindSectionPreference("PREF_DISPLAY", displayLabel, DisplaySettingsFragment.class);
        String securityLabel = getString(StringIds.title_security);
        NullChecks.checkNotNullExpressionValue(securityLabel, "getString(...)");
        bindSectionPreference("PREF_SECURITY", securityLabel, SettingsSecurityFragment.class);
        // The automation section exists only in multi-account mode; otherwise its row is removed.
        if (accounts.isMultiAccountsAllowed()) {
            String automationLabel = getString(StringIds.title_automation);
            NullChecks.checkNotNullExpressionValue(automationLabel, "getString(...)");
            bindSectionPreference("PREF_AUTOMATION", automationLabel, SettingsAutomationFragment.class);
        } else {
            screen.removePreferenceRecursively("PREF_AUTOMATION");
        }
        String backupRestoreLabel = getString(StringIds.title_backup_restore);
        NullChecks.checkNotNullExpressionValue(backupRestoreLabel, "getString(...)");
        bindSectionPreference("PREF_BACKUP_RESTORE", backupRestoreLabel, BackupRestoreSettingsFragment.class);
        String supportLabel = getString(StringIds.title_support);
        NullChecks.checkNotNullExpressionValue(supportLabel, "getString(...)");
        bindSectionPreference("PREF_SUPPORT", supportLabel, SettingsSupportFragment.class);

        // Below API 23 the battery optimization row is removed. On 23 and up it may be absent from
        // the XML, hence the null check.
        if (Build.VERSION.SDK_INT < 23) {
            screen.removePreferenceRecursively("PREF_DISABLE_BATTERY_OPTIMIZATION");
        } else {
            Preference prefDisableBatteryOptimization = screen.findPreference("PREF_DISABLE_BATTERY_OPTIMIZATION");
            if (prefDisableBatteryOptimization != null) {
                prefDisableBatteryOptimization.setOnPreferenceClickListener(preference -> onBatteryOptimizationClick(SettingsFragment.this, preference));
            }
        }

        Preference prefSdCardAccess = screen.findPreference("PREF_SD_CARD_ACCESS");
        NullChecks.checkNotNull(prefSdCardAccess);
        // The SD card row stays only when at least one SD card volume is found.
        if (StorageHelper.INSTANCE.getSdCardVolumes().isEmpty()) {
            screen.removePreference(prefSdCardAccess);
        } else {
            prefSdCardAccess.setOnPreferenceClickListener(preference -> onSdCardAccessClick(SettingsFragment.this, preference));
        }

        if (Build.VERSION.SDK_INT >= 26) {
            Preference prefNotifications = screen.findPreference("PREF_NOTIFICATIONS");
            NullChecks.checkNotNull(prefNotifications);
            prefNotifications.setOnPreferenceClickListener(preference -> onNotificationSettingsClick(SettingsFragment.this, preference));
        } else {
            screen.removePreferenceRecursively("PREF_NOTIFICATIONS");
        }

        Preference prefVersion = screen.findPreference("PREF_VERSION");
        NullChecks.checkNotNull(prefVersion);
        prefVersion.setTitle(getSystemInfo().getAppName());
        StringFormatter stringFormatter = StringFormatter.INSTANCE;
        String string = getString(StringIds.format_version);
        NullChecks.checkNotNullExpressionValue(string, "getString(...)");
        // The format_version template gets the version name as its only argument.
        String format = String.format(string, Arrays.copyOf(new Object[]{getSystemInfo().getVersionName()}, 1));
        NullChecks.checkNotNullExpressionValue(format, "format(...)");
        prefVersion.setSummary(format);
        prefVersion.A0(false);

        Preference prefPurchaseLicense = screen.findPreference("PREF_PURCHASE_LICENSE");
        NullChecks.checkNotNull(prefPurchaseLicense);
        // License purchase appears only in multi-account mode. Upgrade appears only in
        // single-account mode and only while not upgraded, so at most one of the two rows stays.
        if (isMultiAccountsAllowed) {
            prefPurchaseLicense.setOnPreferenceClickListener(preference -> onPurchaseLicenseClick(SettingsFragment.this, preference));
        } else {
            screen.removePreferenceRecursively("PREF_PURCHASE_LICENSE");
        }
        Preference prefUpgrade = screen.findPreference("PREF_UPGRADE");
        NullChecks.checkNotNull(prefUpgrade);
        if (!isMultiAccountsAllowed && !getSystemInfo().isUpgraded()) {
            prefUpgrade.setOnPreferenceClickListener(preference -> onUpgradeClick(SettingsFragment.this, preference));
        } else {
            screen.removePreferenceRecursively("PREF_UPGRADE");
        }
        Preference prefRateApp = screen.findPreference("PREF_RATE_APP");
        NullChecks.checkNotNull(prefRateApp);
        prefRateApp.setOnPreferenceClickListener(preference -> onRateAppClick(SettingsFragment.this, preference));
        Preference prefFollowTwitter = screen.findPreference("PREF_FOLLOW_TWITTER");
        NullChecks.checkNotNull(prefFollowTwitter);
        prefFollowTwitter.setOnPreferenceClickListener(preference -> onFollowTwitterClick(SettingsFragment.this, preference));

        Preference prefTranslate = screen.findPreference("PREF_TRANSLATE");
        // The translate row may be absent from the XML.
        if (prefTranslate != null) {
            prefTranslate.setOnPreferenceClickListener(preference -> onTranslateClick(SettingsFragment.this, preference));
        }
        Preference prefEula = screen.findPreference("PREF_EULA");
        NullChecks.checkNotNull(prefEula);
        prefEula.setOnPreferenceClickListener(preference -> onEulaClick(SettingsFragment.this, preference));
        Preference prefPrivacyPolicy = screen.findPreference("PREF_PRIVACY_POLICY");
        NullChecks.checkNotNull(prefPrivacyPolicy);
        prefPrivacyPolicy.setOnPreferenceClickListener(preference -> onPrivacyPolicyClick(SettingsFragment.this, preference));
        Preference prefLicenses = screen.findPreference("PREF_OPEN_SOURCE_LICENSES");
        NullChecks.checkNotNull(prefLicenses);
        prefLicenses.setOnPreferenceClickListener(preference -> onLicensesClick(SettingsFragment.this, preference));
        // The license check runs only in single-account mode.
        if (!isMultiAccountsAllowed) {
            getSystemInfo().checkLicense();
        }
        // The advertisement row is always removed.
        screen.removePreferenceRecursively("PREF_ADVERTISEMENT");
    }

    /**
     * Wires a row to open a section; the key must exist. The label becomes the section activity's
     * title.
     */
    private final void bindSectionPreference(String key, String label, java.lang.Class<?> fragmentClass) {
        Preference preference = getPreferenceScreen().findPreference(key);
        NullChecks.checkNotNull(preference);
        preference.setOnPreferenceClickListener(pref -> openSection(SettingsFragment.this, label, fragmentClass, pref));
    }

    /**
     * Sends the title and the fragment's class name as extras. SettingsSectionActivity
     * instantiates the fragment from that name, so the class needs a public no-argument
     * constructor.
     */
    private static final boolean openSection(SettingsFragment this$0, String label, java.lang.Class<?> fragmentClass, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(label, "$title");
        NullChecks.checkNotNullParameter(fragmentClass, "$fragmentClass");
        NullChecks.checkNotNullParameter(preference, "it");
        Intent intent = new Intent(this$0.getHostActivity(), SettingsSectionActivity.class)
                .putExtra(SettingsSectionActivity.companion.titleKey(), label)
                .putExtra(SettingsSectionActivity.companion.fragmentClassNameKey(), fragmentClass.getName());
        this$0.startActivity(intent);
        return true;
    }

    /**
     * The row may be absent. A pro version shows name and version and has no click action;
     * otherwise a click opens the upgrade screen. Runs on every resume so the row follows a
     * purchase.
     */
    private final void updateProVersionPref() {
        Preference prefProVersion = getPreferenceScreen().findPreference("PREF_PRO_VERSION");
        if (prefProVersion == null) {
            return;
        }
        if (getSystemInfo().isProVersion()) {
            prefProVersion.setOnPreferenceClickListener(null);
            prefProVersion.setTitle(getSystemInfo().getAppName());
            StringFormatter stringFormatter = StringFormatter.INSTANCE;
            String string = getString(StringIds.format_version);
            NullChecks.checkNotNullExpressionValue(string, "getString(...)");
            String format = String.format(string, Arrays.copyOf(new Object[]{getSystemInfo().getVersionName()}, 1));
            NullChecks.checkNotNullExpressionValue(format, "format(...)");
            prefProVersion.setSummary(format);
        } else {
            prefProVersion.setOnPreferenceClickListener(preference -> onProVersionClick(SettingsFragment.this, preference));
        }
    }

    private static final boolean onProVersionClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        UpgradeHelper.INSTANCE.showUpgradeScreen(this$0.getHostActivity());
        return true;
    }

    private static final boolean onAccountsClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        this$0.startActivity(new Intent(this$0.getHostActivity(), AccountListActivity.class));
        return true;
    }

    private static final boolean onBatteryOptimizationClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        NetworkHelper.INSTANCE.requestDisableBatteryOptimization(this$0.getHostActivity());
        return true;
    }

    private static final boolean onPrivacyPolicyClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        Utils utils = Utils.INSTANCE;
        Activity hostActivity = this$0.getHostActivity();
        String string = this$0.getString(StringIds.url_privacy_policy);
        NullChecks.checkNotNullExpressionValue(string, "getString(...)");
        utils.openUrl(hostActivity, string);
        return true;
    }

    private static final boolean onLicensesClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        // The title is set on the licenses activity before it starts, so it shows there.
        OssLicensesMenuActivity.setActivityTitle(this$0.getHostActivity().getString(StringIds.title_open_source_licenses));
        this$0.startActivity(new Intent(this$0.getHostActivity(), OssLicensesMenuActivity.class));
        return true;
    }

    private static final boolean onSdCardAccessClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        this$0.startActivity(new Intent(this$0.getHostActivity(), SdCardAccessActivity.class));
        return true;
    }

    private static final boolean onNotificationSettingsClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        Intent settingsIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                .addFlags(268435456)
                .putExtra("android.provider.extra.APP_PACKAGE", this$0.getAppContext().getPackageName());
        NullChecks.checkNotNullExpressionValue(settingsIntent, "putExtra(...)");
        // If no activity handles the system notification settings action, the error is only logged
        // and the click still counts as handled.
        try {
            this$0.startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {
            Logger2.error("Cannot open {}", "android.settings.APP_NOTIFICATION_SETTINGS", e);
        }
        return true;
    }

    private static final boolean onPurchaseLicenseClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        try {
            // The activity class is loaded by name at run time. Any failure, including a missing
            // class, is only logged.
            java.lang.Class<?> activityClass = java.lang.Class.forName("com.cylenex.autosync.app.PurchaseLicenseActivity");
            this$0.getHostActivity().startActivity(new Intent(this$0.getHostActivity(), activityClass));
        } catch (Exception e) {
            Logger2.error("Can't open license activity", e);
        }
        return true;
    }

    private static final boolean onUpgradeClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        UpgradeHelper.INSTANCE.showUpgradeScreen(this$0.getHostActivity());
        return true;
    }

    private static final boolean onRateAppClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        Utils.INSTANCE.openAppInStore(this$0.getHostActivity());
        return true;
    }

    private static final boolean onFollowTwitterClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        Utils.INSTANCE.openUrl(this$0.getHostActivity(), "https://twitter.com/sampleapps");
        return true;
    }

    private static final boolean onTranslateClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        Utils.INSTANCE.openUrl(this$0.getHostActivity(), "https://sampleapps.example/docs/how-to-translate/");
        return true;
    }

    private static final boolean onEulaClick(SettingsFragment this$0, Preference preference) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        NullChecks.checkNotNullParameter(preference, "it");
        Utils utils = Utils.INSTANCE;
        Activity hostActivity = this$0.getHostActivity();
        String string = this$0.getString(StringIds.url_eula);
        NullChecks.checkNotNullExpressionValue(string, "getString(...)");
        utils.openUrl(hostActivity, string);
        return true;
    }
}
