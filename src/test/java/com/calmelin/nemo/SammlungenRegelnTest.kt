/*
 * Rule tests for the collections: reordering bookmarks, page watchers, offline copies, and
 * downloads that break off, resume or restart. Pages come from Hilfe's local server, which the
 * watcher test changes between checks. Offline and Downloads are restarted with start(app) to
 * prove what survives a new launch. Asynchronous work is awaited through callbacks or Hilfe.warte.
 */
package com.calmelin.nemo

import com.calmelin.nemo.Downloads.Zustand
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Die Regeln unter den Sammlungen. */
@RunWith(RobolectricTestRunner::class)
class SammlungenRegelnTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun verschiebeAnBeidenEnden() {
        // Three bookmarks are created by toggling, with positions 1 to 3.
        listOf("a", "b", "c").forEach { Datenbank.umschalten("http://127.0.0.1/$it", it) }
        val (a, _, c) = Datenbank.lesezeichen()
        Datenbank.verschiebe(a.id, -1)
        Datenbank.verschiebe(c.id, 1)
        Datenbank.verschiebe(-1, 1)
        // Moving the first up, the last down, or an unknown id changes nothing.
        assertEquals(listOf("a" to 1L, "b" to 2L, "c" to 3L), Datenbank.lesezeichen().map { it.titel to it.position })
        Datenbank.verschiebe(a.id, 1)
        Datenbank.verschiebe(c.id, -1)
        // Real moves renumber the list from 0: a goes to the end and c moves up.
        assertEquals(listOf("b" to 0L, "c" to 1L, "a" to 2L), Datenbank.lesezeichen().map { it.titel to it.position })
    }

    /**
     * Runs every watcher and waits for the completion callback; erzwingen skips the ten-minute
     * wait.
     */
    private fun pruefe(erzwingen: Boolean = true) {
        var fertig = false
        Waechter.pruefeAlle(erzwingen) { fertig = true }
        Hilfe.warte { fertig }
    }

    /** (geändert, Fehler) der Wache ohne und der mit Stichwort. */
    private fun zustand() = Waechter.liste.sortedBy { it.stichwort }.map { it.geaendert to it.fehler }

    @Test
    fun waechterRegel() {
        var fertig = 0
        Waechter.beobachte(Hilfe.seite("/o", "O", "Preis 10"), "O", "") { fertig++ }
        Waechter.beobachte(Hilfe.seite("/m", "M", "bald"), "M", " Angebot ") { fertig++ }
        // One watcher has no keyword and one has " Angebot ".
        Hilfe.warte { fertig == 2 }
        var funde = 0
        Waechter.beiNeuenFunden = { funde++ }
        val nichts = listOf(false to false, false to false)
        Hilfe.seite("/m", "M", "bald mehr")
        pruefe()
        // New text without the keyword does not flag the keyword watcher.
        assertEquals(nichts, zustand())
        Hilfe.seite("/o", "O", "Preis 12")
        Hilfe.seite("/m", "M", "im Angebot")
        // Ohne Zwang wartet eine geprüfte Seite zehn Minuten.
        pruefe(false)
        assertEquals(nichts, zustand())
        pruefe()
        // Both watchers are flagged, but beiNeuenFunden is called once for the whole check.
        assertEquals(listOf(true to false, true to false) to 1, zustand() to funde)
        // Was während einer Prüfung als gesehen markiert wird, bleibt gesehen.
        Hilfe.beimAbruf = { Hilfe.beimAbruf = {}; Waechter.gesehen(Waechter.liste.first { it.stichwort.isEmpty() }.id) }
        pruefe()
        assertEquals(listOf(false to false, true to false), zustand())
        Waechter.liste.forEach { Waechter.gesehen(it.id) }
        // Verschwindet das Stichwort, ist das auch eine Änderung; eine fehlende Seite ändert nichts.
        Hilfe.seite("/m", "M", "ausverkauft")
        Hilfe.seiten.remove("/o")
        pruefe()
        // A missing page sets the error and keeps geaendert false; the keyword disappearing counts
        // as a change.
        assertEquals(listOf(false to true, true to false), zustand())
        Hilfe.seite("/o", "O", "Preis 12")
        pruefe()
        // The page is back with the same text, so the error clears with no change; the count is 2
        // after two checks with new finds.
        assertEquals(listOf(false to false, true to false) to 2, zustand() to funde)
    }

    @Test
    fun offlineVerzeichnisNachNeustart() {
        val ok = mutableListOf<Boolean>()
        listOf("Eins", "Zwei").forEach { Offline.speichere("%PDF $it".byteInputStream(), it, "http://127.0.0.1/$it") { ok += it } }
        Offline.speichere(object : InputStream() { override fun read(): Int = throw IOException() }, "Kaputt", "x") { ok += it }
        Hilfe.warte { ok.size == 3 }
        // Both good saves report true; the stream that throws reports false.
        assertEquals(listOf(true, true, false), ok)
        Offline.start(app)
        // After a restart the index lists the newest entry first.
        assertEquals(listOf("Zwei", "Eins"), Offline.eintraege.map { it.titel })
        Offline.loesche(Offline.eintraege[0])
        Offline.start(app)
        val e = Offline.eintraege.single()
        // The remaining entry keeps its title, address and file content.
        assertEquals(listOf("Eins", "http://127.0.0.1/Eins", "%PDF Eins"), listOf(e.titel, e.adresse, Offline.datei(e).readText()))
    }

    @Test
    fun abrissIstFehlerUndRangeSetztFort() {
        val s = Dateiserver()
        Downloads.lade(s.adresse("/a.zip"))
        val e = Downloads.eintraege[0]
        Hilfe.warte { e.geladen == s.halb }
        s.halten = false
        Hilfe.warte { e.zustand != Zustand.LAEUFT }
        // A transfer that stops halfway ends as FEHLER.
        assertEquals(Zustand.FEHLER, e.zustand)
        Downloads.setzeFort(e)
        Hilfe.warte { e.zustand == Zustand.FERTIG }
        // The first request had no Range header; the resume asks from the halfway byte.
        assertEquals(listOf(null, "bytes=${s.halb}-"), s.bereiche)
        assertArrayEquals(s.daten, Downloads.datei(e).readBytes())
    }

    @Test
    fun neustartPausiertOhneRangeNeuAbbruchVerwirft() {
        val s = Dateiserver(mitRange = false)
        Downloads.lade(s.adresse("/b.zip"))
        Hilfe.warte { Downloads.eintraege[0].geladen == s.halb }
        Downloads.start(app)
        val e = Downloads.eintraege.single()
        // Restarting mid-transfer loads the entry as PAUSIERT with the bytes received so far.
        assertEquals(Zustand.PAUSIERT to s.halb, e.zustand to e.geladen)
        s.halten = false
        Hilfe.warte { s.beantwortet == 1 }
        Downloads.setzeFort(e)
        Hilfe.warte { e.zustand == Zustand.FERTIG }
        // Without Range support the resume must still produce the full file.
        assertArrayEquals(s.daten, Downloads.datei(e).readBytes())
        Downloads.brecheAb(e)
        Downloads.start(app)
        // After an abort, the file is deleted and the entry is gone after a restart.
        assertEquals(false to 0, Downloads.datei(e).exists() to Downloads.eintraege.size)
    }
}
