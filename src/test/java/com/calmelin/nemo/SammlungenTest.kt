/*
 * Drives the app's collections the way a user would, by tapping menus, rows and buttons and then
 * checking the stored data through Datenbank, Downloads, Offline, Zitate and Waechter. Dateiserver
 * is a local HTTP server that serves one large file and can stop at exactly half, so a download
 * can be paused and resumed with a Range request. The test helpers all act on the top sheet that
 * oben() finds, or on the latest popup window. They tap through klick, which waits through
 * Hilfe.warte() after each tap. Each test calls starte() first, which sets the activity field and
 * closes every sheet.
 */
package com.calmelin.nemo

import android.app.AlertDialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Date
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.BasicSelectionActionDelegate
import org.mozilla.geckoview.GeckoSession
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Eine große Datei, Range mit 206 bei [mitRange]; mit [halten] endet eine Antwort ab 0 nach der Hälfte. */
internal class Dateiserver(mitRange: Boolean = true) {
    /**
     * The body follows a fixed pattern, so the resumed download can be compared byte for byte with
     * the original; 200_000 bytes gives halb = 100_000.
     */
    val daten = ByteArray(200_000) { (it * 31 % 251).toByte() }
    val halb = daten.size / 2L
    /**
     * While true, a fresh request without Range gets only the first halb bytes, and the connection
     * stays open until the flag is cleared.
     */
    @Volatile var halten = true
    /** Range-Kopf jeder Anfrage und wie viele Antworten zu Ende sind. */
    val bereiche = mutableListOf<String?>()
    @Volatile var beantwortet = 0
    /**
     * Binding to port 0 lets the system pick a free port, which adresse() then reads back from the
     * running server.
     */
    private val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { x ->
            val r = x.requestHeaders.getFirst("Range").also { synchronized(bereiche) { bereiche += it } }
            // The header parses as "bytes=N-", so "bytes=100000-" gives ab = 100000. With mitRange
            // false, every request starts at 0 whatever it asks for.
            val ab = if (mitRange) r?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0 else 0
            x.responseHeaders.add("Content-Type", "application/zip")
            // The status is 206 only when a later start was asked for, and the announced length is
            // always what remains from ab: 200_000 − 100_000 = 100_000 for a resume.
            x.sendResponseHeaders(if (ab > 0) 206 else 200, daten.size - ab.toLong())
            try {
                // Only a fresh request (ab == 0) made while halten is set is cut at halb; resumed
                // requests always get the rest of the file.
                val bis = if (ab == 0 && halten) halb.toInt() else daten.size
                x.responseBody.write(daten, ab, bis - ab)
                x.responseBody.flush()
                // Holds the exchange open after half the data, so the client sees a download
                // stalled at exactly 50 % rather than a finished or failed one.
                while (halten && bis < daten.size) Thread.sleep(20)
                x.close()
            } catch (_: Exception) {}
            // This sits after the catch, so a response whose write failed is counted as answered
            // too.
            beantwortet++
        }
        start()
    }
    fun adresse(pfad: String) = "http://127.0.0.1:${s.address.port}$pfad"
}

/** Die Sammlungen, so bedient, wie ein Nutzer sie bedient. */
@RunWith(RobolectricTestRunner::class)
class SammlungenTest {

    private lateinit var a: MainActivity
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private fun t(k: String) = Texte[k]

