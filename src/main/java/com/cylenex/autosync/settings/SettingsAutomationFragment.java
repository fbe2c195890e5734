/*
 * Shows the automation settings screen: a switch that turns automation on, a secret code entry and
 * a link to the list of available actions. onCreatePreferences binds the three preferences from
 * the XML resource, creates a secret if none is stored, and forces the switch off when the
 * Automation feature is not available. While the fragment is resumed it listens to the shared
 * preferences. Every change re-runs refreshPreferences, and turning the switch on without an
 * unlock goes through the trial checks in PurchaseCatalog, which can turn it back off or show a
 * dialog.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.R;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.Utils;

import java.security.SecureRandom;
import java.util.Random;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.jvm.internal.Intrinsics;
import app.auth.ui.PurchaseCatalog;
import com.squareup.phrase.Phrase;

public final class SettingsAutomationFragment extends SettingsBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by SettingsAutomationFragment__MemberInjector. getSettings throws if the field is read
     * while it is still null.
     */
    public SyncSettings settings;

    /**
     * Bound in onCreatePreferences. Every read goes through a null check that throws, so touching
     * these before that call fails at once with the field's name.
     */
    private SwitchPreferenceCompat prefEnabled;
    private Preference prefSecretCode;
    private Preference prefAvailActions;

    public final SyncSettings getSettings() {
        SyncSettings syncSettings = settings;
        if (syncSettings != null) {
            return syncSettings;
        }
        Intrinsics.throwUninitializedPropertyAccessException("settings");
        return null;
    }

    /**
     * Builds an eight-character code by drawing each character uniformly from the 22-character
     * alphabet below with SecureRandom, which gives 22^8 (about 5.5e10) possible codes. It is only
     * called when no secret is stored yet.
     */
    private final String generateSecretCode() {
        char[] availableCharacters = "abcdefhkmnpqtvx2346789".toCharArray();
        Intrinsics.checkNotNullExpressionValue(availableCharacters, "toCharArray(...)");
        StringBuilder stringBuilder = new StringBuilder(6);
        Random rnd = new SecureRandom();
        for (int i = 0; i < 8; i++) {
            stringBuilder.append(availableCharacters[rnd.nextInt(availableCharacters.length)]);
        }
        String secretCode = stringBuilder.toString();
        Intrinsics.checkNotNullExpressionValue(secretCode, "toString(...)");
        return secretCode;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so changes made while the screen is paused do
        // not open dialogs or update views on a hidden fragment.
        getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening starts only once the screen is resumed. refreshPreferences runs right away to
        // pick up any change made while it was paused.
        getPrefs().registerOnSharedPreferenceChangeListener(this);
        refreshPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "sharedPreferences");
        refreshPreferences();
        if (Intrinsics.areEqual(key, "PREF_AUTOMATION_ENABLED") && getSettings().isAutomationEnabled() && !PurchaseCatalog.INSTANCE.isUnlocked("Automation")) {
            // For an expired trial, both the switch and the stored setting are turned back off
            // before the dialog opens, so automation stays disabled whether or not the user
            // chooses to buy.
            if (PurchaseCatalog.INSTANCE.isTrialExpired("Automation")) {
                TwoStatePreference twoStatePreference = prefEnabled;
                if (twoStatePreference == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefEnabled");
                    twoStatePreference = null;
                }
                twoStatePreference.setChecked(false);
                getSettings().setAutomationEnabled(false);
                new MaterialAlertDialogBuilder(getAppContext()).setMessage(R.string.message_automation_trial_expired).setNegativeButton(R.string.label_cancel, null).setPositiveButton(R.string.label_buy, (dialog, which) -> onUpgradeConfirmed(SettingsAutomationFragment.this, dialog, which)).show();
                return;
            }
            // While the reminder is snoozed, the switch stays on and no dialog is shown.
            if (PurchaseCatalog.INSTANCE.isReminderSnoozed("Automation")) {
                return;
            }
            // Still in trial: the message comes from a plural resource chosen by the days left
            // (for example, 1 picks the singular form and 3 the plural), and the same count fills
            // the placeholder. Cancel turns automation off. Remind later only snoozes and leaves
            // it on.
            new MaterialAlertDialogBuilder(getAppContext()).setMessage(getResources().getQuantityString(R.plurals.trial_days_left, PurchaseCatalog.INSTANCE.getTrialDaysLeft(), Integer.valueOf(PurchaseCatalog.INSTANCE.getTrialDaysLeft()))).setNegativeButton(R.string.label_cancel, (dialog, which) -> onDisableConfirmed(SettingsAutomationFragment.this, dialog, which)).setPositiveButton(R.string.label_remind_later, (dialog, which) -> onRemindLaterClick(dialog, which)).show();
        }
    }

    /**
     * Starts the purchase flow from the host activity. The switch was already turned off before
     * this dialog appeared.
     */
    private static final void onUpgradeConfirmed(SettingsAutomationFragment this$0, DialogInterface dialogInterface, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        PurchaseCatalog.INSTANCE.startPurchase(this$0.getHostActivity());
    }

    /**
     * Matches the expired-trial path by unchecking the switch and clearing the stored flag, so the
     * view and the setting agree.
     */
    private static final void onDisableConfirmed(SettingsAutomationFragment this$0, DialogInterface dialogInterface, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        TwoStatePreference twoStatePreference = this$0.prefEnabled;
        if (twoStatePreference == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefEnabled");
            twoStatePreference = null;
        }
        twoStatePreference.setChecked(false);
        this$0.getSettings().setAutomationEnabled(false);
    }

    /**
     * Records the current time as the reminder time for the Automation feature. The switch is left
     * on.
     */
    private static final void onRemindLaterClick(DialogInterface dialogInterface, int which) {
        PurchaseCatalog.INSTANCE.setReminderTime("Automation", System.currentTimeMillis());
    }

    /**
     * Keeps the secret entry in step with the setting. It is enabled only while automation is on,
     * and its summary fills the secret placeholder of the template with the stored code.
     */
    private final void refreshPreferences() {
        boolean automationEnabled = getSettings().isAutomationEnabled();
        Preference preference = prefSecretCode;
        if (preference == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefSecretCode");
            preference = null;
        }
        preference.setEnabled(automationEnabled);
        Preference preference2 = prefSecretCode;
        if (preference2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefSecretCode");
            preference2 = null;
        }
        preference2.setSummary(Phrase.from(requireContext(), R.string.summary_automation_secret).put("secret", getSettings().getAutomationSecret()).format().toString());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // All three keys must exist in the XML, or checkNotNull throws. The cast assumes the
        // enabled key is a SwitchPreferenceCompat.
        addPreferencesFromResource(R.xml.settings_automation);
        PreferenceGroup screen = getPreferenceScreen();
        Preference preference = screen.findPreference("PREF_AUTOMATION_ENABLED");
        Intrinsics.checkNotNull(preference);
        prefEnabled = (SwitchPreferenceCompat) preference;
        SwitchPreferenceCompat switchPreferenceCompat = prefEnabled;
        SwitchPreferenceCompat switchPreferenceCompat2 = null;
        if (switchPreferenceCompat == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefEnabled");
            switchPreferenceCompat = null;
        }
        // The switch summary depends only on the app name, so it is filled in once here rather
        // than in refreshPreferences.
        switchPreferenceCompat.setSummary(Phrase.from(requireContext(), R.string.summary_automation_enabled).put("app_name", getString(R.string.app_name)).format().toString());
        Preference preference2 = screen.findPreference("PREF_AUTOMATION_SECRET");
        Intrinsics.checkNotNull(preference2);
        prefSecretCode = preference2;
        Preference preference3 = prefSecretCode;
        if (preference3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefSecretCode");
            preference3 = null;
        }
        preference3.setOnPreferenceClickListener(preference4 -> onSecretCodeClick(SettingsAutomationFragment.this, preference4));
        Preference preference5 = screen.findPreference("PREF_AUTOMATION_ACTIONS");
        Intrinsics.checkNotNull(preference5);
        prefAvailActions = preference5;
        Preference preference6 = prefAvailActions;
        if (preference6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefAvailActions");
            preference6 = null;
        }
        preference6.setOnPreferenceClickListener(preference7 -> onAvailActionsClick(SettingsAutomationFragment.this, preference7));
        // A secret is generated only when none is stored, so an existing code is kept across every
        // visit to this screen.
        if (getSettings().getAutomationSecret() == null) {
            getSettings().setAutomationSecret(generateSecretCode());
        }
        // The change listener is not registered until onResume, so switching off here changes the
        // stored value without opening any trial dialog.
        if (!PurchaseCatalog.INSTANCE.isAvailable("Automation")) {
            SwitchPreferenceCompat switchPreferenceCompat3 = prefEnabled;
            if (switchPreferenceCompat3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefEnabled");
            } else {
                switchPreferenceCompat2 = switchPreferenceCompat3;
            }
            switchPreferenceCompat2.setChecked(false);
            getSettings().setAutomationEnabled(false);
        }
    }

    /**
     * Hands editing of the secret to Utils with its preference key and prefs. If the edit is
     * written to those prefs, the change listener refreshes the summary. Returning true marks the
     * click as handled.
     */
    private static final boolean onSecretCodeClick(SettingsAutomationFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        Utils utils = Utils.INSTANCE;
        Context context = this$0.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
        Preference preference2 = this$0.prefSecretCode;
        if (preference2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefSecretCode");
            preference2 = null;
        }
        utils.editPreferenceValue(context, preference2, this$0.getPrefs(), "PREF_AUTOMATION_SECRET");
        return true;
    }

    /**
     * Opens the actions help page, whose address comes from a string resource.
     */
    private static final boolean onAvailActionsClick(SettingsAutomationFragment this$0, Preference preference) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(preference, "it");
        Utils utils = Utils.INSTANCE;
        Activity hostActivity = this$0.getHostActivity();
        String string = this$0.getString(R.string.url_automation_actions);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        utils.openUrl(hostActivity, string);
        return true;
    }
}
