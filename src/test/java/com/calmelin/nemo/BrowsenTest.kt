/*
 * Drives the browser screen under Robolectric by finding views through their text or content
 * description, clicking them and advancing the main looper, then checks the state kept in shared
 * objects such as TabVerwaltung, LetzteSuchen, Vorschlaege, Berechtigungen and Datenbank. The
 * top-level helpers locate, tap and wait, while the private helpers in the class type into the
 * address field, wait for a page title and open the menu popup. Every test starts with
 * starteOhneEinfuehrung so that the lateinit activity exists before any getter reads its window.
 * Some tests change global switches such as Dienste.erreichbar or Einst.suchvorschlaege.
 */
package com.calmelin.nemo

import android.Manifest
import android.app.AlertDialog
import android.app.Instrumentation
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.calmelin.nemo.dienste.Dienste
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource
import org.mozilla.geckoview.GeckoView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

// Gemeinsames für BrowsenTest und RegelnBrowsenTest.
/** Die erste Ansicht mit diesem Text oder dieser Beschreibung. */
fun finde(w: View, text: String): View? = ansichten(w).firstOrNull {
    (it is TextView && it.text.toString() == text) || it.contentDescription?.toString() == text
}

/** Tippt auf die Ansicht mit diesem Text (oder die Zeile, in der sie steht). */
fun tippe(w: View, text: String) {
    // A missing view throws an AssertionError right away, so the failure message names the text
    // that was searched for.
    var v: View = finde(w, text) ?: throw AssertionError("nicht da: $text")
    // The match is often a label inside a clickable row, so the loop climbs the parents until it
    // reaches one that takes clicks. If no ancestor is clickable, the cast fails once a parent is
    // not a View.
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    // Waiting here lets callers assert directly after tippe without settling the looper
    // themselves.
    Hilfe.warte()
}

/** Lässt die Uhr [ms] weiterlaufen, dann wie Hilfe.warte. */
fun spaeter(ms: Long, bis: () -> Boolean = { true }) {
    // idleFor moves the main looper's clock forward and runs the tasks that fall due, so delayed
    // work fires. For example, spaeter(200) lets suggestions that wait 200 ms appear.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    Hilfe.warte(bis)
}

/**
 * Closing every sheet straight after start means no sheet covers the views that the tests look for
 * or tap.
 */
fun starteOhneEinfuehrung(): MainActivity = Hilfe.starte().also { it.blaetter.alleZu() }

/**
 * Calls the session's permission delegate the way GeckoView would, passing exactly one video
 * source or exactly one audio source and null for the other. The callback appends true for a grant
 * and false for a reject, so a test can compare the order of the answers.
 */
fun mediumFrage(s: GeckoSession, uri: String, video: Boolean, antworten: MutableList<Boolean>) =
    s.permissionDelegate!!.onMediaPermissionRequest(s, uri,
        if (video) arrayOf(MediaSource("k", MediaSource.TYPE_VIDEO)) else null,
        if (video) null else arrayOf(MediaSource("m", MediaSource.TYPE_AUDIO)),
        object : GeckoSession.PermissionDelegate.MediaCallback {
            override fun grant(video: MediaSource?, audio: MediaSource?) { antworten += true }
            override fun reject() { antworten += false }
        })

@RunWith(RobolectricTestRunner::class)
class BrowsenTest {

    // The activity is reassigned when a test restarts it, which is why the two getters below read
    // it again on every access.
    private lateinit var a: MainActivity
    private val w get() = a.window.decorView
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    // The address field is the EditText whose hint matches the address hint text. It throws if
    // that field is not in the view tree.
    private fun feld() = ansichten(w).filterIsInstance<EditText>().first { it.hint.toString() == Texte["adresse.hinweis"] }
    private fun texte() = ansichten(w).filterIsInstance<TextView>().map { it.text.toString() }.toList()
    // Requires the title to match and loading to be finished. The title check alone could pass
    // while a reload is still running.
    private fun titel(t: String) = Hilfe.warte { a.aktiverTab.seitenTitel == t && !a.aktiverTab.laedt }
    // Splits the space-separated keys and asserts that a view with each key's text exists. The key
    // itself serves as the failure message.
    private fun da(v: View, schluessel: String) = schluessel.split(" ").forEach { assertNotNull(it, finde(v, Texte[it])) }

