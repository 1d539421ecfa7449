/*
 * Keeps the app's settings in the private SharedPreferences file "nemo" and exposes each one as a
 * property with a fixed key and default. start must run before any property is read or written.
 * Getters read through b and s, and setters write through setB and setS. Setters passed seiten =
 * true then run every callback in beiSeitenAenderung, and seitenKonfig gathers those page-related
 * values into one JSONObject. A few setters also call into Texte or Werbeblocker right after
 * storing.
 */
package com.calmelin.nemo

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONException
import org.json.JSONObject

/**
 * Alle Einstellungen, gespeichert in den SharedPreferences "nemo".
 */
object Einst {

    /**
     * Assigned only in start; any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var p: SharedPreferences

    /**
     * Funktionen, die laufen, sobald sich eine Seiteneigenschaft
     * ändert, z.B. ablenkungsfrei.
     */
    val beiSeitenAenderung = mutableListOf<() -> Unit>()

    /**
     * Must be called before any setting is touched; calling again replaces p with the store of the
     * same name.
     */
    fun start(context: Context) {
        p = context.getSharedPreferences("nemo", Context.MODE_PRIVATE)
    }

    /**
     * Same store as p, so it throws too if start has not run.
     */
    val prefs: SharedPreferences get() = p

    /**
     * A missing key yields standard.
     */
    private fun b(k: String, standard: Boolean) = p.getBoolean(k, standard)
    private fun setB(k: String, w: Boolean, seiten: Boolean = false) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // already sees w.
        p.edit().putBoolean(k, w).apply()
        // Callbacks run after the value is stored, so they read the new setting.
        if (seiten) seitenGeaendert()
    }
    /**
     * The elvis covers a null from getString, so callers never get null.
     */
    private fun s(k: String, standard: String) = p.getString(k, standard) ?: standard
    private fun setS(k: String, w: String, seiten: Boolean = false) {
        p.edit().putString(k, w).apply()
        if (seiten) seitenGeaendert()
    }

    fun seitenGeaendert() {
        // Iterates over a copy, so a callback may add or remove callbacks without a
        // ConcurrentModificationException; all run on the caller's thread.
        beiSeitenAenderung.toList().forEach { it() }
    }

    // — Darstellung —

    var darstellung: String
        get() = s("nemo.darstellung", "standard")
        set(w) = setS("nemo.darstellung", w)

    // — Sprache —

    /**
     * Sprachcode. Leer nimmt die Sprache vom Gerät.
     */
    var sprache: String
        get() = s("nemo.sprache", "")
        set(w) {
            // Stored before Texte.setze, which gets the same code; an empty code means the device
            // language, as angezeigteSprache shows.
            setS("nemo.sprache", w)
            Texte.setze(w)
        }

    // — Cookies —

    var cookieAblehnen: Boolean
        get() = b("nemo.cookieAblehnen", true)
        set(w) = setB("nemo.cookieAblehnen", w, seiten = true)

    // — Sparen (Werbeblocker) —

    var sparen: Boolean
        get() = b("nemo.sparen", false)
        set(w) { setB("nemo.sparen", w); Werbeblocker.sende() }

    // — Einfach —

    var einfach: Boolean
        get() = b("nemo.einfach", false)
        set(w) {
            // Unlike the page settings, no callbacks run here.
            setB("nemo.einfach", w)
        }

    /**
     * Any string is stored unchecked; unset gives "kacheln".
     */
    var startLesezeichen: String
        get() = s("nemo.startLesezeichen", "kacheln")
        set(w) = setS("nemo.startLesezeichen", w)

    var adressleisteUnten: Boolean
        get() = b("nemo.adressleisteUnten", false)
        set(w) = setB("nemo.adressleisteUnten", w)

    // — Seiten —

    /** Farbfilter, "aus" ist der Standard. */
    var farbfilter: String
        get() = s("nemo.farbfilter", "aus")
        set(w) = setS("nemo.farbfilter", w, seiten = true)

    /**
     * Page settings like this one run the callbacks on change and are also sent in seitenKonfig.
     */
    var leseschrift: Boolean
        get() = b("nemo.leseschrift", false)
        set(w) = setB("nemo.leseschrift", w, seiten = true)

    /** Seiten immer dunkel */
    var seitenDunkel: Boolean
        get() = b("nemo.seitenDunkel", false)
        set(w) = setB("nemo.seitenDunkel", w, seiten = true)

    var zeilenabstand: Boolean
        get() = b("nemo.zeilenabstand", false)
        set(w) = setB("nemo.zeilenabstand", w, seiten = true)

    var ablenkungsfrei: Boolean
        get() = b("nemo.ablenkungsfrei", false)
        set(w) = setB("nemo.ablenkungsfrei", w, seiten = true)

    /**
     * The key is "nemo.tricks", not the property name; changing it would drop values already
     * stored.
     */
    var trickErkennung: Boolean
        get() = b("nemo.tricks", true)
        set(w) = setB("nemo.tricks", w, seiten = true)

    /** Freiwillige Formularfelder markieren. */
    var formularMarkieren: Boolean
        get() = b("nemo.formular", true)
        set(w) = setB("nemo.formular", w, seiten = true)

    // — Schutz —

    var suchvorschlaege: Boolean
        get() = b("nemo.suchvorschlaege", true)
        set(w) = setB("nemo.suchvorschlaege", w)

    /**
     * Neither part of seitenKonfig nor followed by callbacks.
     */
    var preisverlauf: Boolean
        get() = b("nemo.preisverlauf", true)
        set(w) = setB("nemo.preisverlauf", w)

    /**
     * The minutes below are stored as given, but any value other than 15, 30, 45 or 60 reads back
     * as 30, e.g. 20 gives 30.
     */
    var scrollBremse: Boolean
        get() = b("nemo.scrollBremse", false)
        set(w) = setB("nemo.scrollBremse", w)

    /** 15, 30, 45 oder 60 Minuten, jeder andere Wert gilt als 30. */
    var scrollMinuten: Int
        get() = p.getInt("nemo.scrollMinuten", 30).let { if (it in listOf(15, 30, 45, 60)) it else 30 }
        set(w) = p.edit().putInt("nemo.scrollMinuten", w).apply()

    /** Einführung schon gesehen */
    var einfuehrungGesehen: Boolean
        get() = b("nemo.einfuehrungGesehen", false)
        set(w) = setB("nemo.einfuehrungGesehen", w)

    /** Konfig für die Seiten-Erweiterung */
    @Throws(JSONException::class)
    fun seitenKonfig(): JSONObject = JSONObject()
        .put("cookieAblehnen", cookieAblehnen)
        .put("formularMarkieren", formularMarkieren)
        .put("formularText", Texte.get("formular.freiwillig"))
        .put("trickErkennung", trickErkennung)
        .put("farbfilter", farbfilter)
        .put("leseschrift", leseschrift)
        .put("zeilenabstand", zeilenabstand)
        .put("seitenDunkel", seitenDunkel)
        .put("ablenkungsfrei", ablenkungsfrei)

    /** Die eingestellte Sprache oder, wenn leer, die des Geräts */
    val angezeigteSprache get() = sprache.ifEmpty { Texte.geraeteSprache() }
}
