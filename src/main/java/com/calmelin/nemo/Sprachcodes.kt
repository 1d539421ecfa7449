package com.calmelin.nemo

/**
 * Ergänzt Grundcodes (z. B. "en") um ein Land (z. B. "en-GB").
 * Codes, die bereits ein Land tragen, bleiben unverändert.
 */
object Sprachcodes {

    private val mitLand = mapOf(
        "de" to "de-DE", "en" to "en-GB", "en-US" to "en-US", "fr" to "fr-FR",
        "es" to "es-ES", "it" to "it-IT", "pt" to "pt-PT", "nl" to "nl-NL",
        "pl" to "pl-PL", "ru" to "ru-RU", "uk" to "uk-UA", "tr" to "tr-TR",
        "sv" to "sv-SE", "da" to "da-DK", "no" to "nb-NO", "fi" to "fi-FI",
        "cs" to "cs-CZ", "sk" to "sk-SK", "hu" to "hu-HU", "el" to "el-GR",
        "bg" to "bg-BG", "ro" to "ro-RO", "hr" to "hr-HR", "sr" to "sr-Latn-RS",
        "sl" to "sl-SI", "et" to "et-EE", "lv" to "lv-LV", "lt" to "lt-LT",
        "zh" to "zh-CN", "ja" to "ja-JP", "ko" to "ko-KR", "ar" to "ar-SA",
        "he" to "he-IL", "fa" to "fa-IR", "ur" to "ur-PK", "hi" to "hi-IN"
    )

    /** Bildet einen Sprachcode auf einen Code mit Land ab. */
    fun mitLand(code: String): String {
        // Codes with a hyphen come back unchanged, except "en-US", which goes through the table
        // and maps to itself.
        if (code.contains("-") && code != "en-US") return code   // bereits mit Land
        val grund = code.lowercase()
        // The exact key is tried first, then the lowercased one, so "DE" still yields "de-DE".
        return mitLand[code] ?: mitLand[grund]
            ?: @Suppress("SpellCheckingInspection")
               // Unknown codes come back lowercased and without a country, e.g. "XY" becomes "xy".
               when (grund) { "nb", "nn" -> "nb-NO"; else -> grund }
    }
}
