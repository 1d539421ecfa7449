package com.calmelin.nemo

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Werbeblocker: blockt bekannte Werbe- und Tracking-Domains.
// Liste ist gebündelt (offline); Stufen + Ausnahmen-Pro-Seite liegen in den Einstellungen.
object Werbeblocker {

    enum class Stufe(val kurz: String) { STRENG("streng"), STANDARD("standard"), AUS("aus") }

    private const val SCHLUESSEL_STUFE = "nemo.blocker"
    private const val SCHLUESSEL_AUSNAHMEN = "nemo.blockerAusnahmen"

    private var werbung: Set<String> = emptySet()
    private var tracker: Set<String> = emptySet()
    private val temporaer = mutableSetOf<String>()   // nur diese App-Sitzung (privater Tab)

    /**
     * Missing or unknown values fall back to STRENG.
     */
    var stufe: Stufe
        get() = when (Einst.prefs.getString(SCHLUESSEL_STUFE, "streng")) {
            "aus" -> Stufe.AUS
            "standard" -> Stufe.STANDARD
            else -> Stufe.STRENG
        }
        set(w) {
            Einst.prefs.edit().putString(SCHLUESSEL_STUFE, w.kurz).apply()
            sende()
        }

    // gespeicherte Ausnahme-Seiten (Domains, ohne www.)
    private val ausnahmen: Set<String> get() {
        val roh = Einst.prefs.getString(SCHLUESSEL_AUSNAHMEN, null) ?: return emptySet()
        val arr = JSONArray(roh)
        return (0 until arr.length()).map { arr.getString(it) }.toSet()
    }

    private fun normal(host: String?): String? {
        val h = host?.lowercase() ?: return null
        if (h.isEmpty()) return null
        return if (h.startsWith("www.")) h.substring(4) else h
    }

    // gilt die Seite als Ausnahme (gespeichert oder temporär), bzw. wirkt der Blocker auf sie?
    fun istAusnahme(host: String?): Boolean {
        val d = normal(host) ?: return false
        val alle = ausnahmen + temporaer
        // Matches the domain itself or any subdomain. An entry "example.com" covers
        // "shop.example.com" but not "myexample.com".
        return alle.any { d == it || d.endsWith(".$it") }
    }

    fun wirktAuf(host: String?): Boolean = stufe != Stufe.AUS && !istAusnahme(host)

    // Umschalten für die aktuelle Seite. privat=true → nur für diese Sitzung (nicht in Einstellungen).
    fun umschalten(host: String, privat: Boolean) {
        val d = normal(host) ?: return
        val passtWeg: (String) -> Boolean = { it == d || d.endsWith(".$it") }
        var gespeichert = ausnahmen
        when {
            // A subdomain counts as an exception through a stored parent, so removal also drops
            // matching parent entries. Toggling "a.example.com" deletes a stored "example.com".
            istAusnahme(d) -> {                       // Ausnahme entfernen (gespeichert + temporär)
                gespeichert = gespeichert.filterNot(passtWeg).toSet()
                temporaer.removeAll(passtWeg)
            }
            privat -> temporaer.add(d)
            else -> gespeichert = gespeichert + d
        }
        Einst.prefs.edit().putString(SCHLUESSEL_AUSNAHMEN, JSONArray(gespeichert.toList()).toString()).apply()
        sende()
    }

    fun leereTemporaere() { temporaer.clear(); sende() }

    // Stufe+Ausnahmen an die Erweiterung senden (Bridge).
    fun sende() {
        JSONObject()
            .put("stufe", stufe.kurz)
            .put("ausnahmen", JSONArray((ausnahmen + temporaer).toList()))
            .put("sparen", Einst.sparen)
            .put("seite", Einst.seitenKonfig())
            .also { Erweiterung.sendeKonfig(it) }
    }

    // Liste einmalig laden; bei jeder Seiten-Änderung die Konfiguration senden.
    fun start(context: Context) {
        val w = mutableSetOf<String>(); val t = mutableSetOf<String>()
        var art = ""
        context.assets.open("erweiterung/blockliste.txt").bufferedReader().forEachLine { zeile ->
            val z = zeile.trim()
            if (z.isEmpty() || z.startsWith("//")) return@forEachLine
            // A "=== name ===" header selects the list for the lines that follow. Lines before any
            // header or under other names are skipped.
            Regex("^=== (.+) ===$").find(z)?.let { art = it.groupValues[1]; return@forEachLine }
            if (art == "werbung") w.add(z.lowercase())
            if (art == "tracker") t.add(z.lowercase())
        }
        werbung = w; tracker = t
        Einst.beiSeitenAenderung.add { sende() }
    }

    // Treffer prüfen: volle Domain, dann Eltern-Domains; „Werbung" nicht bei Stufe STANDARD.
    fun enthaelt(host: String): Boolean {
        // AUS also counts as strict here. Whether blocking applies at all is decided by wirktAuf.
        val streng = stufe != Stufe.STANDARD
        var h = host.lowercase()
        while (h.isNotEmpty()) {
            // Walks from the full host to ever shorter suffixes: "ads.example.com" checks
            // "ads.example.com", then "example.com", then "com". Tracker entries always match, and
            // ad entries match unless the level is STANDARD.
            if (h in tracker || (streng && h in werbung)) return true
            val p = h.indexOf('.')
            if (p < 0) return false
            h = h.substring(p + 1)
        }
        return false
    }
}