    /** Tippt in die Adressleiste und drückt die Eingabetaste der Tastatur. */
    private fun gib(text: String, warten: Boolean = true) {
        val f = feld()
        f.requestFocus()
        f.setText(text)
        // IME_ACTION_GO stands in for the keyboard's Go key. It is the path the app reacts to when
        // a user submits an address or a search.
        f.onEditorAction(EditorInfo.IME_ACTION_GO)
        // Passing warten = false lets a caller watch the page while it is still loading, as the
        // progress-bar test does.
        if (warten) Hilfe.warte()
    }

    // Returns the address that Hilfe.seite hands back, so callers can compare it with history
    // entries or tab rows.
    private fun lade(pfad: String, t: String) = Hilfe.seite(pfad, t).also { gib(it); titel(t) }

    /** Öffnet das Menü und tippt die Zeilen nacheinander; gibt den Inhalt des Menüs zurück. */
    private fun menue(vararg zeilen: String): View {
        tippe(w, Texte["menue.titel"])
        // The menu opens as a popup window, so the rows are looked up inside its content view, not
        // in the activity window. When no rows are given, the main menu's content is returned.
        val p = app.latestPopupWindow.contentView
        zeilen.forEach { tippe(p, it) }
        return p
    }

    @Test
    fun adresseLaedtWoerterSuchenNachVorliebenMitWiederholen() {
        a = starteOhneEinfuehrung()
        // Blank input keeps the start view and stores no recent search.
        gib("   ")
        assertEquals(NemoTab.Anzeige.START, a.aktiverTab.anzeige)
        assertTrue(LetzteSuchen.liste.isEmpty())

        val u = lade("/a", "Seite A")
        assertEquals(u to "Seite A", Datenbank.verlauf().first().let { it.adresse to it.titel })

        // With one result's site hidden, the expected list drops "Wetter in Berlin" and keeps the
        // order of the rest. The hint then reports a hidden count of 1.
        Vorlieben.setze("reisen.example", Vorlieben.Stufe.BEVORZUGT)
        Vorlieben.setze("wetter.example", Vorlieben.Stufe.AUSGEBLENDET)
        gib("berlin")
        Hilfe.warte { a.aktiverTab.sucheZustand is Suche.Zustand.Fertig }
        assertEquals("berlin", LetzteSuchen.liste.first())
        val treffer = listOf("Wetter in Berlin", "Berlin entdecken", "Verkehr in Berlin", "Fahrplan und Tickets")
        assertEquals(treffer.drop(1), texte().filter { it in treffer })
        assertNotNull(finde(w, Texte["suche.verborgen"].replace("{count}", "1")))

        gib("xyzzy")
        Hilfe.warte { finde(w, Texte["suche.keine"]) != null }
        // With the services unreachable, the search ends in NichtErreichbar. The finally block
        // restores reachability even if the wait fails, so later tests are not affected.
        Dienste.erreichbar = false
        try {
            gib("kotlin")
            Hilfe.warte { a.aktiverTab.sucheZustand == Suche.Zustand.NichtErreichbar }
        } finally { Dienste.erreichbar = true }
        // Retrying after reachability returns runs the last search again and shows its results.
        tippe(w, Texte["suche.wiederholen"])
        Hilfe.warte { "Kotlin Collections" in texte() }
    }

