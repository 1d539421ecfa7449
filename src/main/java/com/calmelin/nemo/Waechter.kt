package com.calmelin.nemo

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Überwacht Seiten und merkt sich, wenn sich etwas geändert hat. Ohne Stichwort zählt eine
 * Änderung des Fingerabdrucks, mit Stichwort, ob es auf der Seite auftaucht oder verschwindet.
 */
object Waechter {

    /**
     * A watch's fingerabdruck and stichwortDa are the baseline from the last successful load;
     * geaendert stays set until gesehen clears it.
     */
    class Wache(
        val id: String,
        val adresse: String,
        var titel: String,
        var stichwort: String,
        var fingerabdruck: String,
        var stichwortDa: Boolean,
        var geaendert: Boolean,
        var fehler: Boolean,
        var geprueft: Long,
    )

    /** Höchstzahl beobachteter Seiten; bereits beobachtete Adressen dürfen trotzdem neu angelegt werden. */
    const val MAXIMAL = 20

    /** Wird im Haupt-Thread aufgerufen, wenn eine Prüfung neue Änderungen gefunden hat. */
    var beiNeuenFunden: (() -> Unit)? = null

    @Volatile private var laeuft = false
    /**
     * One worker thread runs beobachte and pruefeAlle one after another, so their reads and writes
     * of the file never interleave.
     */
    private val arbeiter = Executors.newSingleThreadExecutor()
    private val haupt = Handler(Looper.getMainLooper())
    private const val DATEI = "waechter.json"

    val liste: List<Wache> get() {
        // No stored file yields an empty list; a missing key throws JSONException.
        val text = Ablage.lies(DATEI) ?: return emptyList()
        val a = JSONArray(text)
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Wache(
                o.getString("id"), o.getString("adresse"), o.getString("titel"),
                o.getString("stichwort"), o.getString("fingerabdruck"),
                o.getBoolean("stichwortDa"), o.getBoolean("geaendert"),
                o.getBoolean("fehler"), o.getLong("geprueft")
            )
        }
    }

    @Synchronized
    private fun speichere(liste: List<Wache>) {
        val a = JSONArray(liste.map {
            JSONObject().put("id", it.id).put("adresse", it.adresse).put("titel", it.titel)
                .put("stichwort", it.stichwort).put("fingerabdruck", it.fingerabdruck)
                .put("stichwortDa", it.stichwortDa).put("geaendert", it.geaendert)
                .put("fehler", it.fehler).put("geprueft", it.geprueft)
        })
        Ablage.schreibe(DATEI, a.toString())
    }

    val geaendertAnzahl: Int get() = liste.count { it.geaendert }

    /** Lädt die Seite im Hintergrund und legt dafür eine Wache an. [fertig] erhält im Haupt-Thread
     *  `false`, wenn die Liste voll ist oder die Seite nicht geladen werden konnte. */
    fun beobachte(adresse: String, titel: String, stichwort: String, fertig: (Boolean) -> Unit) {
        arbeiter.execute {
            val liste = Waechter.liste
            // Bei voller Liste werden nur noch bereits beobachtete Adressen angenommen
            val zuVollFuerNeue =
                liste.size >= MAXIMAL && liste.none { it.adresse == adresse }
            val wache: Wache? = if (zuVollFuerNeue) null else Seitenleser.lade(
                adresse
            )?.let { seite ->
                val stichwort = stichwort.trim()
                Wache(
                    UUID.randomUUID().toString(),
                    adresse,
                    titel.ifEmpty { Adressbasis.host(adresse) ?: "" },
                    stichwort,
                    Seitenleser.abdruck(seite),
                    Seitenleser.enthaelt(seite, stichwort),
                    false,
                    false,
                    System.currentTimeMillis()
                )
            }
            // The new watch goes first and replaces any entry with the same address, which
            // therefore gets a new id and a fresh baseline.
            if (wache != null) speichere(listOf(wache) + liste.filter { it.adresse != adresse })
            haupt.post { fertig(wache != null) }
        }
    }

    /** Prüft alle Wachen. Ohne [erzwingen] werden Seiten übersprungen, die in den letzten zehn
     *  Minuten schon geprüft wurden. */
    fun pruefeAlle(erzwingen: Boolean = false, fertig: (() -> Unit)? = null) {
        // A call during a running pass starts no second one; only fertig is posted.
        if (laeuft) {
            fertig?.let { haupt.post(it) }
            return
        }
        laeuft = true
        arbeiter.execute {
            var neu = 0
            val gefunden = mutableSetOf<String>()
            val liste = Waechter.liste
            for (wache in liste) {
                if (!erzwingen && System.currentTimeMillis() - wache.geprueft < 10 * 60_000L) continue
                val seite = Seitenleser.lade(wache.adresse)
                // The time is set even when loading fails, so failed pages also wait ten minutes
                // before the next unforced try.
                wache.geprueft = System.currentTimeMillis()
                // On failure the baseline stays, so the next successful load is compared with the
                // last good page.
                if (seite == null) { wache.fehler = true; continue }
                wache.fehler = false
                val abdruck = Seitenleser.abdruck(seite)
                val vorhanden = Seitenleser.enthaelt(seite, wache.stichwort)
                val geaendert = if (wache.stichwort.isEmpty()) abdruck != wache.fingerabdruck
                else vorhanden != wache.stichwortDa
                if (geaendert) {
                    // Only watches not yet marked as changed are counted, so beiNeuenFunden fires
                    // just for fresh changes.
                    if (!wache.geaendert) neu++
                    wache.geaendert = true
                    gefunden += wache.id
                }
                // The baseline moves on every successful load, so further changes are measured
                // against this page.
                wache.fingerabdruck = abdruck
                wache.stichwortDa = vorhanden
            }
            // Entfernte Wachen inzwischen nicht wieder auftauchen lassen; ohne neuen Fund bleibt
            // die Markierung der Datei, auch ein gesehen während der Prüfung
            synchronized(this) {
                val verbleibend = Waechter.liste.associateBy { it.id }
                speichere(liste.filter { it.id in verbleibend }.onEach {
                    if (it.id !in gefunden) it.geaendert = verbleibend.getValue(it.id).geaendert })
            }
            laeuft = false
            haupt.post {
                if (neu > 0) beiNeuenFunden?.invoke()
                fertig?.invoke()
            }
        }
    }

    /** Als gesehen markieren. */
    @Synchronized
    fun gesehen(id: String) {
        val liste = Waechter.liste
        liste.filter { it.id == id }.forEach { it.geaendert = false }
        speichere(liste)
    }

    fun loesche(id: String) {
        val neu = liste.filter { it.id != id }
        speichere(neu)
    }

    fun loescheAlle() = speichere(emptyList())
}
