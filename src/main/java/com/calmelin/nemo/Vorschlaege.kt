package com.calmelin.nemo

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/** Live-Vorschläge unter der Adresszeile. Quellen:
 *
 *  - **LETZTE_SUCHE**: lokal, App-seitig — vergangene NEMO-Suchanfragen
 *  - **SEITE**: lokal — Lesezeichen + Verlauf, fuzzy match auf Domain/Titel
 *  - **INDEX**: remote — Suggestions aus dem Index (async, debounced)
 *
 *  Jeder Tastendruck bumpt `runde`. Async-Antworten werden verworfen, wenn
 *  `runde` sich inzwischen erhöht hat (so überholt keine alte Anfrage die
 *  neuere). Ist die Eingabe eine Adresse oder sind Suchvorschläge
 *  abgeschaltet, bleibt es bei den lokalen Quellen. */
object Vorschlaege {
    /** UI ruft das auf, wenn sich die **Liste** geändert hat. */
    var beiAenderung: (() -> Unit)? = null

    /**
     * Runs on the main looper, so `runde` and `liste` are only read and written there, and the
     * staleness checks never race with `tippe`.
     */
    private val haupt = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so index requests run one after another.
     */
    private val arbeiter = Executors.newSingleThreadExecutor()
    private var runde = 0  // erhöht bei jeder neuen Tippzeichen-Änderung

    var liste: List<Vorschlag> = emptyList()
        private set

    private fun setze(l: List<Vorschlag>) {
        liste = l
        beiAenderung?.invoke()
    }

    /** Von der UI nach jedem Eingabezeichen gerufen. */
    fun tippe(roh: String) {
        runde++
        val text = roh.trim()
        // `runde` was already bumped, so a pending index answer is dropped and only up to 8 past
        // searches show.
        if (text.isEmpty()) {
            // Leer: zeige nur die letzten Suchanfragen (ohne Index-Anruf).
            setze(LetzteSuchen.liste.take(8).map {
                Vorschlag(it, Vorschlag.Art.LETZTE_SUCHE)
            })
            return
        }
        val klein = text.lowercase()
        val r = runde

        // 1) LETZTE_SUCHE — Match am Anfang eines Tokens.
        val lokalSuchen = LetzteSuchen.liste.filter { w ->
            w.lowercase().startsWith(klein) || w.lowercase().contains(" $klein")
        }.take(3).map { Vorschlag(it, Vorschlag.Art.LETZTE_SUCHE) }

        // 2) SEITE — Lesezeichen + Verlauf, fuzzy auf Domain OR Titel.
        val lokalSeiten = mutableListOf<Vorschlag>()
        // The key is domain plus path without the query, so URLs that differ only in their query
        // show once.
        val dupes = mutableSetOf<String>()
        fun probiere(adresse: String, titel: String) {
            if (lokalSeiten.size >= 3) return
            // Addresses without a host are skipped.
            val domain = Uri.parse(adresse).host?.lowercase()?.removePrefix("www.")
                ?: return
            val passt = domain.startsWith(klein) ||
                titel.lowercase().contains(klein)
            if (!passt || dupes.contains(domain + (Uri.parse(adresse).path ?: ""))) return
            dupes.add(domain + (Uri.parse(adresse).path ?: ""))
            lokalSeiten.add(Vorschlag(
                if (titel.isNotEmpty()) titel else domain,
                Vorschlag.Art.SEITE, adresse))
        }
        // Bookmarks are tried before history, so they take the three slots first.
        Datenbank.lesezeichen().asReversed().forEach { probiere(it.adresse, it.titel) }
        Datenbank.verlauf(anzahl = 300).forEach { probiere(it.adresse, it.titel) }

        // Sofort anzeigen, was lokal sofort da ist.
        val lokalSofort = lokalSuchen + lokalSeiten
        setze(lokalSofort)

        // 3) INDEX — nur bei Volltext-ähnlicher Eingabe + Setting aktiv.
        if (Adresse.erkenne(text) is Adresse.Eingabe.Adresse) return
        if (!Einst.suchvorschlaege) return
        haupt.postDelayed({
            // Checked here before the network call and again after it.
            if (r != runde) return@postDelayed  // veraltet — neuere Tippeingabe gewonnen
            // Vorschläge, die wir schon als letzte Suche haben, nicht nochmal vom Index.
            val schonGesucht = lokalSuchen.map { it.text.lowercase() }.toSet()
            arbeiter.execute {
                val fromIndex = frageIndex(text)
                haupt.post {
                    if (r != runde) return@post
                    val neue = fromIndex.filter { it.isNotEmpty() &&
                        it.lowercase() !in schonGesucht }
                    val mitIndex = neue.map { Vorschlag(it, Vorschlag.Art.INDEX) }
                    // At most 3+3 local rows, so the index always gets at least 3 of the 9.
                    setze((lokalSofort + mitIndex).take(9))
                }
            }
        }, 180)  // kleine Debounce, damit wir nicht pro Taste einen Hit bauen
    }

    private fun frageIndex(text: String): List<String> {
        return try {
            // URLEncoder turns spaces into "+". Example: "a b" becomes "a%20b".
            val q = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
            val url = URL("https://search.suggest.example/autocomplete?q=$q&limit=6")
            val verb = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = 5000
            }
            // An HTTP error or timeout throws here, and the catch returns an empty list.
            val body = verb.inputStream.bufferedReader().use { it.readText() }
            verb.disconnect()
            val arr = JSONObject(body).optJSONArray("suggestions") ?: return emptyList()
            (0 until arr.length()).map {
                val obj = arr.optJSONObject(it)
                // A missing entry becomes "", which the filter in `tippe` drops.
                obj?.optString("text") ?: ""
            }
        } catch (e: Exception) { emptyList() }
    }

    fun entferne(v: Vorschlag) {
        if (v.art == Vorschlag.Art.LETZTE_SUCHE) LetzteSuchen.loesche(v.text)
        // Removes only this instance, not other rows with the same text.
        setze(liste.filter { it !== v })
    }

    fun leeren() {
        // Pending index answers are dropped.
        runde++
        setze(emptyList())
    }
}
