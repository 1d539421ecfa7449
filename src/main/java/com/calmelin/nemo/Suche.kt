/*
 * Runs each search on one background thread, reports Laedt at once and posts the finished Zustand
 * back to the main looper. Every call to suche takes a new request number, and a result is dropped
 * if a newer call has since changed that number, so only the latest request reaches melde.
 * holeErgebnis turns the HTTP response into a Zustand, and wiederholen repeats the last term.
 */
package com.calmelin.nemo

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Die App-eigene Suche: fragt die eigene Suchseite ab und meldet den Zustand.
 * Gemeldet wird nur das Ergebnis der jeweils letzten Anfrage.
 */
class Suche(private val melde: (Zustand) -> Unit) {

    sealed class Zustand {
        object Laedt : Zustand()
        data class Fertig(val liste: List<SuchErgebnis>) : Zustand()
        object KeineErgebnisse : Zustand()
        object NichtErreichbar : Zustand()
    }

    private val arbeiter = Executors.newSingleThreadExecutor()
    private val haupt = Handler(Looper.getMainLooper())
    private var nummer = 0

    var begriff: String = ""
        private set

    fun suche(text: String) {
        this.begriff = text
        // For example, two quick searches get 1 and then 2, so when the first result arrives
        // nummer is already 2 and that result is discarded.
        val meine = ++nummer
        melde(Zustand.Laedt)
        arbeiter.execute {
            val ergebnis = holeErgebnis(text)
            haupt.post { if (meine == nummer) melde(ergebnis) }
        }
    }

    private fun holeErgebnis(begriff: String): Zustand {
        var verbindung: HttpURLConnection? = null
        return try {
            val q = Uri.encode(begriff)
            verbindung = URL("$ADRESSE?q=$q&limit=20").openConnection() as HttpURLConnection
            verbindung.connectTimeout = 15000
            verbindung.readTimeout = 15000
            // Any status other than 200 counts as unreachable, and the finally block still
            // disconnects.
            if (verbindung.responseCode != 200) return Zustand.NichtErreichbar
            val text = verbindung.inputStream.bufferedReader().use { it.readText() }
            val eintraege = JSONObject(text).optJSONArray("results")
            val liste = mutableListOf<SuchErgebnis>()
            if (eintraege != null) {
                for (i in 0 until eintraege.length()) {
                    val treffer = eintraege.getJSONObject(i)
                    val trefferAdresse = treffer.optString("url")
                    // Nur Treffer mit parsbarer Ziel-Domain übernehmen.
                    val domain = Uri.parse(trefferAdresse).host
                    // A treffer with a missing url (optString yields "") or a relative one has no
                    // host and is skipped.
                    if (domain.isNullOrEmpty()) continue
                    liste.add(
                        SuchErgebnis(
                            url = trefferAdresse,
                            title = treffer.optString("title").ifEmpty { null },
                            snippet = treffer.optString("snippet").ifEmpty { null }
                        )
                    )
                }
            }
            // If results is absent or every entry was skipped, this reports KeineErgebnisse rather
            // than an empty Fertig list.
            if (liste.isEmpty()) Zustand.KeineErgebnisse else Zustand.Fertig(liste)
        } catch (e: Exception) {
            // A timeout, an I/O error or malformed JSON all end up here.
            Zustand.NichtErreichbar
        } finally {
            verbindung?.disconnect()
        }
    }

    fun wiederholen() {
        // begriff starts empty, so this does nothing until a search has been made.
        if (begriff.isNotEmpty()) suche(begriff)
    }

    companion object {
        const val ADRESSE = "https://search.suchdienst.example/web"
    }
}
