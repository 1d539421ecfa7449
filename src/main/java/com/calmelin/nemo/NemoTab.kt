/*
 * Holds one browser tab: a GeckoSession plus the display state (start screen, search or page),
 * address, title and page report that the interface reads through titel() and the callbacks.
 * Navigation goes through lade(). A port from the page script is attached with kanalOffen and
 * released with kanalZu. frage() sends numbered questions over that port, and kanalNachricht hands
 * each "antwort" back to the callback stored under its id. empfange() handles the script's own
 * messages and tells the interface through geaendert().
 */
package com.calmelin.nemo

import android.graphics.Bitmap
import android.net.Uri
import java.util.LinkedHashMap
import org.json.JSONObject
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.WebExtension

/**
 * Ein Tab: eine [GeckoSession] samt Titel, Adresse und Zustand.
 */
class NemoTab(val privat: Boolean = false, vorgegeben: GeckoSession? = null) {

    /**
     * Uses the given session if there is one; otherwise it creates a new one whose private mode
     * matches privat.
     */
    val sitzung: GeckoSession = vorgegeben ?: neueSitzung(privat)

    var wartendeAdresse: String? = null

    var fokusGewuenscht: Boolean = false

    var anzeige = Anzeige.START
    var adresse = ""
    var seitenTitel = ""

    var feedSekunden = 0
    var feedBasis: String? = null

    var alterAus: String? = null

    /** Was das Seitenskript über die Seite meldet. */
    var bericht = SeitenBericht()

    /**
     * The search state is stored before beiSuche runs, so sucheZustand is already current inside
     * that callback.
     */
    val suche = Suche { z ->
        sucheZustand = z
        beiSuche?.invoke(this, z)
    }

    var laedt = false

    var sucheZustand: Suche.Zustand? = null

    var fortschritt = 0

    enum class Anzeige { START, SUCHE, SEITE }

    var beiSuche: ((NemoTab, Suche.Zustand) -> Unit)? = null
    var beiAenderung: ((NemoTab) -> Unit)? = null
    var beiSucheFertig: ((List<SuchErgebnis>) -> Unit)? = null

    var kannZurueck = false
    var kannVor = false

    var vorschau: Bitmap? = null

    var sicher = false

    fun titel(): String =
        when (anzeige) {
            Anzeige.START -> if (privat) Texte["privat.tab"] else Texte["tabs.neu"]
            Anzeige.SUCHE -> suche.begriff
            Anzeige.SEITE -> seitenTitel.trim().ifEmpty {
                Uri.parse(adresse.ifEmpty { wartendeAdresse ?: "" }).host ?: adresse
            }
        }

    /**
     * Lädt die Adresse in diesem Tab.
     */
    fun lade(url: String) {
        // The state changes before the load call, so titel() and adresse already reflect the new
        // URL when the interface next reads them.
        wartendeAdresse = null
        anzeige = Anzeige.SEITE
        adresse = url
        Erweiterung.wenn { sitzung.loadUri(url) }
    }

    private var naechsteId = 1

    /** Der Kanal zum Seitenskript, solange er offen ist. */
    private var kanal: WebExtension.Port? = null

    /** Offene Fragen an das Seitenskript, nach Id. */
    private val offeneFragen = LinkedHashMap<Int, (Any?) -> Unit>()

    fun kanalOffen(port: WebExtension.Port) {
        kanal = port
        // As soon as a port opens, it receives the zoom stored for the current host.
        port.postMessage(JSONObject().put("typ", "zoom").put("wert", Zoom.fuer(Uri.parse(adresse).host)))
    }

    fun kanalZu(port: WebExtension.Port) {
        // The identity check stops a late close of an older port from dropping a newer port.
        if (kanal === port) kanal = null
    }

    fun kanalNachricht(n: JSONObject) {
        if (n.optString("typ") == "antwort") {
            // Removing the callback fires each answer at most once, and unknown or repeated ids
            // are ignored.
            offeneFragen.remove(n.optInt("id"))?.invoke(n.opt("daten"))
        }
    }

    /** Schickt eine Frage über den Kanal; ohne Kanal kommt sofort null als
     * Antwort. */
    fun frage(typ: String, extra: JSONObject? = null, antwort: ((Any?) -> Unit)? = null) {
        val kanal = kanal
        if (kanal == null) {
            antwort?.invoke(null)
            return
        }
        // Ids start at 1 and rise for each question in this tab. A question without a callback
        // still uses up an id but stores nothing.
        val nummer = naechsteId++
        if (antwort != null) offeneFragen[nummer] = antwort
        kanal.postMessage((extra ?: JSONObject()).put("typ", typ).put("id", nummer))
    }

    fun stilNeu() { frage("stil", JSONObject().put("seite", Einst.seitenKonfig())) }
    fun setzeZoom(wert: Double) { frage("zoom", JSONObject().put("wert", wert)) }

    fun empfange(n: JSONObject) {
        when (n.optString("typ")) {
            "zustimmung" -> {
                if (!privat) Einwilligungen.merke(Uri.parse(adresse).host)
            }

            "cookie" -> {
                Bilanz.zaehleBanner()
            }

            "bericht" -> {
                // Berichte einer anderen Seite verwerfen.
                val seite = n.optString("seite").ifEmpty { adresse }
                // A report without a page is accepted and counts for the tab's page.
                if (Uri.parse(seite).host != Uri.parse(adresse).host) return
                val werte = SeitenBericht.aus(n)
                // Preis merken, außer im privaten Modus.
                werte.preis?.let { betrag ->
                    if (!privat && Einst.preisverlauf) Preise.merke(seite, betrag, werte.waehrung, werte.produkt)
                }
                // The report is replaced as a whole, and geaendert() then lets the interface
                // redraw.
                bericht = werte
                // Tracker nur zählen, wo der Werbeblocker wirkt.
                if (Werbeblocker.wirktAuf(Uri.parse(seite).host)) Bilanz.zaehleTracker(werte.tracker.size)
                geaendert()
            }
        }
    }

    companion object {
        fun neueSitzung(privat: Boolean): GeckoSession =
            GeckoSession(GeckoSessionSettings.Builder().usePrivateMode(privat).build())
    }

    fun geaendert() {
        beiAenderung?.invoke(this)
    }

    val istDatei: Boolean
        get() {
            val pfad = Uri.parse(adresse).path.orEmpty().lowercase()
            return listOf(".pdf", ".jpg", ".jpeg", ".png", ".gif", ".webp", ".svg",
                ".mp4", ".mp3", ".zip").any { pfad.endsWith(it) }
        }

}
