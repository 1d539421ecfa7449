/*
 * Robolectric tests that drive MainActivity through its menu and play the page script's side
 * themselves. Each test first calls seite, which launches the app, loads a local page through the
 * address bar and connects a WebExtension.Port to the active tab's "nemo" message delegate. That
 * sets the shared fields a and port, so every other helper needs seite to have run. melde pushes
 * script messages into the app, and antworte answers the app's most recent request on the port.
 * Assertions read the visible TextView texts and the app's singletons.
 */
package com.calmelin.nemo

import android.app.AlertDialog
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Seitenbericht, Lesemodus, Vorlesen, Finden und Textgröße über das Menü; das Seitenskript spielt der Test über Port und Delegate. */
@RunWith(RobolectricTestRunner::class)
class SeitenwerkzeugeTest {

    /**
     * The activity started by seite; helpers read the active tab and the views from it.
     */
    private lateinit var a: MainActivity
    /**
     * The port the app received in seite; its gesendet list records what the app sent, and
     * antworte reads the request id from it.
     */
    private lateinit var port: WebExtension.Port
    /**
     * Resolved once per test instance; poll throws if installing the extension failed, and !!
     * fails on a null value.
     */
    private val ext by lazy {
        NemoApp.motor().webExtensionController.ensureBuiltIn("resource://android/assets/erweiterung/", "nemo@calmelin.com").poll()!!
    }

