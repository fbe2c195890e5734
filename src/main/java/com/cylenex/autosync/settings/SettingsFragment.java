/*
 * Builds the top-level settings screen. It inflates the preference XML and tints every icon, then
 * for each entry either wires a click handler or removes the entry, depending on API level,
 * storage roots, the number of account factories and premium state. Section entries open
 * SettingsSectionActivity with a title and a fragment class name, and the others open activities,
 * system screens or web pages. onResume refreshes the two entries whose state can change while the
 * screen is away: the pro-version entry and the notifications summary.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.R;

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
import com.cylenex.autosync.app.Brand;
import com.cylenex.autosync.util.DozeUtils;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.autosync.util.Utils;

import java.util.Arrays;

import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.sync.remote.RemoteAccountFactory;
import kotlin.jvm.internal.DefaultConstructorMarker;
import androidx.core.graphics.drawable.DrawableCompat;
import com.cylenex.logging.L;
import androidx.core.app.NotificationManagerCompat;
import kotlin.jvm.internal.Intrinsics;
import com.cylenex.autosync.util.FsUtils;
import com.squareup.phrase.Phrase;
import kotlin.jvm.internal.StringCompanionObject;

public final class SettingsFragment extends SettingsBaseFragment {
    /**
     * Walks a preference tree and tints every icon it finds with one color. It holds no state, so
     * the single shared instance below serves every call.
     */
    public static final class TintHelper {
        /**
         * The argument is ignored; this constructor only delegates to the private one.
         */
        public TintHelper(DefaultConstructorMarker marker) {
            this();
        }

        private TintHelper() {
        }

        // Calls applyIconTint with the default color when bit 4 of the mask is set
        public static void applyIconTintDefault(TintHelper helper, Context context, Preference preference, Integer color, int mask, Object unused) {
            helper.applyIconTint(context, preference, (mask & 4) != 0 ? null : color);
        }

        /**
         * When color is null, the theme's secondary text color is read once and passed down, so
         * children never repeat the lookup. For example, a screen holding a category with two icon
         * entries tints both with that color. A group's own icon is left alone; only its leaves
         * are tinted.
         */
        public final void applyIconTint(Context context, Preference preference, Integer color) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(preference, "preference");
            Integer tintColor = color;
            if (tintColor == null) {
                TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
                Intrinsics.checkNotNullExpressionValue(attrs, "obtainStyledAttributes(...)");
                // Falls back to 0 when the attribute does not resolve. The TypedArray is recycled
                // once the color has been read.
                tintColor = attrs.getColor(0, 0);
                attrs.recycle();
            }

            if (preference instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) preference;
                int count = group.getPreferenceCount();
                for (int i = 0; i < count; i++) {
                    Preference childPreference = group.getPreference(i);
                    Intrinsics.checkNotNullExpressionValue(childPreference, "getPreference(...)");
                    applyIconTint(context, childPreference, tintColor);
                }
            } else {
                Drawable icon = preference.getIcon();
                // Leaves without an icon are skipped.
                if (icon != null) {
                    DrawableCompat.setTint(icon, tintColor);
                }
            }
        }
    }
    public static final TintHelper tintHelper = new TintHelper(null);
    protected SystemInfo systemInfo;

    /**
     * Throws while systemInfo is still unset.
     */
    protected final SystemInfo getSystemInfo() {
        SystemInfo systemInfo2 = systemInfo;
        if (systemInfo2 != null) {
            return systemInfo2;
        }
        Intrinsics.throwUninitializedPropertyAccessException("systemInfo");
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateProVersionPref();
        // The notifications entry only exists on API 26 and above, because onCreatePreferences
        // removes it below that, so the same check keeps checkNotNull from throwing. The summary
        // is cleared when notifications are allowed and shows a warning otherwise. It is
        // recomputed on every resume because the user can change this in system settings.
        if (Build.VERSION.SDK_INT >= 26) {
            Preference notificationsPref = getPreferenceScreen().findPreference("PREF_NOTIFICATIONS");
            Intrinsics.checkNotNull(notificationsPref);
            notificationsPref.setSummary(NotificationManagerCompat.from(requireContext()).areNotificationsEnabled() ? null : getString(R.string.summary_notifications_disabled));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);
        PreferenceGroup screen = getPreferenceScreen();
        TintHelper tintHelper = SettingsFragment.tintHelper;
        Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
        PreferenceScreen screen2 = getPreferenceScreen();
        Intrinsics.checkNotNullExpressionValue(screen2, "getPreferenceScreen(...)");
        // Mask 4 with a null color makes applyIconTint use the theme color.
        TintHelper.applyIconTintDefault(tintHelper, context, screen2, null, 4, null);
        Preference prefAccounts = screen.findPreference("PREF_ACCOUNTS");
        Intrinsics.checkNotNull(prefAccounts);
        RemoteAccountFactory.Companion accounts = RemoteAccountFactory.Companion;
        // This one flag steers several choices below: the accounts title, the automation section,
        // the license and upgrade entries, and the license check.
        boolean isMultiAccountsAllowed = accounts.hasMultipleFactories();
        if (isMultiAccountsAllowed) {
            prefAccounts.setTitle(R.string.title_accounts);
        } else {
            // With a single factory, the title shows whether any account exists. For example, a
            // count of zero picks the not-connected text. The cloud service name comes from a
            // resource.
            prefAccounts.setTitle(Phrase.from(requireContext(), RemoteAccount.Companion.countAccounts() > 0 ? R.string.title_accounts_connected : R.string.title_accounts_not_connected).put("cloud_name", getString(R.string.cloud_name)).format());
        }
        // Opens the account list screen.
        prefAccounts.setOnPreferenceClickListener(preference -> onAccountsClick(SettingsFragment.this, preference));

        String syncLabel = getString(R.string.title_sync);
        Intrinsics.checkNotNullExpressionValue(syncLabel, "getString(...)");
        // Each section entry must exist in the XML and opens its own fragment class inside
        // SettingsSectionActivity.
        bindSectionPreference("PREF_SYNC", syncLabel, SettingsSyncFragment.class);
        String displayLabel = getString(R.string.title_display);
        Intrinsics.checkNotNullExpressionValue(displayLabel, "getString(...)");
        bindSectionPreference("PREF_DISPLAY", displayLabel, SettingsDisplayFragment.class);
        String securityLabel = getString(R.string.title_security);
        Intrinsics.checkNotNullExpressionValue(securityLabel, "getString(...)");
        bindSectionPreference("PREF_SECURITY", securityLabel, SettingsSecurityFragment.class);
        if (accounts.hasMultipleFactories()) {
            String automationLabel = getString(R.string.title_automation);
            Intrinsics.checkNotNullExpressionValue(automationLabel, "getString(...)");
            bindSectionPreference("PREF_AUTOMATION", automationLabel, SettingsAutomationFragment.class);
        } else {
            screen.removePreferenceRecursively("PREF_AUTOMATION");
        }
        String backupRestoreLabel = getString(R.string.title_backup_restore);
        Intrinsics.checkNotNullExpressionValue(backupRestoreLabel, "getString(...)");
        bindSectionPreference("PREF_BACKUP_RESTORE", backupRestoreLabel, SettingsBackupFragment.class);
        String supportLabel = getString(R.string.title_support);
        Intrinsics.checkNotNullExpressionValue(supportLabel, "getString(...)");
        bindSectionPreference("PREF_SUPPORT", supportLabel, SettingsSupportFragment.class);

        // Battery optimization exemptions start at API 23, so the entry is removed on older
        // versions. Its lookup is null-checked because the XML may not contain it.
        if (Build.VERSION.SDK_INT < 23) {
            screen.removePreferenceRecursively("PREF_DISABLE_BATTERY_OPTIMIZATION");
        } else {
            Preference prefDisableBatteryOptimization = screen.findPreference("PREF_DISABLE_BATTERY_OPTIMIZATION");
            if (prefDisableBatteryOptimization != null) {
                prefDisableBatteryOptimization.setOnPreferenceClickListener(preference -> onBatteryOptimizationClick(SettingsFragment.this, preference));
            }
        }

        Preference prefSdCardAccess = screen.findPreference("PREF_SD_CARD_ACCESS");
        Intrinsics.checkNotNull(prefSdCardAccess);
        // With no storage roots there is nothing to grant access to, so the entry is removed.
        if (FsUtils.INSTANCE.getStorageRoots().isEmpty()) {
            screen.removePreference(prefSdCardAccess);
        } else {
            prefSdCardAccess.setOnPreferenceClickListener(preference -> onSdCardAccessClick(SettingsFragment.this, preference));
        }

        // The per-app notification settings screen opened by the handler needs API 26, which
        // matches the check in onResume.
        if (Build.VERSION.SDK_INT >= 26) {
            Preference prefNotifications = screen.findPreference("PREF_NOTIFICATIONS");
            Intrinsics.checkNotNull(prefNotifications);
            prefNotifications.setOnPreferenceClickListener(preference -> onNotificationSettingsClick(SettingsFragment.this, preference));
        } else {
            screen.removePreferenceRecursively("PREF_NOTIFICATIONS");
        }

        Preference prefVersion = screen.findPreference("PREF_VERSION");
        Intrinsics.checkNotNull(prefVersion);
        // Title and summary show the app name and its version, formatted through a resource. The
        // entry is made unselectable so tapping it does nothing.
        prefVersion.setTitle(getSystemInfo().getAppName());
        StringCompanionObject stringFormatter = StringCompanionObject.INSTANCE;
        String string = getString(R.string.format_version);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        String format = String.format(string, Arrays.copyOf(new Object[]{getSystemInfo().getVersionName()}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        prefVersion.setSummary(format);
        prefVersion.setSelectable(false);

        Preference prefPurchaseLicense = screen.findPreference("PREF_PURCHASE_LICENSE");
        Intrinsics.checkNotNull(prefPurchaseLicense);
        // The license purchase entry and the upgrade entry never appear together. The first needs
        // multiple factories, and the second needs a single factory on a non-premium install.
        if (isMultiAccountsAllowed) {
            prefPurchaseLicense.setOnPreferenceClickListener(preference -> onPurchaseLicenseClick(SettingsFragment.this, preference));
        } else {
            screen.removePreferenceRecursively("PREF_PURCHASE_LICENSE");
        }
        Preference prefUpgrade = screen.findPreference("PREF_UPGRADE");
        Intrinsics.checkNotNull(prefUpgrade);
        if (!isMultiAccountsAllowed && !getSystemInfo().isPremium()) {
            prefUpgrade.setOnPreferenceClickListener(preference -> onUpgradeClick(SettingsFragment.this, preference));
        } else {
            screen.removePreferenceRecursively("PREF_UPGRADE");
        }
        Preference prefRateApp = screen.findPreference("PREF_RATE_APP");
        Intrinsics.checkNotNull(prefRateApp);
        prefRateApp.setOnPreferenceClickListener(preference -> onRateAppClick(SettingsFragment.this, preference));
        Preference prefFollowTwitter = screen.findPreference("PREF_FOLLOW_TWITTER");
        Intrinsics.checkNotNull(prefFollowTwitter);
        prefFollowTwitter.setOnPreferenceClickListener(preference -> onFollowTwitterClick(SettingsFragment.this, preference));

        // The translate entry may be absent from the XML, so it is looked up without checkNotNull.
        Preference prefTranslate = screen.findPreference("PREF_TRANSLATE");
        if (prefTranslate != null) {
            prefTranslate.setOnPreferenceClickListener(preference -> onTranslateClick(SettingsFragment.this, preference));
        }
        Preference prefEula = screen.findPreference("PREF_EULA");
        Intrinsics.checkNotNull(prefEula);
        prefEula.setOnPreferenceClickListener(preference -> onEulaClick(SettingsFragment.this, preference));
        Preference prefPrivacyPolicy = screen.findPreference("PREF_PRIVACY_POLICY");
        Intrinsics.checkNotNull(prefPrivacyPolicy);
        prefPrivacyPolicy.setOnPreferenceClickListener(preference -> onPrivacyPolicyClick(SettingsFragment.this, preference));
        Preference prefLicenses = screen.findPreference("PREF_OPEN_SOURCE_LICENSES");
        Intrinsics.checkNotNull(prefLicenses);
        prefLicenses.setOnPreferenceClickListener(preference -> onLicensesClick(SettingsFragment.this, preference));
        // The license check runs only in single-factory mode, after all entries are bound.
        if (!isMultiAccountsAllowed) {
            getSystemInfo().checkLicense();
        }
        screen.removePreferenceRecursively("PREF_ADVERTISEMENT");
    }

    /**
     * Looks up a section entry, which must exist, and binds a click that opens it. The label and
     * class are captured by the lambda, so each entry keeps its own pair.
     */
    private final void bindSectionPreference(String key, String label, java.lang.Class<?> fragmentClass) {
        Preference preference = getPreferenceScreen().findPreference(key);
        Intrinsics.checkNotNull(preference);
        preference.setOnPreferenceClickListener(pref -> openSection(SettingsFragment.this, label, fragmentClass, pref));
    }

    /**
     * Sends the title and the fragment class name rather than an instance, so
     * SettingsSectionActivity can create the fragment itself from the name. Returning true
     * consumes the click.
     */
    private static final boolean openSection(SettingsFragment this$0, String label, java.lang.Class<?> fragmentClass, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(label, "$title");
        Intrinsics.checkNotNullParameter(fragmentClass, "$fragmentClass");
        Intrinsics.checkNotNullParameter(preference, "it");
        Intent intent = new Intent(this$0.getHostActivity(), SettingsSectionActivity.class)
                .putExtra(SettingsSectionActivity.companion.titleKey(), label)
                .putExtra(SettingsSectionActivity.companion.fragmentClassNameKey(), fragmentClass.getName());
        this$0.startActivity(intent);
        return true;
    }

    /**
     * Runs on every resume, so a purchase made in the upgrade screen shows up on return. Premium
     * installs drop the click handler and show name and version; others keep a click that opens
     * the upgrade screen. A missing entry leaves nothing to update.
     */
    private final void updateProVersionPref() {
        Preference prefProVersion = getPreferenceScreen().findPreference("PREF_PRO_VERSION");
        if (prefProVersion == null) {
            return;
        }
        if (getSystemInfo().isPremium()) {
            prefProVersion.setOnPreferenceClickListener(null);
            prefProVersion.setTitle(getSystemInfo().getAppName());
            StringCompanionObject stringFormatter = StringCompanionObject.INSTANCE;
            String string = getString(R.string.format_version);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            String format = String.format(string, Arrays.copyOf(new Object[]{getSystemInfo().getVersionName()}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            prefProVersion.setSummary(format);
        } else {
            prefProVersion.setOnPreferenceClickListener(preference -> onProVersionClick(SettingsFragment.this, preference));
        }
    }

    private static final boolean onProVersionClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        Brand.INSTANCE.startUpgradeActivity(this$0.getHostActivity());
        return true;
    }

    private static final boolean onAccountsClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        this$0.startActivity(new Intent(this$0.getHostActivity(), AccountListActivity.class));
        return true;
    }

    private static final boolean onBatteryOptimizationClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        DozeUtils.INSTANCE.showDozeWarning(this$0.getHostActivity());
        return true;
    }

    private static final boolean onPrivacyPolicyClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        Utils utils = Utils.INSTANCE;
        Activity hostActivity = this$0.getHostActivity();
        String string = this$0.getString(R.string.url_privacy_policy);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        utils.openUrl(hostActivity, string);
        return true;
    }

    private static final boolean onLicensesClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        // The title is set before launching so the licenses menu shows it when it opens.
        OssLicensesMenuActivity.setActivityTitle(this$0.getHostActivity().getString(R.string.title_open_source_licenses));
        this$0.startActivity(new Intent(this$0.getHostActivity(), OssLicensesMenuActivity.class));
        return true;
    }

    private static final boolean onSdCardAccessClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        this$0.startActivity(new Intent(this$0.getHostActivity(), SdCardAccessActivity.class));
        return true;
    }

    private static final boolean onNotificationSettingsClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        // Targets the system notification screen for this package. The package extra tells that
        // screen which app to show.
        Intent settingsIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                .addFlags(268435456)
                .putExtra("android.provider.extra.APP_PACKAGE", this$0.getAppContext().getPackageName());
        Intrinsics.checkNotNullExpressionValue(settingsIntent, "putExtra(...)");
        try {
            this$0.startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {
            L.error("Cannot open {}", "android.settings.APP_NOTIFICATION_SETTINGS", e);
        }
        return true;
    }

    private static final boolean onPurchaseLicenseClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        try {
            // The activity class is resolved by name at run time. Any failure, such as a missing
            // class, is caught and logged, and the click is still consumed.
            java.lang.Class<?> activityClass = java.lang.Class.forName("com.cylenex.autosync.app.PurchaseLicenseActivity");
            this$0.getHostActivity().startActivity(new Intent(this$0.getHostActivity(), activityClass));
        } catch (Exception e) {
            L.error("Can't open license activity", e);
        }
        return true;
    }

    private static final boolean onUpgradeClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        // Opens the same upgrade screen as the pro-version entry.
        Brand.INSTANCE.startUpgradeActivity(this$0.getHostActivity());
        return true;
    }

    private static final boolean onRateAppClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        Utils.INSTANCE.openAppInStore(this$0.getHostActivity());
        return true;
    }

    private static final boolean onFollowTwitterClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        Utils.INSTANCE.openUrl(this$0.getHostActivity(), "https://twitter.com/sampleapps");
        return true;
    }

    private static final boolean onTranslateClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        Utils.INSTANCE.openUrl(this$0.getHostActivity(), "https://sampleapps.example/docs/how-to-translate/");
        return true;
    }

    private static final boolean onEulaClick(SettingsFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        Utils utils = Utils.INSTANCE;
        Activity hostActivity = this$0.getHostActivity();
        String string = this$0.getString(R.string.url_eula);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        utils.openUrl(hostActivity, string);
        return true;
    }
}