    @Test
    fun vorschlaegeAusSuchenVerlaufUndIndex() {
        a = starteOhneEinfuehrung()
        LetzteSuchen.merke("wetter morgen")
        val u = Hilfe.seite("/w", "Wetterseite")
        Datenbank.merke(u, "Wetterseite")
        val f = feld()
        f.requestFocus()
        f.setText("wet")
        // Index suggestions arrive after a delay, so the clock moves 200 ms and the wait lasts
        // until one is listed. The expected order is recent search, then history title, then index
        // suggestion.
        spaeter(200) { Vorschlaege.liste.any { it.art == Vorschlag.Art.INDEX } }
        val erwartet = listOf("wetter morgen", "Wetterseite", "Wetter in Berlin")
        assertEquals(erwartet, texte().filter { it in erwartet })

        val zeile = ansichten(w).last { it.isClickable && it !is ImageButton && finde(it, "wetter morgen") != null }
        // The row's ImageButton deletes the recent search from LetzteSuchen and from the list on
        // screen.
        ansichten(zeile).first { it is ImageButton }.performClick()
        assertFalse("wetter morgen" in LetzteSuchen.liste)
        assertNull(finde(w, "wetter morgen"))

        // Tapping an index suggestion starts a search for its text and empties the suggestions.
        tippe(w, "Wetter in Berlin")
        assertEquals("Wetter in Berlin", a.aktiverTab.suche.begriff)
        assertTrue(Vorschlaege.liste.isEmpty())

        // Ohne Suchvorschläge bleibt es bei den eigenen Quellen; ein Tipp öffnet die Seite.
        Einst.suchvorschlaege = false
        f.requestFocus()
        f.setText("wet")
        // Moves the looper clock 500 ms and real time about 300 ms in total. Any index lookup
        // would have had time to appear, so its absence shows the setting is respected.
        repeat(10) { spaeter(50); Thread.sleep(30) }
        assertTrue(Vorschlaege.liste.none { it.art == Vorschlag.Art.INDEX })
        tippe(w, "Wetterseite")
        assertEquals(u, a.aktiverTab.adresse)
        // Taking focus and then losing it empties the suggestion list.
        f.requestFocus()
        f.clearFocus()
        assertTrue(Vorschlaege.liste.isEmpty())
    }

