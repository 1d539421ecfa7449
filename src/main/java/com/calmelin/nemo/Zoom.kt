package com.calmelin.nemo

import org.json.JSONObject

// Seitenzoom pro Domain merken.
object Zoom {
    private const val SCHLUESSEL = "nemo.zoom"

    private fun alle(): JSONObject = JSONObject(Einst.prefs.getString(SCHLUESSEL, "{}") ?: "{}")

    fun fuer(host: String?): Double {
        val standard = if (Einst.einfach) 1.3 else 1.0
        val d = host?.lowercase() ?: return standard
        val geschrieben = alle()
        return if (geschrieben.has(d)) geschrieben.getDouble(d) else standard
    }

    fun setze(host: String, wert: Double?) {
        val geschrieben = alle()
        val d = host.lowercase()
        // Null or the default of the current mode deletes the entry, so fuer then returns that default.
        if (wert == null || wert == fuer(null)) geschrieben.remove(d) else geschrieben.put(d, wert)
        Einst.prefs.edit().putString(SCHLUESSEL, geschrieben.toString()).apply()
    }

    // Zoom einer Basisdomain und ihrer Subdomains vergessen.
    fun vergiss(basis: String) {
        val geschrieben = alle()
        // Keys are copied to a list first so the object is not changed while its keys are
        // iterated.
        geschrieben.keys().asSequence().filter { Adressbasis.passt(it, basis) }.toList().forEach { geschrieben.remove(it) }
        Einst.prefs.edit().putString(SCHLUESSEL, geschrieben.toString()).apply()
    }
}