    /**
     * The window plus the content of the latest popup window, but only while that popup is
     * showing, so menu entries in a popup can be found.
     */
    private fun wurzeln() = listOfNotNull(a.window.decorView,
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }?.contentView)

    /**
     * The text of each TextView among the views that ansichten yields for every root.
     */
    private fun texte() = wurzeln().flatMap { ansichten(it) }.mapNotNull { (it as? TextView)?.text?.toString() }

    /** Tippt auf das zuletzt gezeichnete Element mit diesem Text oder dieser Beschreibung. */
    private fun tippe(name: String, unter: View? = null) {
        (unter?.let { listOf(it) } ?: wurzeln()).flatMap { ansichten(it) }.last { v ->
            v.hasOnClickListeners() && ansichten(v).any { it.contentDescription == name || (it as? TextView)?.text?.toString() == name }
        }.performClick()
    }

    /**
     * Each tap searches the current roots again, so an entry in a popup opened by the previous tap
     * can be found; there is one wait at the end.
     */
    private fun menue(vararg pfad: String) {
        tippe(Texte["menue.titel"])
        pfad.forEach { tippe(it) }
        Hilfe.warte()
    }

    /** Startet Nemo, öffnet die Seite über die Adressleiste und verbindet ihr Seitenskript. */
    private fun seite(pfad: String, titel: String, html: String = ""): String {
        a = Hilfe.starte()
        // On the first start a sheet is open (see StartTest), so all sheets are closed before the
        // address bar is used.
        a.blaetter.alleZu()
        val url = Hilfe.seite(pfad, titel, html)
        // The address field is chosen by its hint rather than by position.
        val feld = ansichten(a.window.decorView).filterIsInstance<EditText>().first { it.hint == Texte["adresse.hinweis"] }
        feld.setText(url)
        feld.onEditorAction(EditorInfo.IME_ACTION_GO)
        // The port is connected only after loading ends, so sender() carries the loaded page's
        // address.
        Hilfe.warte { a.aktiverTab.seitenTitel == titel && !a.aktiverTab.laedt }
        port = WebExtension.Port("nemo", sender())
        // Connecting on the tab's delegate hands the port to the app, which then sends its
        // messages on it.
        kanal().onConnect(port)
        return url
    }

    /**
     * The delegate registered on the active tab's session for ext under "nemo"; !! fails if the
     * app has not registered one.
     */
    private fun kanal() = a.aktiverTab.sitzung.webExtensionController.getMessageDelegate(ext, "nemo")!!
    private fun sender() = WebExtension.MessageSender(ext, a.aktiverTab.sitzung, a.aktiverTab.adresse)

    private fun melde(json: String) {
        kanal().onMessage("nemo", JSONObject(json), sender())
        Hilfe.warte()
    }

    /** Beantwortet die letzte Frage der App, wie inhalt.js es tut. */
    private fun antworte(daten: Any) {
        // Replies to the last message the app sent, so the app's request must be the newest entry
        // in gesendet.
        val id = port.gesendet.last().getInt("id")
        port.getDelegate()!!.onPortMessage(JSONObject().put("typ", "antwort").put("id", id).put("daten", daten), port)
        Hilfe.warte()
    }

    /** Ein frischer Sprachmotor je Test; er meldet sich bereit, wie das Gerät es täte. */
    private fun neuerMotor() {
        Vorleser.stopp()
        // Resets the private tts and bereit fields through reflection, so no engine from an
        // earlier test carries over.
        listOf("tts" to null, "bereit" to false).forEach { (n, w) ->
            Vorleser::class.java.getDeclaredField(n).apply { isAccessible = true }.set(Vorleser, w) }
    }

    private fun motorBereit(): ShadowTextToSpeech {
        Hilfe.warte()
        // Takes the TextToSpeech created most recently, reports a successful init, then runs one
        // queued main-looper task.
        val motor = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        motor.onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).runOneTask()
        return motor
    }

    /**
     * Title, language and paragraphs as [tag, text] pairs; the expected spoken order is the title,
     * then "Vom Tee", then "Erster Satz.".
     */
    private val artikel = JSONObject("""{"titel":"Die Kanne","sprache":"de","absaetze":[["h2","Vom Tee"],["p","Erster Satz."]]}""")

    @Test
    fun seitenberichtZeigtJedenTeilUndVergisstDieSeite() {
        val url = seite("/shop", "Shop")
        // The host the local test pages are on; zoom, permissions, consent and preferences are
        // keyed by it.
        val host = "127.0.0.1"
        val impressum = Hilfe.seite("/impressum", "Impressum")
        Preise.merke(url, 25.0, "EUR", "Kanne")
        // Shifts the stored 25.0 point back one day, so the report can show it next to today's
        // 19.99.
        aufGestern()
        // Only the page's host should be reset by forgetting; example.org must keep 1.2.
        Zoom.setze(host, 1.5); Zoom.setze("example.org", 1.2)
        Berechtigungen.merke(host, "kamera", true)
        Offline.speichere(ByteArrayInputStream(byteArrayOf(1)), "Shop", url) {}
        // Saving runs asynchronously, so the test waits until the entry exists.
        Hilfe.warte { Offline.eintraege.isNotEmpty() }
        melde("""{"typ":"zustimmung"}""")
        melde("""{"typ":"bericht","seite":"$url","hosts":["www.google-analytics.com","cdn.taboola.com"],
            "impressum":"$impressum","datenschutz":"${Hilfe.adresse("/datenschutz")}","haekchen":2,"countdown":true,
            "knappheit":false,"abo":false,"shop":true,"zahlungen":["vorkasse","ueberweisung"],"preis":19.99,
            "waehrung":"EUR","produkt":"Kanne","datum":"2024-03-05T10:00:00+01:00"}""")

        // Opens the report through the protection submenu.
        menue(Texte["menue.schutz"], Texte["wer.titel"])
        Hilfe.warte { Texte["standort.unbekannt"] in texte() }
        val t = texte()
        // Each line is expected verbatim, with placeholders filled: {count} from haekchen 2,
        // {preis} from 19.99 EUR, {datum} from the report's parsed date.
        listOf(Texte["sicher.nein"], Texte["einst.impressum"], Texte["einst.datenschutz"], "Google", "Taboola",
            Texte["algo.empfehlungen"], Texte["tricks.haekchen"].replace("{count}", "2"), Texte["tricks.countdown"],
            Texte["shop.nurVorkasse"], Texte["preis.heute"].replace("{preis}", Formatiert.preis(19.99, "EUR")),
            Texte["alter.veroeffentlicht"].replace("{datum}", Formatiert.datum(a.aktiverTab.bericht.datum!!, true)),
        ).forEach { assertTrue(it, it in t) }
        assertTrue(t.any { Formatiert.preis(25.0, "EUR") in it })

        // Withdrawing consent reloads the page, so the test waits for loading to end before
        // checking that the entry and its button are gone.
        tippe(Texte["zustimmung.zuruecknehmen"])
        Hilfe.warte { !a.aktiverTab.laedt }
        assertNull(Einwilligungen.eintrag(host))
        assertFalse(Texte["zustimmung.zuruecknehmen"] in texte())
        tippe(Texte["vorliebe.bevorzugen"])
        assertEquals(Vorlieben.Stufe.BEVORZUGT, Vorlieben.stufe(host))
        tippe(Texte["vorliebe.ausblenden"])
        assertEquals(Vorlieben.Stufe.AUSGEBLENDET, Vorlieben.stufe(host))

        // Consent is recorded again so that forgetting has something to remove.
        melde("""{"typ":"zustimmung"}""")
        // Clears the recorded storage calls so only the calls made by forgetting remain.
        val speicher = NemoApp.laufenderMotor()!!.storageController.geloescht.apply { clear() }
        val basis = Adressbasis.von(host)!!
        // The forget entry is titled with the host's base address, which is also the domain passed
        // to storage clearing.
        tippe(Texte["vergessen.titel"].replace("{seite}", basis))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Hilfe.warte()
        assertEquals(Texte["vergessen.fertig"], ShadowToast.getTextOfLatestToast())
        assertFalse(a.blaetter.offen)
        assertTrue(Datenbank.verlauf().none { host in it.adresse })
        // Exactly one clearDataFromBaseDomain call for the base address, with flags 512.
        assertEquals(listOf<Pair<String?, Long>>(basis to 512L), speicher)
        assertTrue(Offline.eintraege.isEmpty() && Berechtigungen.gemerkt.isEmpty())
        assertEquals(1.0, Zoom.fuer(host), 0.0)
        assertEquals(1.2, Zoom.fuer("example.org"), 0.0)
        assertNull(Einwilligungen.eintrag(host))
        assertNull(Preise.verlauf(url))

        // The report stays reachable after forgetting, and its imprint link opens the reported
        // address.
        menue(Texte["menue.schutz"], Texte["wer.titel"])
        tippe(Texte["einst.impressum"])
        Hilfe.warte { a.aktiverTab.seitenTitel == "Impressum" }
        assertEquals(impressum, a.aktiverTab.adresse)
    }

    @Test
    fun lesemodusBehaeltGroesseUndVorleseLeisteSteuertVorleser() {
        seite("/artikel", "Artikel")
        neuerMotor()
        // A lambda, so that the search runs again and finds the paragraph view of the reopened
        // reader.
        val absatz = { ansichten(a.window.decorView).filterIsInstance<TextView>().last { it.text.toString() == "Erster Satz." } }
        menue(Texte["lesen.titel"])
        // Opening the reader sends a "lesen" request, which antworte then answers with artikel.
        assertEquals("lesen", port.gesendet.last().getString("typ"))
        antworte(artikel)
        assertEquals("lesemodus", a.blaetter.oben)
        assertTrue("Die Kanne" in texte() && "Vom Tee" in texte())
        tippe(Texte["text.groesser"])
        a.blaetter.zurueck()
        menue(Texte["lesen.titel"])
        antworte(artikel)
        val sp = { w: Float -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, w, a.resources.displayMetrics) }
        // After one enlargement, going back and reopening, the paragraph is at 22sp, so the size
        // survives reopening.
        assertEquals(sp(22f), absatz().textSize, 0.01f)

        tippe(Texte["vorlesen.start"])
        val motor = motorBereit()
        // Reading starts with the title once the engine reports ready.
        assertEquals(listOf("Die Kanne"), motor.spokenTextList)
        tippe(Texte["vorlesen.pause"])
        assertEquals(Vorleser.Zustand.PAUSIERT, Vorleser.zustand)
        assertTrue(motor.isStopped)
        tippe(Texte["vorlesen.weiter"])
        assertEquals(Vorleser.Zustand.LIEST, Vorleser.zustand)
        tippe(Texte["tempo.normal"])
        assertEquals(Vorleser.Tempo.SCHNELL, Vorleser.tempo)
        assertTrue(Texte["tempo.schnell"] in texte())
        // Resuming and changing the tempo each speak the title again: 1 from start plus 1 from
        // weiter plus 1 from the tempo tap gives 3.
        assertEquals(listOf("Die Kanne", "Die Kanne", "Die Kanne"), motor.spokenTextList)
        tippe(Texte["vorlesen.stopp"])
        assertEquals(Vorleser.Zustand.AUS, Vorleser.zustand)
        // After stopping, the pause control is no longer among the window's views.
        assertFalse(Texte["vorlesen.pause"] in ansichten(a.window.decorView).map { it.contentDescription })
    }

    @Test
    fun seiteVorlesenLiestDenArtikelInSeinerSprache() {
        seite("/artikel", "Artikel")
        neuerMotor()
        // German must be available, so "sprache":"de" ends up as Locale.GERMANY.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        menue(Texte["vorlesen.start"])
        antworte(artikel)
        assertEquals(Vorleser.Zustand.LIEST, Vorleser.zustand)
        assertTrue(ansichten(a.window.decorView).any { it.tag == "vorlesen" })
        val motor = motorBereit()
        // Reading ends on its own after the last part, so the list holds all three parts in order.
        Hilfe.warte { Vorleser.zustand == Vorleser.Zustand.AUS }
        assertEquals(listOf("Die Kanne", "Vom Tee", "Erster Satz."), motor.spokenTextList)
        assertEquals(Locale.GERMANY, motor.currentLanguage)
    }

    @Test
    fun findenZaehltTrefferUndSpringt() {
        // "Nemo", "nemo" and "NEMO" give 3 matches, so matching ignores case.
        seite("/finden", "Finden", "<p>Nemo schwimmt.</p><p>Ein nemo hier, NEMO dort.</p>")
        menue(Texte["finden.titel"])
        val leiste = a.window.decorView.findViewWithTag<View>("finden")
        val feld = ansichten(leiste).filterIsInstance<EditText>().single()
        // All counter texts in the bar except the field's own text.
        val zaehler = { ansichten(leiste).filterIsInstance<TextView>().filter { it !== feld }.map { it.text.toString() } }
        feld.setText("nemo")
        assertTrue("1/3" in zaehler())
        tippe(Texte["knopf.vor"], leiste)
        assertTrue("2/3" in zaehler())
        tippe(Texte["knopf.zurueck"], leiste)
        assertTrue("1/3" in zaehler())
        feld.setText("hai")
        // With no match the counter shows "0" rather than a position.
        assertTrue("0" in zaehler())
        tippe(Texte["knopf.schliessen"], leiste)
        assertNull(a.window.decorView.findViewWithTag<View>("finden"))
    }

    @Test
    fun textgroesseGiltJeHostUndGehtAnDieSeite() {
        seite("/zoom", "Zoom")
        menue(Texte["text.groesse"])
        assertTrue("100 %" in texte())
        tippe(Texte["text.groesser"])
        // One tap adds 0.1 for this host only: 1.0 becomes 1.1, while example.org stays at 1.0.
        assertEquals(1.1, Zoom.fuer("127.0.0.1"), 1e-9)
        assertEquals(1.0, Zoom.fuer("example.org"), 0.0)
        // The change is also sent to the page as a "zoom" message.
        port.gesendet.last().let { assertEquals("zoom", it.getString("typ")); assertEquals(1.1, it.getDouble("wert"), 1e-9) }
        assertTrue("110 %" in texte())
        // Ein neuer Kanal bekommt den gemerkten Wert gleich.
        val neu = WebExtension.Port("nemo", sender())
        kanal().onConnect(neu)
        // A newly connected port gets exactly one message, the stored value.
        assertEquals(1.1, neu.gesendet.single().getDouble("wert"), 1e-9)
        tippe(Texte["zoom.zuruecksetzen"])
        assertEquals(1.0, neu.gesendet.last().getDouble("wert"), 0.0)
        assertTrue("100 %" in texte())
        // Im einfachen Modus (130 %) lässt sich eine Seite auf 100 % stellen.
        Einst.einfach = true
        tippe(Texte["zoom.zuruecksetzen"])
        // Resetting in simple mode starts from 1.3, and three steps of 0.1 bring it to 1.0.
        repeat(3) { tippe(Texte["text.kleiner"]) }
        assertEquals(1.0, Zoom.fuer("127.0.0.1"), 0.0)
        assertTrue("100 %" in texte())
    }
}

/** Schiebt die gemerkten Preispunkte um einen Tag zurück, als wären sie gestern gemerkt. */
internal fun aufGestern() {
    // Throws if preise.json is missing, so a price must have been stored first.
    val j = JSONObject(Ablage.lies("preise.json")!!)
    for (k in j.keys()) {
        val punkte: JSONArray = j.getJSONObject(k).getJSONArray("punkte")
        // 86_400_000 ms is one day.
        for (i in 0 until punkte.length()) punkte.getJSONObject(i).let { it.put("datum", it.getLong("datum") - 86_400_000L) }
    }
    Ablage.schreibe("preise.json", j.toString())
}
