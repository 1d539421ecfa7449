/*
 * Keeps per-address-base marks, preferred or hidden, as a JSON object in the settings and applies
 * them to search results. Each read parses the stored JSON anew and each change writes the whole
 * map back, so every method sees the latest saved state.
 */
package com.calmelin.nemo

import org.json.JSONObject

/**
 * Bevorzugte und ausgeblendete Seiten, je Adressbasis in den
 * Einstellungen gespeichert.
 */
object Vorlieben {

    enum class Stufe { BEVORZUGT, AUSGEBLENDET }

    private const val SCHLUESSEL = "nemo.vorlieben"

    val eintraege: Map<String, Stufe>
        get() {
            val json = JSONObject(Einst.prefs.getString(SCHLUESSEL, "{}") ?: "{}")
            // Values other than the two known strings are skipped when reading.
            return json.keys().asSequence().mapNotNull { basis ->
                when (json.getString(basis)) {
                    "bevorzugt" -> basis to Stufe.BEVORZUGT
                    "ausgeblendet" -> basis to Stufe.AUSGEBLENDET
                    else -> null
                }
            }.toMap()
        }

    private fun speichere(m: Map<String, Stufe>) {
        val json = JSONObject()
        m.forEach { (basis, stufe) ->
            json.put(basis, if (stufe == Stufe.BEVORZUGT) "bevorzugt" else "ausgeblendet")
        }
        Einst.prefs.edit().putString(SCHLUESSEL, json.toString()).apply()
    }

    fun stufe(host: String?): Stufe? = Adressbasis.von(host)?.let { eintraege[it] }

    /**
     * A host without a base is ignored; a null level removes the mark.
     */
    fun setze(host: String?, neu: Stufe?) {
        val basis = Adressbasis.von(host) ?: return
        val m = eintraege.toMutableMap()
        if (neu == null) m.remove(basis) else m[basis] = neu
        speichere(m)
    }

    /**
     * Takes a base directly, not a host.
     */
    fun entferne(basis: String) = speichere(eintraege - basis)

    fun loescheAlle() = speichere(emptyMap())

    fun liste(stufe: Stufe): List<String> =
        eintraege.filterValues { it == stufe }.keys.sorted()

    /**
     * Stellt bevorzugte Seiten nach vorn und laesst ausgeblendete weg.
     * Liefert die Liste und die Zahl der ausgeblendeten Treffer.
     */
    fun ordne(ergebnisse: List<SuchErgebnis>): Pair<List<SuchErgebnis>, Int> {
        // Order is kept within preferred and unmarked results: A normal, B preferred and C hidden
        // gives ([B, A], 1).
        val vorne = mutableListOf<SuchErgebnis>()
        val mitte = mutableListOf<SuchErgebnis>()
        var verborgen = 0
        // Read once, so the JSON is parsed only once per call.
        val e = eintraege
        for (treffer in ergebnisse) {
            val basis = Adressbasis.von(Adressbasis.host(treffer.url))
            when (basis?.let { e[it] }) {
                Stufe.BEVORZUGT -> vorne += treffer
                Stufe.AUSGEBLENDET -> verborgen++
                else -> mitte += treffer
            }
        }
        return (vorne + mitte) to verborgen
    }
}
