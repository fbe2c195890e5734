package com.cylenex.autosync.util

import java.text.Normalizer
import java.util.Locale

object StringUtils {
    /**
     * Normalize unicode string to NFC form
     */
    @JvmStatic
    fun normalizeNfc(s: String): String {
        return Normalizer.normalize(s, Normalizer.Form.NFC)
    }

    /**
     * Normalize unicode string to NFC form and convert to lower case
     */
    @JvmStatic
    fun normalizeLowerCase(s: String): String {
        // Lower-casing uses the device's default locale, so results can differ between locales,
        // e.g. Turkish dotted and dotless i.
        return Normalizer.normalize(s, Normalizer.Form.NFC).lowercase(Locale.getDefault())
    }
}