    /** Das oberste Blatt. */
    private fun oben() = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1)
        .let { (it as ViewGroup).getChildAt(it.childCount - 1) }

    /**
     * Returns the text of every TextView below v, in the order ansichten yields them, as plain
     * strings.
     */
    private fun texte(v: View = oben()) = ansichten(v).filterIsInstance<TextView>().map { it.text.toString() }.toList()
    private fun feld() = ansichten(oben()).filterIsInstance<EditText>().first()

    /** Die antippbare Zeile mit diesem Text. */
    private fun zeile(t: String, v: View): View {
        // Throws if no TextView carries exactly this text. Otherwise it climbs the parents until
        // it reaches a clickable view, so a tap lands on the whole row, not on its label.
        var x = ansichten(v).first { it is TextView && it.text.toString() == t }
        while (!x.isClickable) x = x.parent as View
        return x
    }

    /**
     * Every helper built on klick waits through Hilfe.warte() after the tap, so the next lookup
     * sees what the tap changed.
     */
    private fun klick(v: View) { v.performClick(); Hilfe.warte() }
    private fun tippe(t: String, v: View = oben()) = klick(zeile(t, v))
    /** Tippt in der Zeile [t] den Knopf mit der Beschreibung [knopf]. */
    private fun tippe(t: String, knopf: String) = klick(ansichten(zeile(t, oben())).first { it.contentDescription == knopf })

    /**
     * Searches the whole window, not just the top sheet, so it also finds toolbar buttons such as
     * the star and the menu button.
     */
    private fun knopf(name: String) = ansichten(a.window.decorView).first { it.contentDescription == name }

    /** Menü öffnen und die Einträge der Reihe nach antippen. */
    private fun menue(vararg wege: String) {
        klick(knopf(t("menue.titel")))
        // latestPopupWindow is read again for each entry, so a submenu opened by the previous tap
        // is where the next entry is looked up.
        wege.forEach { tippe(it, app.latestPopupWindow.contentView) }
    }

    /** Tippt die Adresse in die Adressleiste und bestätigt. */
    private fun gehe(adresse: String) {
        // The address bar is told apart from other fields by its hint. Sending IME_ACTION_GO
        // stands in for the keyboard's Go key.
        val f = ansichten(a.window.decorView).filterIsInstance<EditText>().first { it.hint == t("adresse.hinweis") }
        f.setText(adresse)
        f.onEditorAction(EditorInfo.IME_ACTION_GO)
    }

    private fun besuche(adresse: String) {
        gehe(adresse)
        // All three conditions must hold, because the address changes before loading ends and the
        // title arrives last.
        Hilfe.warte { a.aktiverTab.adresse == adresse && !a.aktiverTab.laedt && a.aktiverTab.seitenTitel.isNotEmpty() }
    }

    private fun starte() {
        a = Hilfe.starte()
        // Closes any sheet left open on launch, so menue() and oben() start from the plain browser
        // view.
        a.blaetter.alleZu()
    }

    @Test
    fun lesezeichen() {
        starte()
        val (eins, zwei, drei) = listOf("Eins", "Zwei", "Drei").map { Hilfe.seite("/$it", it) }
        besuche(eins)
        val stern = knopf(t("lesezeichen.stern"))
        // Three taps on the star must still leave Eins bookmarked, as the list checked later
        // shows.
        repeat(3) { klick(stern) }
        besuche(zwei)
        klick(stern)
        menue(t("menue.sammlungen"), t("lesezeichen.titel"))
        // Edit mode shows the move and remove buttons that the next taps look up inside the Zwei
        // row.
        tippe(t("knopf.bearbeiten"))
        tippe("Zwei", t("knopf.zurueck"))
        assertEquals(listOf("Zwei", "Eins"), Datenbank.lesezeichen().map { it.titel })
        tippe("Zwei", t("knopf.vor"))
        assertEquals(listOf("Eins", "Zwei"), Datenbank.lesezeichen().map { it.titel })
        tippe("Eins")
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The edit dialog has exactly two fields, name first and address second.
        val (name, adresse) = ansichten(d.window!!.decorView).filterIsInstance<EditText>().toList()
        adresse.setText("kein Ziel")
        klick(d.getButton(AlertDialog.BUTTON_POSITIVE))
        // An address that is not a valid target must keep the dialog open and set the error on the
        // address field, not save it.
        assertTrue(d.isShowing && adresse.error == t("lesezeichen.ungueltig"))
        name.setText("Erste")
        adresse.setText(drei)
        klick(d.getButton(AlertDialog.BUTTON_POSITIVE))
        tippe("Zwei", t("lesezeichen.entfernen"))
        // After the edit and removing Zwei, one bookmark is left: Drei's address under the new
        // title Erste.
        assertEquals(listOf(drei to "Erste"), Datenbank.lesezeichen().map { it.adresse to it.titel })
        // Going back closes edit mode, so tapping the row opens the bookmark instead of the
        // dialog.
        a.blaetter.zurueck()
        tippe("Erste")
        Hilfe.warte { a.aktiverTab.seitenTitel == "Drei" }
    }

    @Test
    fun verlauf() {
        starte()
        val tag = 86_400_000L
        listOf("Alt", "Gestern", "Heute").forEach { besuche(Hilfe.seite("/$it", "$it-Seite")) }
        // Reads the private db field by reflection, so visit times can be moved back; the app
        // offers no way to backdate an entry.
        val db = Datenbank::class.java.getDeclaredField("db").apply { isAccessible = true }.get(Datenbank) as SQLiteDatabase
        // Shifts Alt back 5 days (5 × 86_400_000 = 432_000_000 ms) and Gestern back 1 day, which
        // puts the three visits under three different day headings.
        listOf("Alt" to 5, "Gestern" to 1).forEach { (n, d) -> db.execSQL("UPDATE verlauf SET zeit = zeit - ? WHERE titel = '$n-Seite'", arrayOf(d * tag)) }
        menue(t("menue.sammlungen"), t("verlauf.titel"))
        // An entry older than yesterday is grouped under its formatted date, not under a named
        // day.
        val vor5 = Formatiert.datum(Date(System.currentTimeMillis() - 5 * tag), true)
        // Host lines are removed and the first three texts of the sheet are skipped, so only day
        // headings and titles are compared, newest day first.
        assertEquals(listOf(t("verlauf.heute"), "Heute-Seite", t("verlauf.gestern"), "Gestern-Seite", vor5, "Alt-Seite"),
            texte().filter { it != "127.0.0.1" }.drop(3))
        // The filter ignores case: "GESTERN" matches Gestern-Seite, and no other title ends in
        // "-Seite".
        feld().setText("GESTERN")
        assertEquals(listOf("Gestern-Seite"), texte().filter { it.endsWith("-Seite") })
        feld().setText("nirgends")
        assertTrue(t("verlauf.leer") in texte())
        // The filter is cleared first, so the Alt row is visible again to be removed.
        feld().setText("")
        tippe("Alt-Seite", t("verlauf.entfernen"))
        assertEquals(listOf("Heute-Seite", "Gestern-Seite"), texte().filter { it.endsWith("-Seite") })
        tippe(t("verlauf.loeschen"))
        // Clearing the whole history needs the dialog's positive button; only then must the count
        // reach 0.
        klick(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(0, Datenbank.verlaufAnzahl())
        assertTrue(t("verlauf.leer") in texte())
    }

    @Test
    fun downloads() {
        starte()
        val s = Dateiserver()
        // Serves the PDF from the test pages under this path, with its MIME type, so the page
        // itself can be downloaded from the menu.
        Hilfe.seiten["/bericht.pdf"] = "application/pdf" to "%PDF-1.4".toByteArray()
        besuche(Hilfe.adresse("/bericht.pdf"))
        menue(t("downloads.herunterladen"))
        // Eine Antwort, die die Seite nicht zeigt, wird zum Download.
        gehe(s.adresse("/paket.zip"))
        // Entries are newest first: index 0 is paket.zip. The wait ends once it has stalled at
        // halb, which is 100_000 bytes.
        Hilfe.warte { Downloads.eintraege.size == 2 && Downloads.eintraege[0].geladen == s.halb }
        val paket = Downloads.eintraege[0]
        menue(t("menue.sammlungen"), t("downloads.titel"))
        Hilfe.warte { t("downloads.fertig") in texte() }
        // 100_000 of 200_000 bytes is shown as 50 %, and the PDF is already listed as finished.
        assertTrue(texte().containsAll(listOf("paket.zip", t("downloads.laeuft") + " 50 %", "bericht.pdf")))
        tippe("paket.zip", t("vorlesen.pause"))
        assertTrue(t("downloads.pausiert") in texte())
        // Releasing the server ends the held first response. Waiting for beantwortet == 1 makes
        // sure it is closed before the resume starts a second request.
        s.halten = false
        Hilfe.warte { s.beantwortet == 1 }
        tippe("paket.zip", t("downloads.fortsetzen"))
        Hilfe.warte { texte().count { it == t("downloads.fertig") } == 2 }
        // The resume must ask for the rest from byte 100_000 on, not the whole file again.
        assertEquals("bytes=${s.halb}-", s.bereiche.last())
        assertTrue(s.daten.contentEquals(Downloads.datei(paket).readBytes()))
        tippe("bericht.pdf")
        val w = app.nextStartedActivity
        // Opening a finished download starts ACTION_VIEW with the file's MIME type and a content
        // URI under the app's file provider authority.
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf", "com.calmelin.nemo.dateien"), listOf(w.action, w.type, w.data!!.authority))
        // Abbrechen einer laufenden und Entfernen einer fertigen Datei
        s.halten = true
        // With halten set again, this second file also stalls at half, so it is still running when
        // it is removed.
        gehe(s.adresse("/gross.zip"))
        Hilfe.warte { Downloads.eintraege.size == 3 && Downloads.eintraege[0].geladen == s.halb }
        val gross = Downloads.eintraege[0]
        tippe("gross.zip", t("downloads.entfernen"))
        tippe("paket.zip", t("downloads.entfernen"))
        s.halten = false
        assertEquals(listOf("bericht.pdf"), Downloads.eintraege.map { it.name })
        // Removing a running and a finished entry must delete both files and drop the finished row
        // from the sheet.
        assertFalse(Downloads.datei(gross).exists() || Downloads.datei(paket).exists() || "paket.zip" in texte())
    }

    @Test
    fun offline() {
        starte()
        besuche(Hilfe.seite("/erste", "Erste Seite", "<p>Inhalt eins</p>"))
        menue(t("menue.werkzeuge"), t("offline.speichern"))
        // The toast confirms the first save before the second page is loaded.
        Hilfe.warte { ShadowToast.getTextOfLatestToast() == t("offline.gespeichert") }
        besuche(Hilfe.seite("/zweite", "Zweite Seite"))
        menue(t("menue.werkzeuge"), t("offline.speichern"))
        Hilfe.warte { Offline.eintraege.size == 2 }
        // Saved pages are newest first, so the second page comes first.
        val (zweite, erste) = Offline.eintraege
        // Reading as ISO-8859-1 maps every byte to a character, so a binary PDF can be searched
        // for the page text without decoding errors.
        assertTrue("Inhalt eins" in Offline.datei(erste).readText(Charsets.ISO_8859_1))
        menue(t("menue.sammlungen"), t("offline.titel"))
        assertEquals(listOf("Zweite Seite", "Erste Seite"), texte().filter { it.endsWith(" Seite") })
        tippe("Erste Seite", t("offline.extern"))
        val w = app.nextStartedActivity
        // Opening externally hands over a content URI whose path ends in the entry's id with a
        // .pdf extension.
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf", "content://com.calmelin.nemo.dateien/nemo/offline/${erste.id}.pdf"),
            listOf(w.action, w.type, w.dataString))
        tippe("Zweite Seite", t("daten.loeschen"))
        assertFalse("Zweite Seite" in texte() || Offline.datei(zweite).exists())
        tippe("Erste Seite")
        // A saved page opens in the tab as the local file, and the tab's title then becomes the
        // file name.
        Hilfe.warte { a.aktiverTab.seitenTitel == "${erste.id}.pdf" && !a.aktiverTab.laedt }
        assertEquals(Uri.fromFile(Offline.datei(erste)).toString(), a.aktiverTab.adresse)
        // Eine Datei im Tab wird nicht noch einmal offline gespeichert.
        menue(t("menue.werkzeuge"))
        assertFalse(t("offline.speichern") in texte(app.latestPopupWindow.contentView))
        // Herunterladen kopiert sie in die Downloads.
        app.latestPopupWindow.dismiss()
        menue(t("downloads.herunterladen"))
        // Copying into downloads only needs to leave the running state before the bytes are
        // compared.
        Hilfe.warte { Downloads.eintraege[0].zustand != Downloads.Zustand.LAEUFT }
        assertTrue(Offline.datei(erste).readBytes().contentEquals(Downloads.datei(Downloads.eintraege[0]).readBytes()))
    }

    /** Gecko meldet eine Auswahl; der Nutzer wählt „Zitat speichern“ in ihrem Menü. */
    private fun zitiere(text: String) {
        val s = a.aktiverTab.sitzung
        // Calls the delegate's action-request callback with a bare selection of this text. Then it
        // triggers the menu item whose title is the save-quote text, as a tap would.
        val auswahl = s.selectionActionDelegate as BasicSelectionActionDelegate
        auswahl.onShowActionRequest(s, GeckoSession.SelectionActionDelegate.Selection(text))
        val m = auswahl.aktionsModus!!.menu
        m.performIdentifierAction((0 until m.size()).map { m.getItem(it) }.first { it.title == t("zitat.speichern") }.itemId, 0)
        Hilfe.warte()
    }

    /** Was der letzte Teilen-Dialog weitergibt. */
    private fun geteilt(): String {
        // The chooser wraps the real send intent; the shared text is read from that inner intent.
        val w = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, w.action)
        @Suppress("DEPRECATION")
        return w.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun zitate() {
        starte()
        val eins = Hilfe.seite("/q1", "Quelle Eins")
        besuche(eins)
        // Leading and trailing spaces are trimmed before saving, and a selection of only spaces
        // must not be saved at all, since the list ends up with two quotes.
        zitiere("  Ein kluger Satz ")
        zitiere("   ")
        besuche(Hilfe.seite("/q2", "Quelle Zwei"))
        zitiere("Zweiter Satz")
        // Quotes are kept newest first.
        assertEquals(listOf("Zweiter Satz", "Ein kluger Satz"), Zitate.liste.map { it.text })
        menue(t("menue.sammlungen"), t("zitat.titel"))
        val (zwei, klug) = Zitate.liste
        tippe("\u201EEin kluger Satz\u201C", t("teilen.titel"))
        // Sharing one quote includes its text, its source title and its address, and nothing from
        // other quotes.
        assertTrue(geteilt().let { "Ein kluger Satz" in it && "Quelle Eins" in it && eins in it && "Zweiter" !in it })
        tippe(t("zitat.alleTeilen"))
        // Sharing all joins the formatted quotes, newest first, with a blank line between them.
        assertEquals(Zitate.formatiert(zwei) + "\n\n" + Zitate.formatiert(klug), geteilt())
        tippe("\u201EZweiter Satz\u201C", t("daten.loeschen"))
        assertEquals(listOf(klug.id), Zitate.liste.map { it.id })
        assertFalse("\u201EZweiter Satz\u201C" in texte())
        tippe("\u201EEin kluger Satz\u201C")
        Hilfe.warte { a.aktiverTab.adresse == eins && a.aktiverTab.seitenTitel == "Quelle Eins" }
    }

    /** Beobachtet die Seite im Tab über Werkzeuge. */
    private fun beobachte(stichwort: String = "") {
        menue(t("menue.werkzeuge"), t("waechter.neu"))
        feld().setText(stichwort)
        tippe(t("waechter.beobachten"))
        // Recording is done once the sheet has closed.
        Hilfe.warte { !a.blaetter.offen }
    }

    @Test
    fun waechter() {
        starte()
        val eins = Hilfe.seite("/w1", "Wache Eins", "Preis 10")
        besuche(eins)
        beobachte()
        assertEquals(t("waechter.aufgenommen"), ShadowToast.getTextOfLatestToast())
        besuche(Hilfe.seite("/w2", "Wache Zwei", "Bald da"))
        beobachte("Angebot")
        // The same paths are registered again with changed content, so the next check sees both
        // pages as changed; Wache Zwei now contains its keyword.
        Hilfe.seite("/w1", "Wache Eins", "Preis 12")
        Hilfe.seite("/w2", "Wache Zwei", "Jetzt im Angebot")
        menue(t("menue.sammlungen"), t("waechter.titel"))
        tippe(t("waechter.jetzt"))
        Hilfe.warte { texte().count { it == t("waechter.geaendert") } == 2 }
        a.blaetter.alleZu()
        // Once the sheets are closed, the menu entries carry the number of changed watches in
        // parentheses.
        menue(t("menue.sammlungen") + " (2)", t("waechter.titel") + " (2)")
        tippe("Wache Eins")
        Hilfe.warte { a.aktiverTab.adresse == eins }
        // Opening Wache Eins must clear its change mark, so the count in the labels falls to 1.
        menue(t("menue.sammlungen") + " (1)", t("waechter.titel") + " (1)")
        assertEquals(1, texte().count { it == t("waechter.geaendert") })
        tippe("Wache Zwei", t("daten.loeschen"))
        assertEquals(listOf("Wache Eins"), Waechter.liste.map { it.titel })
        // Bis 20 Seiten füllen; die 21. wird abgelehnt.
        repeat(19) { Waechter.beobachte(Hilfe.seite("/v$it", "V$it"), "V$it", "") {} }
        Hilfe.warte { Waechter.liste.size == 20 }
        a.blaetter.alleZu()
        besuche(Hilfe.seite("/w21", "Zu viel"))
        beobachte()
        // The 21st page must be refused with a toast, and the list must stay at 20.
        assertEquals(t("waechter.nichtMoeglich"), ShadowToast.getTextOfLatestToast())
        assertEquals(20, Waechter.liste.size)
    }
}
