/*
 * Keeps consents per address base, newest first, as a JSON array in a file handled by Ablage.
 * Every read parses the file anew and every change rewrites the whole list. Hosts are turned into
 * bases by Adressbasis.von.
 */
package com.calmelin.nemo

import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Gemerkte Einwilligungen je Adressbasis, mit Datum, als JSON in einer Datei.
 */
object Einwilligungen {

    class Eintrag(val basis: String, val datum: Date)

    private const val DATEI = "einwilligungen.json"

    val eintraege: List<Eintrag>
        get() {
            // No file gives an empty list; malformed JSON throws JSONException.
            val roh = Ablage.lies(DATEI) ?: return emptyList()
            val a = JSONArray(roh)
            return (0 until a.length()).map {
                val o = a.getJSONObject(it)
                // datum is stored as epoch milliseconds.
                Eintrag(o.getString("basis"), Date(o.getLong("datum")))
            }
        }

    private fun speichere(liste: List<Eintrag>) {
        val a = JSONArray(liste.map { JSONObject().put("basis", it.basis).put("datum", it.datum.time) })
        Ablage.schreibe(DATEI, a.toString())
    }

    /** Setzt die Basis des Hosts mit heutigem Datum an den Anfang. */
    fun merke(host: String?) {
        val basis = Adressbasis.von(host) ?: return
        // The old entry for the base is dropped and the new one put first, so each base appears at
        // most once.
        speichere(listOf(Eintrag(basis, Date())) + eintraege.filter { it.basis != basis })
    }

    fun eintrag(host: String?): Eintrag? {
        // A host without a base gives null.
        val basis = Adressbasis.von(host) ?: return null
        return eintraege.firstOrNull { it.basis == basis }
    }

    fun vergiss(basis: String) {
        speichere(eintraege.filter { it.basis != basis })
    }

    fun loescheAlle() = speichere(emptyList())

    /** Webseitendaten weg und vergessen */
    fun zuruecknehmen(basis: String) {
        // Site data is cleared before the entry is forgotten.
        Websitedaten.loesche(basis)
        vergiss(basis)
    }
}
