package com.calmelin.nemo

import org.json.JSONArray

/**
 * Die letzten Suchen.
 *
 * Sie werden geordnet (die neueste zuerst), auf 30 begrenzt und nie doppelt
 * gespeichert, als JSON-Liste in den Einstellungen.
 */
object LetzteSuchen {

    private const val SCHLUESSEL = "nemo.letzteSuchen"

    val liste: List<String> get() {
        // When nothing has been stored yet, the result is an empty list.
        val text = Einst.prefs.getString(SCHLUESSEL, null) ?: return emptyList()
        val reihe = JSONArray(text)
        return (0 until reihe.length()).map { reihe.getString(it) }
    }

    private fun setze(liste: List<String>) {
        Einst.prefs.edit().putString(SCHLUESSEL, JSONArray(liste).toString()).apply()
    }

    /** Merkt sich eine Suche – oben, ohne je zweimal (Groß-/Kleinschreibung egal). */
    fun merke(begriff: String) {
        val sauber = begriff.trim()
        if (sauber.isEmpty()) return
        // For example, ["Wetter", "nemo"] with merke(" Nemo ") gives ["Nemo", "Wetter"], and the
        // new spelling is kept.
        val frisch = listOf(sauber) + liste.filterNot { it.equals(sauber, ignoreCase = true) }
        // Dropping past 30 discards the oldest entries.
        setze(frisch.take(30))
    }

    /** Vergisst eine Suche. */
    fun loesche(begriff: String) = setze(liste.filterNot { it == begriff })

    /** Vergisst alle Suchen. */
    fun loescheAlle() = Einst.prefs.edit().remove(SCHLUESSEL).apply()
}
