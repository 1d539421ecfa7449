package com.calmelin.nemo

import org.json.JSONObject

/**
 * Gemerkte Entscheidungen zu Kamera und Mikrofon, pro Host und Art ("kamera", "mikrofon",
 * "beides"), gespeichert in den Einstellungen.
 */
object Berechtigungen {
    private const val SCHLUESSEL = "nemo.berechtigungen"

    private fun alle(): JSONObject = JSONObject(Einst.prefs.getString(SCHLUESSEL, "{}") ?: "{}")

    private fun speichere(j: JSONObject) = Einst.prefs.edit().putString(SCHLUESSEL, j.toString()).apply()

    /** Host zu (Art zu erlaubt). */
    val gemerkt: Map<String, Map<String, Boolean>>
        get() {
            val j = alle()
            return j.keys().asSequence().associateWith { host ->
                val arten = j.getJSONObject(host)
                arten.keys().asSequence().associateWith { arten.getBoolean(it) }
            }
        }

    /** Die gemerkte Entscheidung, null = noch nie gefragt. */
    fun entscheidung(host: String, art: String): Boolean? =
        alle().optJSONObject(host)?.takeIf { it.has(art) }?.getBoolean(art)

    fun merke(host: String, art: String, erlaubt: Boolean) {
        val j = alle()
        j.put(host, (j.optJSONObject(host) ?: JSONObject()).put(art, erlaubt))
        speichere(j)
    }

    fun vergiss(host: String) {
        val j = alle()
        j.remove(host)
        speichere(j)
    }

    /** Lesbarer Name einer Art. */
    fun name(rolle: String): String = Texte["perm.$rolle"]
}
