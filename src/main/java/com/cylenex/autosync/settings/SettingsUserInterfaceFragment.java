/*
 * Builds the user-interface settings screen. It fills the language list from LanguageManager with
 * self-named, capitalized locale names, plus a system-default entry when allowed, and removes
 * three notification entries on Android 8.0 and later. It also sets summaries for language, theme
 * and sync-log age and links the translate entry to TranslationActivity. While resumed it listens
 * to shared preferences, restarting the activity after a theme or language change.
 * onCreatePreferences must run first, because the listener relies on maxAgePreference being set.
 */
package com.cylenex.autosync.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceGroup;

import com.cylenex.autosync.app.ActivityHelper;
import com.cylenex.autosync.app.LanguageManager;
import com.cylenex.onesyncv2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class SettingsUserInterfaceFragment
        extends SettingsBaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Inject Activity activity;
    @Inject Context context;

    private ListPreference maxAgePreference;

    /**
     * Called once at creation and again after every preference change, so the summary follows the
     * selected age.
     */
    private void updateMaxAgeSummary() {
        String textFormat = getString(R.string.hint_delete_records_older_than);
        String summary = String.format(textFormat, maxAgePreference.N());
        maxAgePreference.setSummary(summary);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_ui);

        List<String> supportedLanguages = LanguageManager.getLanguages(context);
        // The extra slot leaves room for the optional system-default entry added before the
        // supported languages.
        List<String> languages = new ArrayList<>(supportedLanguages.size() + 1);
        // An empty value stands for the system default language
        if (LanguageManager.shouldIncludeDefault(context, Locale.getDefault())) {
            languages.add("");
        }
        languages.addAll(supportedLanguages);

        List<String> descriptions = new ArrayList<>(languages.size());
        for (String language : languages) {
            // A tag like "pt-BR" or "pt_BR" splits into language "pt" and country "BR"; the empty
            // default entry yields the single part "".
            String[] parts = language.split("[-_]", -1);
            String lang = parts[0];
            String country = "";
            String description;
            if (lang.equals("")) {
                description = getString(R.string.language_system_default);
            } else {
                if (parts.length > 1)
                    country = parts[1];
                Locale locale = new Locale(lang, country);
                // Each language is named in its own locale, so French shows as "français" whatever
                // the current UI language.
                description = locale.getDisplayName(locale);
                if (description.length() > 0) {
                    // Upper-casing the first character with the same locale turns "français" into
                    // "Français".
                    String start = description.substring(0, 1).toUpperCase(locale);
                    String end = description.substring(1);
                    description = start + end;
                }
            }

            descriptions.add(description);
        }

        PreferenceGroup screen = getPreferenceScreen();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            screen.removePreference(screen.findPreference("PREF_NOTIFY_PROGRESS"));
            screen.removePreference(screen.findPreference("PREF_NOTIFY_ABOUT_CHANGES"));
            screen.removePreference(screen.findPreference("PREF_NOTIFY_ABOUT_SYNC_ERRORS"));
        }

        ListPreference langPref = (ListPreference) screen.findPreference("PREF_LANGUAGE");
        // Values and entries come from lists built in the same order, so index i of each describes
        // the same language.
        langPref.setEntryValues(languages.toArray(new String[0]));
        langPref.setEntries(descriptions.toArray(new String[0]));
        langPref.setValue(LanguageManager.getLanguage(context));
        langPref.setSummary(String.format(getString(R.string.hint_language), langPref.N()));

        ListPreference themePref = (ListPreference) screen.findPreference("PREF_UI_THEME");
        themePref.setSummary(String.format(getString(R.string.hint_ui_theme), themePref.N()));

        maxAgePreference = (ListPreference) screen.findPreference("PREF_SYNC_LOG_MAX_AGE");

        startActivityOnClick("PREF_TRANSLATE", TranslationActivity.class);
        updateMaxAgeSummary();
    }

    @Override
    public void onPause() {
        // Unregistering while paused stops restarts and summary updates from firing when the
        // screen is not visible.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String pref) {
        if ("PREF_UI_THEME".equals(pref))
            ActivityHelper.restart(activity);
        if ("PREF_LANGUAGE".equals(pref)) {
            // The newly stored language is applied to the activity before the restart, so the
            // restarted screen uses it.
            LanguageManager.setLanguage(activity, LanguageManager.getLanguage(activity));
            ActivityHelper.restart(activity);
        }

        // Runs for every changed key, not only the sync-log age.
        updateMaxAgeSummary();
    }

    /**
     * Tapping the preference opens the given activity class from the injected activity; the key
     * must exist on the screen.
     */
    protected void startActivityOnClick(String prefKey, final Class<? extends Activity> activityClass) {
        getPreferenceScreen().findPreference(prefKey).setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(activity, activityClass));
            return true;
        });
    }
}
