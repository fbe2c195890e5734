/*
 * Builds the display settings screen. It fills the language list from LocaleHelper, removes the
 * three notification preferences on Android 8.0 and later, and keeps the language and theme
 * summaries current. While resumed it listens for preference changes: a theme change is applied at
 * once, and a language change is applied before the activity is recreated.
 */
package com.cylenex.autosync.settings

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.cylenex.autosync.R
import com.cylenex.autosync.app.LocaleHelper
import com.cylenex.autosync.app.SyncApp
import java.util.Locale

class SettingsDisplayFragment : SettingsBaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var prefUiTheme: ListPreference
    
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_display)
        val codes = LocaleHelper.getAvailableLocales(requireContext())
        // The empty tag stands for the system default and is offered first, only when the device
        // locale is supported.
        val languages = ArrayList<String>(codes.size + 1)
        if (LocaleHelper.isLocaleSupported(requireContext(), Locale.getDefault())) {
            languages.add("")
        }
        languages.addAll(codes)
        val displayLanguages = languages.map { tag ->
            val parts = tag.split("[-_]".toRegex())
            val language = parts.getOrElse(0) { "" }
            if (language == "") {
                getString(R.string.label_system_default_language)
            } else {
                val country = parts.getOrElse(1) { "" }
                val locale = Locale(language, country)
                locale.getDisplayName(locale).replaceFirstChar { it.uppercase(locale) }
            }
        }
        
        val screen = preferenceScreen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            screen.removePreferenceRecursively("PREF_NOTIFY_PROGRESS")
            screen.removePreferenceRecursively("PREF_NOTIFY_ABOUT_CHANGES")
            screen.removePreferenceRecursively("PREF_NOTIFY_ABOUT_SYNC_ERRORS")
        }

        // The cast throws if the key is missing or is not a ListPreference.
        val preferenceLanguage = screen.findPreference<Preference>("PREF_LANGUAGE") as ListPreference
        preferenceLanguage.setEntryValues(languages.toTypedArray())
        preferenceLanguage.setEntries(displayLanguages.toTypedArray())
        // The value is set before the summary, so getEntry returns the label of the saved
        // language. The summary is not refreshed on change because the activity is recreated.
        preferenceLanguage.setValue(LocaleHelper.getSavedLanguage(requireContext()))
        preferenceLanguage.setSummary(String.format(getString(R.string.label_language_summary), preferenceLanguage.getEntry()))

        prefUiTheme = screen.findPreference<Preference>("PREF_UI_THEME") as ListPreference
        prefUiTheme.setSummary(prefUiTheme.getEntry())

        // The swipe preference stays only when the package name matches exactly.
        if (!TextUtils.equals("com.cylenex.autosync", requireContext().packageName)) {
            screen.removePreferenceRecursively("PREF_SWIPE_TO_SWITCH_TAB")
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with unregistering in onPause, so changes are only handled while the screen is in
        // the foreground.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "PREF_UI_THEME" -> {
                SyncApp.applyThemeMode()
                prefUiTheme.setSummary(prefUiTheme.getEntry())
            }

            "PREF_LANGUAGE" -> {
                LocaleHelper.applyLanguage(requireActivity(), LocaleHelper.getSavedLanguage(requireActivity()))
                // Recreating reloads the screen's resources under the newly applied language.
                requireActivity().recreate()
            }
        }
    }
}
