/*
 * Records a price history per product page, keyed by lowercased host and path, and stores the
 * whole map as one JSON text through Ablage. Each read of produkte parses the stored text afresh,
 * so merke and the delete functions work on their own copy and write it back in full with
 * speichere. merke skips unchanged prices, keeps at most one point per day, trims each history to
 * 60 points and the catalogue to 500 products. verlauf looks up one history by address.
 */
package com.calmelin.nemo

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/**
 * Preisverlauf.
 *
 * Schlüssel = Host + Pfad der Adresse (ohne Parameter). Pro Tag nur ein
 * Eintrag; es zählt der letzte Preis des Tages.
 *
 * Deckel: 60 Punkte pro Produkt, 500 Produkte insgesamt.
 */
object Preise {

    private const val DATEI = "preise.json"

    class Punkt(val datum: Date, val preis: Double)
    /**
     * Name and currency are mutable so merke can overwrite them with newer non-empty values.
     */
    class Produkt(var name: String, var waehrung: String, val adresse: String, val punkte: MutableList<Punkt>)

    /** Alle gespeicherten Produkte. */
    val produkte: MutableMap<String, Produkt> get() {
        val roh = Ablage.lies(DATEI) ?: return mutableMapOf()
        val j = JSONObject(roh)
        val m = mutableMapOf<String, Produkt>()
        for (k in j.keys()) {
            val p = j.getJSONObject(k)
            val arr = p.getJSONArray("punkte")
            m[k] = Produkt(
                p.getString("name"),
                p.getString("waehrung"),
                p.getString("adresse"),
                (0 until arr.length()).map { arr.getJSONObject(it).let { o ->
                    Punkt(Date(o.getLong("datum")), o.getDouble("preis"))
                }}.toMutableList()
            )
        }
        return m
    }

    private fun speichere(m: Map<String, Produkt>) {
        val j = JSONObject()
        for ((k, p) in m) {
            j.put(k, JSONObject()
                .put("name", p.name)
                .put("waehrung", p.waehrung)
                .put("adresse", p.adresse)
                .put("punkte", JSONArray(p.punkte.map { pt ->
                    JSONObject().put("datum", pt.datum.time).put("preis", pt.preis)
                })))
        }
        Ablage.schreibe(DATEI, j.toString())
    }

    /** Adresse → Dedupe-Schlüssel (Host + Pfad, ohne Query/Fragment). */
    fun schluessel(adresse: String): String? {
        val u = Uri.parse(adresse)
        val host = u.host ?: return null
        return (host.lowercase() + (u.path ?: "").lowercase())
    }

    /** Preis merken. Gleicher Preis wie zuletzt → keine Doppelung. */
    fun merke(adresse: String, preis: Double, waehrung: String, produkt: String) {
        val k = schluessel(adresse) ?: return
        val m = produkte
        val p = m[k] ?: Produkt(produkt, waehrung, adresse, mutableListOf())
        if (produkt.isNotEmpty()) p.name = produkt
        if (waehrung.isNotEmpty()) p.waehrung = waehrung

        val letzter = p.punkte.lastOrNull()
        if (letzter != null) {
            // This check ignores the day, so an unchanged price is never recorded again and the
            // history only shows changes.
            if (letzter.preis == preis) return  // schon so protokolliert
            // For example 9.99 saved this morning and 8.49 now: the morning point is removed and
            // replaced, so a day keeps only its latest price.
            if (heute(letzter.datum)) p.punkte.removeAt(p.punkte.size - 1)  // Tages-Eintrag ersetzen
        }
        p.punkte.add(Punkt(Date(), preis))
        // Points are appended in time order, so removing index 0 drops the oldest.
        while (p.punkte.size > 60) p.punkte.removeAt(0)
        m[k] = p

        // Deckel: 500 Produkte, älteste zuerst raus
        if (m.size > 500) {
            // Products are ordered by their newest point, with an empty history counted as 0; with
            // 503 products the three least recently updated are removed.
            val sorted = m.entries.sortedBy { it.value.punkte.lastOrNull()?.datum?.time ?: 0L }
            for (e in sorted.take(m.size - 500)) m.remove(e.key)
        }
        speichere(m)
    }

    fun verlauf(adresse: String): Produkt? {
        val k = schluessel(adresse) ?: return null
        return produkte[k]
    }

    /** Alle Preise einer Domain löschen. */
    fun loesche(basis: String) {
        val m = produkte
        // The text before the first slash of a key is its host; products whose host matches basis
        // per Adressbasis.passt are dropped and the rest rewritten.
        speichere(m.filterKeys { !Adressbasis.passt(it.substringBefore("/"), basis) })
    }

    fun loescheAlle() { speichere(mapOf()) }

    /**
     * Compares year and day of year of d with the current time in the default time zone.
     */
    private fun heute(d: Date): Boolean {
        val a = Calendar.getInstance(); a.time = d
        val b = Calendar.getInstance()
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
               a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}
