package com.cylenex.autosync.app

import android.content.Context
import android.content.res.Configuration
import com.cylenex.autosync.R
import com.cylenex.autosync.util.AppContext
import java.util.Locale
import java.util.TreeSet
import kotlin.text.Regex

object LocaleHelper {
    /**
     * Default system locale captured at class-load time, before any language override is applied.
     */
    private val defaultLocale: Locale = Locale.getDefault()

    /**
     * Load the supported locale codes from the locales resource, sorted.
     * Returns language tags as they appear in the resource.
     */
    private fun loadLocaleCodes(context: Context): List<String> {
        // The TreeSet drops duplicates and sorts by String order; ["fr","de","fr"] gives
        // ["de","fr"].
        val codes = TreeSet<String>()
        val localesArray = context.resources?.getStringArray(R.array.supported_locales)
        if (localesArray != null) {
            codes.addAll(localesArray)
        } else {
            // "en" is added only when resources are null. An empty array gives an empty list.
            codes.add("en") // default fallback
        }
        return codes.toList()
    }

    /**
     * Check if a locale is in the supported locale list, either as a language+country
     * combination or as the language alone.
     */
    private fun isLocaleInList(context: Context, locale: Locale): Boolean {
        val language = locale.language
        val country = locale.country
        // Only supported_locales is checked here; additional_locales is not, unlike
        // isLocaleSupported.
        val codes = loadLocaleCodes(context)

        // Check for language with hyphen
        val withHyphen = "$language-$country"
        // Both separators are tried because entries may be written either way: Locale("pt","BR")
        // matches "pt-BR" or "pt_BR". With no country this builds "pt-", which matches nothing, so
        // the language-only check covers it.
        if (withHyphen in codes) return true

        // Check for language with underscore
        val withUnderscore = "${language}_$country"
        if (withUnderscore in codes) return true

        // Check for language alone (fallback for languages without country variants)
        if (language in codes) return true

        return false
    }

    /**
     * Return the sorted list of available locales: the supported locales plus the
     * additional locales resource.
     */
    fun getAvailableLocales(context: Context): List<String> {
        val codes = TreeSet<String>()
        codes.addAll(loadLocaleCodes(context))

        // Also load the additional locales
        val nonTranslatable = context.resources?.getStringArray(R.array.additional_locales)
        if (nonTranslatable != null) {
            codes.addAll(nonTranslatable)
        }

        return codes.toList()
    }

    /**
     * Get the phone default locale.
     */
    fun getDefaultLocale(): Locale = defaultLocale

    /**
     * Get saved language preference or default based on phone locale.
     * Returns empty string if using phone default, "en" if the phone locale is not supported,
     * or the saved language tag.
     */
    fun getSavedLanguage(context: Context): String {
        val preferences = AppContext.getDefaultPreferences()
        val saved = preferences.getString("PREF_LANGUAGE", "")
        // A saved value is returned unchecked. applyLanguage falls back to English if it is
        // unsupported.
        if (!saved.isNullOrEmpty()) return saved

        // If not explicitly saved, use phone locale.
        // If phone locale is supported, use it; otherwise English.
        val phoneLocale = defaultLocale
        return if (isLocaleInList(context, phoneLocale)) {
            ""  // Use phone default
        } else {
            "en"  // Fallback to English
        }
    }

    /**
     * Check if a locale is supported by our locale list.
     */
    fun isLocaleSupported(context: Context, locale: Locale): Boolean {
        val language = locale.language
        val country = locale.country
        val codes = getAvailableLocales(context)

        // Check for language with hyphen
        val withHyphen = "$language-$country"
        if (withHyphen in codes) return true

        // Check for language with underscore
        val withUnderscore = "${language}_$country"
        if (withUnderscore in codes) return true

        // Check for language alone
        if (language in codes) return true

        return false
    }

    /**
     * Apply a language to the app context.
     * @param context the application context
     * @param language language tag like "en", "en-US", or empty for default
     * @return the updated context
     */
    fun applyLanguage(context: Context, language: String): Context {
        var locale: Locale
        if (language == "") {
            locale = defaultLocale
        } else {
            // Example: "zh-TW" gives ["zh","TW"], so Locale("zh","TW"); "en-" gives ["en",""],
            // then ["en"] after trailing empties are dropped, so Locale("en",""). Any part after
            // the second is ignored.
            val parts = language.split(Regex("[-_]")).dropLastWhile { it.isEmpty() }.toTypedArray()
            val lang = parts[0]
            val country = if (parts.size > 1) parts[1] else ""
            locale = Locale(lang, country)
        }

        // Fall back to English for unsupported locales
        if (!isLocaleSupported(context, locale)) {
            locale = Locale("en")
        }

        // Locale.setDefault changes the process-wide default. Later Locale.getDefault() calls then
        // see the applied locale.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)

        // The passed context is not modified. Its configuration is copied and a new context is
        // returned.
        return context.createConfigurationContext(config)
    }
}
