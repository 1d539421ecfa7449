/*
 * Loads UI strings for one language from JSON assets and serves them by key. start keeps the
 * application context, reads the saved choice from preferences and hands it to setze. setze picks
 * the language, records its code and right-to-left flag, and replaces the text map. start must run
 * before setze, name or any lookup, because lade needs the context.
 */
package com.calmelin.nemo

import android.content.Context
import android.os.LocaleList
import org.json.JSONObject

// Die Text-Maschine: laedt die Sprach-Pakete, setzt Richtung,
// waehlt Geraetesprache. Ein Text fehlt -> get wirft eine Ausnahme.

object Texte {
    const val SCHLUESSEL_AUSWAHL = "nemo.sprache"

    /**
     * setze and geraeteSprache accept only codes in this list.
     */
    val reihenfolge = listOf(
        "de", "en", "en-US", "ar", "bg", "cs", "da", "el", "es", "et", "fa",
        "fi", "fr", "he", "hi", "hr", "hu", "it", "ja", "ko", "lt", "lv",
        "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sr", "sv", "tr",
        "uk", "ur", "zh"
    )

    var kuerzel: String = ""
        private set
    var vonRechtsNachLinks: Boolean = false
        private set

    private var texte: Map<String, String> = emptyMap()
    private lateinit var app: Context

    fun start(context: Context) {
        app = context.applicationContext
        val auswahl = app.getSharedPreferences("nemo", Context.MODE_PRIVATE)
            .getString(SCHLUESSEL_AUSWAHL, "") ?: ""
        setze(auswahl)
    }

    // "" oder unbekanntes Kuerzel = Geraetesprache
    fun setze(auswahl: String) {
        val gewaehlt = if (auswahl.isEmpty() || auswahl !in reihenfolge) geraeteSprache() else auswahl
        // The file is loaded first, so a missing or unparsable file throws before any field
        // changes.
        val json = lade(gewaehlt)
        kuerzel = gewaehlt
        vonRechtsNachLinks = json.getJSONObject("_sprache").getString("schreibrichtung") == "rtl"
        val t = json.getJSONObject("texte")
        texte = t.keys().asSequence().associateWith { t.getString(it) }
    }

    operator fun get(schluessel: String): String =
        texte[schluessel] ?: error("Text fehlt: $schluessel in $kuerzel")

    /**
     * On any failure, such as a missing file, the code itself is returned.
     */
    fun name(code: String): String =
        try { lade(code).getJSONObject("_sprache").getString("name") } catch (e: Exception) { code }

    /**
     * Device locales are tried in preference order and the first listed match wins. "en" with
     * country US maps to "en-US", nb and nn map to "no", and iw maps to "he". With no match the
     * result is "en".
     */
    fun geraeteSprache(): String {
        val liste = LocaleList.getDefault()
        for (i in 0 until liste.size()) {
            val l = liste[i]
            if (l.language.lowercase() == "en" && l.country == "US") return "en-US"
            val teil = when (l.language.lowercase()) {
                "nb", "nn" -> "no"; "iw" -> "he"; else -> l.language.lowercase()
            }
            if (teil in reihenfolge) return teil
        }
        return "en"
    }

    private fun lade(code: String): JSONObject =
        app.assets.open("sprachen/$code.json")
            .bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
}