    @Test
    fun spracheFuelltFeldUndSuchtOderOeffnet() {
        // Reporting on-device recognition as available is what makes the microphone button
        // visible.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        a = starteOhneEinfuehrung()
        val mikro = finde(w, Texte["hoerer.titel"])!!
        assertEquals(View.VISIBLE, mikro.visibility)
        // Ohne das Recht aufzunehmen hört Nemo nicht zu.
        mikro.performClick()
        val anfrage = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), anfrage.requestedPermissions.toList())
        // After a denied RECORD_AUDIO request, no recognizer is created.
        a.onRequestPermissionsResult(anfrage.requestCode, anfrage.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        fun gesagt(t: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(t)) }
        mikro.performClick()
        val e = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Partial results already fill the address field. The final result then runs as a search.
        e.triggerOnPartialResults(gesagt("wetter"))
        assertEquals("wetter", feld().text.toString())
        e.triggerOnResults(gesagt("wetter hamburg"))
        Hilfe.warte { a.aktiverTab.sucheZustand is Suche.Zustand.Fertig }
        assertEquals("wetter hamburg", a.aktiverTab.suche.begriff)

        val u = Hilfe.seite("/s", "Gesprochen")
        mikro.performClick()
        // Speaking an address opens the page instead of searching for it.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(gesagt(u))
        titel("Gesprochen")
    }

    @Test
    fun tabListeNeuPrivatWechselnSchliessenWiederOeffnenNeustart() {
        a = starteOhneEinfuehrung()
        val u = lade("/a", "Seite A")
        val erster = a.aktiverTab
        tippe(w, Texte["tabs.titel"])
        tippe(w, Texte["tabs.neu"])
        tippe(w, Texte["tabs.titel"])
        tippe(w, Texte["privat.neu"])
        assertTrue(a.aktiverTab.privat)
        // After adding a normal tab and a private tab, the tab button shows a count of 3.
        assertTrue("3" in texte())

        tippe(w, Texte["tabs.titel"])
        tippe(w, "Seite A")
        assertSame(erster, a.aktiverTab)
        tippe(w, Texte["tabs.titel"])
        val zeile = ansichten(w).last { it.isClickable && it !is ImageButton && finde(it, u) != null }
        // The row's ImageButton closes that tab. Two tabs remain, and the first tab object is
        // gone.
        ansichten(zeile).first { it is ImageButton }.performClick()
        Hilfe.warte()
        assertEquals(2, TabVerwaltung.tabs.size)
        assertFalse(erster in TabVerwaltung.tabs)

        a.blaetter.alleZu()
        menue(Texte["tabs.wiederOeffnen"])
        titel("Seite A")
        // Pausing the activity saves the tabs. After the restart only two non-private tabs come
        // back, so the private tab is not restored.
        Instrumentation().callActivityOnPause(a)

        a = Hilfe.starte()
        assertEquals(listOf(false, false), TabVerwaltung.tabs.map { it.privat })
        titel("Seite A")
    }

    @Test
    fun vergleichMitNeuemUndOffenemTabTauschenBeenden() {
        a = starteOhneEinfuehrung()
        lade("/a", "Seite A")
        tippe(w, Texte["tabs.titel"])
        tippe(w, Texte["tabs.neu"])
        lade("/b", "Seite B")
        // Pausing saves both tabs before the activity starts again.
        Instrumentation().callActivityOnPause(a)
        // Nach einem Neustart wartet Seite A im ersten Tab, bis ein Fenster des Vergleichs sie zeigt.
        a = starteOhneEinfuehrung()
        // Destructuring takes the first two tabs, in the order TabVerwaltung keeps them.
        val (erster, zweiter) = TabVerwaltung.tabs
        titel("Seite B")
        menue(Texte["menue.werkzeuge"], Texte["vergleich.titel"])
        // The comparison chooser lists the open tab by its host, and tapping it makes that tab the
        // comparison tab.
        tippe(w, "127.0.0.1")
        assertSame(erster, TabVerwaltung.vergleich)
        Hilfe.warte { erster.seitenTitel == "Seite A" && !erster.laedt }
        // The comparison pane is a GeckoView bound to the first tab's session.
        assertTrue(ansichten(w).any { it is GeckoView && it.session === erster.sitzung })
        assertTrue("Seite A" in texte())

        // Swapping exchanges the active tab and the comparison tab.
        tippe(w, Texte["vergleich.tauschen"])
        assertSame(erster, a.aktiverTab)
        assertSame(zweiter, TabVerwaltung.vergleich)
        // Während des Vergleichs bieten die Werkzeuge keinen zweiten an.
        assertNull(finde(menue(Texte["menue.werkzeuge"]), Texte["vergleich.titel"]))
        // Dismissing the popup keeps the next menue call from reading the stale window.
        app.latestPopupWindow.dismiss()

        menue(Texte["vergleich.beenden"])
        assertNull(TabVerwaltung.vergleich)
        assertNull(finde(w, Texte["vergleich.tauschen"]))

        menue(Texte["menue.werkzeuge"], Texte["vergleich.titel"])
        // Choosing a new tab for the comparison adds a third tab.
        tippe(w, Texte["vergleich.neuerTab"])
        assertSame(erster, TabVerwaltung.vergleich)
        assertEquals(3, TabVerwaltung.tabs.size)
    }

    @Test
    fun zurueckVorFortschrittSchlossFehlerseiteUndExtern() {
        a = starteOhneEinfuehrung()
        lade("/a", "Seite A")
        val balken = ansichten(w).filterIsInstance<ProgressBar>().first()
        gib(Hilfe.seite("/b", "Seite B"), warten = false)
        // Steps the looper one task at a time until loading starts, so the progress bar can be
        // checked while the page is loading.
        while (!a.aktiverTab.laedt) shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(View.VISIBLE, balken.visibility)
        titel("Seite B")
        assertEquals(View.INVISIBLE, balken.visibility)

        tippe(w, Texte["knopf.zurueck"])
        titel("Seite A")
        tippe(w, Texte["knopf.vor"])
        titel("Seite B")
        // Registers a new title for the same path, so the reload can be told apart from the
        // earlier load.
        Hilfe.seite("/b", "Seite B neu")
        tippe(w, Texte["knopf.neuLaden"])
        titel("Seite B neu")

        val schloss = ansichten(w).first { it is ImageView && it !is ImageButton } as ImageView
        assertEquals(R.drawable.nemo_schloss_offen, shadowOf(schloss.drawable).createdFromResId)
        val s = a.aktiverTab.sitzung
        // Reporting an https location switches the lock to the closed icon.
        s.navigationDelegate!!.onLocationChange(s, "https://sicher.example/", mutableListOf(), false)
        assertEquals(R.drawable.nemo_schloss, shadowOf(schloss.drawable).createdFromResId)

        // Port 1 on the loopback address is expected to refuse the connection. That brings up the
        // error page, which shows the open lock.
        gib("http://127.0.0.1:1/")
        titel(Texte["fehler.seite.titel"])
        assertEquals(R.drawable.nemo_schloss_offen, shadowOf(schloss.drawable).createdFromResId)

        for (z in listOf("mailto:info@nemo.example", "tel:+4930123456")) {
            // Mail and phone links are denied inside the browser and handed on as an activity with
            // the same data string.
            val r = s.navigationDelegate!!.onLoadRequest(s, GeckoSession.NavigationDelegate.LoadRequest(z))!!.poll()
            assertEquals(AllowOrDeny.DENY, r)
            assertEquals(z, app.nextStartedActivity.dataString)
        }
    }

    @Test
    fun kameraUndMikrofonFragenJeSeiteGemerkt() {
        a = starteOhneEinfuehrung()
        val u = lade("/a", "Seite A")
        val s = a.aktiverTab.sitzung
        val antworten = mutableListOf<Boolean>()
        fun antworte(video: Boolean, knopf: Int): AlertDialog {
            mediumFrage(s, u, video, antworten)
            return (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).apply { getButton(knopf).performClick(); Hilfe.warte() }
        }
        val d = antworte(true, AlertDialog.BUTTON_POSITIVE)
        assertEquals(Texte["medien.frage"].replace("{host}", "127.0.0.1").replace("{art}", Texte["perm.kamera"]),
            shadowOf(d).message.toString())
        // A second camera request from the same host opens no new dialog and is answered from
        // memory, adding a second true.
        mediumFrage(s, u, true, antworten)
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog())
        antworte(false, AlertDialog.BUTTON_NEGATIVE)
        // Zurück oder ein Tippen neben die Frage lehnt ab, ohne es zu merken.
        mediumFrage(s, "https://andere.example/", true, antworten)
        // Cancelling the dialog for another host rejects the request without storing anything.
        // That gives the trace true, true, false, false.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        Hilfe.warte()
        assertEquals(listOf(true, true, false, false), antworten)
        assertEquals(mapOf("127.0.0.1" to mapOf("kamera" to true, "mikrofon" to false)), Berechtigungen.gemerkt)
    }

    @Test
    fun menueMitUnterlistenUndIhrenEintraegen() {
        a = starteOhneEinfuehrung()
        lade("/a", "Seite A")
        da(menue(), "finden.titel teilen.titel lesen.titel vorlesen.start text.groesse menue.werkzeuge menue.schutz " +
            "kuendigen.titel kamera.titel privat.neu menue.sammlungen einst.titel")

        val werkzeuge = menue(Texte["menue.werkzeuge"])
        da(werkzeuge, "offline.speichern vergleich.titel waechter.neu")
        tippe(werkzeuge, Texte["offline.speichern"])
        // Saving offline confirms with a toast. The wait lasts until that text is the latest
        // toast.
        Hilfe.warte { ShadowToast.getTextOfLatestToast() == Texte["offline.gespeichert"] }

        val schutz = menue(Texte["menue.schutz"])
        da(schutz, "wer.titel blocker.seiteAus fokus.an")
        Hilfe.seite("/a", "Seite A neu")
        // Switching the blocker off for the site records an exception for its host and reloads the
        // page, so the new title appears.
        tippe(schutz, Texte["blocker.seiteAus"])
        assertTrue(Werbeblocker.istAusnahme("127.0.0.1"))
        titel("Seite A neu")

        val sammlungen = menue(Texte["menue.sammlungen"])
        da(sammlungen, "lesezeichen.titel verlauf.titel downloads.titel offline.titel zitat.titel waechter.titel")
        tippe(sammlungen, Texte["verlauf.titel"])
        // Opening the history opens a sheet that lists the visited page.
        assertTrue(a.blaetter.offen)
        assertNotNull(finde(w, "Seite A neu"))
    }
}
