/*
 * Robolectric UI tests that drive a running MainActivity through its menu and settings sheets and
 * check that each setting reaches the code that uses it: texts, window colours, stored prefs,
 * messages to the built-in web extension, blocker state, suggestions, the scroll brake, the update
 * check and the crash log. The helpers search the window with ansichten, find a TextView by its
 * text and climb to the nearest clickable ancestor. After every click they call Hilfe.warte, so
 * posted main-thread work has run before the assertions. Each test must assign a from Hilfe.starte
 * before it calls any helper. Time-based tests move the main looper's clock forward with uhr
 * instead of waiting in real time.
 */
package com.calmelin.nemo

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.calmelin.nemo.dienste.Dienste
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Die Einstellungen, die Scroll-Bremse, die Update-Prüfung und das Absturzprotokoll. */
@RunWith(RobolectricTestRunner::class)
class EinstellungenTest {

    /**
     * Activity under test; it is lateinit, so every helper throws until the test assigns it from
     * Hilfe.starte.
     */
    private lateinit var a: MainActivity
    /**
     * Fetched again on each access; idleFor on this shadow advances the looper clock and runs
     * tasks due in that span, which lets the brake tests skip minutes at once.
     */
    private val uhr get() = shadowOf(Looper.getMainLooper())

    // Ohne neuere Version bleibt das Update-Blatt aus den übrigen Tests heraus.
    @After fun zurueck() { Dienste.updateVersion = 1; Dienste.updateUrl = "https://downloads.example/app.apk" }

    /**
     * Texts of every TextView under v in drawing order; there is no visibility filter, so a match
     * anywhere in the tree counts.
     */
    private fun texte(v: View = a.window.decorView) = ansichten(v).filterIsInstance<TextView>().map { it.text.toString() }.toList()
    /** Die oberste Ansicht mit diesem Text, mit [erste] die erste. */
    private fun text(t: String, v: View = a.window.decorView, erste: Boolean = false) =
        ansichten(v).filterIsInstance<TextView>().filter { it.text.toString() == t }.let { if (erste) it.first() else it.last() }
    /**
     * Climbs two levels from the label to reach the row container; searches for a row's count or
     * buttons are then limited to that row.
     */
    private fun reihe(t: String, erste: Boolean = false) = text(t, erste = erste).parent.parent as View
    /**
     * Returns the first view whose accessibility description equals name; if there is none,
     * first() throws and the test fails.
     */
    private fun knopf(v: View, name: String) = ansichten(v).first { it.contentDescription == name }

    /** Tippt auf das, was den Text trägt, oder auf die Zeile darum. */
    private fun tippe(t: String, v: View = a.window.decorView, erste: Boolean = false) {
        // By default this takes the last match in drawing order.
        var z: View = text(t, v, erste)
        // Climbs until an ancestor has a click listener; the loop assumes the label or one of its
        // parents is clickable.
        while (!z.hasOnClickListeners()) z = z.parent as View
        z.performClick()
        // Lets the work posted by the click run before the caller asserts.
        Hilfe.warte()
    }

    /** Menü, Einstellungen, dann die genannten Seiten. */
    private fun einstellungen(vararg seiten: String) {
        // Closes every sheet first, so the menu button is reachable and settings open from a known
        // state.
        a.blaetter.alleZu()
        // The menu button is found by its description in the current language, so this still works
        // after a language switch.
        knopf(a.window.decorView, Texte["menue.titel"]).performClick()
        // The menu is a popup window outside the activity's view tree, so its content is searched
        // through the application shadow's latest popup.
        tippe(Texte["einst.titel"], shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)
        // Each key names a page label; the labels are tapped in order, going one sheet deeper per
        // key.
        seiten.forEach { tippe(Texte[it]) }
    }

    private fun bestaetige() {
        // Presses the positive button of the most recent AlertDialog; if no dialog was ever shown,
        // this fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Hilfe.warte()
    }

    /**
     * The first EditText in drawing order is taken to be the address bar.
     */
    private fun feld() = ansichten(a.window.decorView).filterIsInstance<EditText>().first()

    /** Öffnet eine Seite über die Adressleiste. */
    private fun aufSeite() {
        // Registers a page on the local test server and types its address.
        feld().setText(Hilfe.seite("/lesen", "Lesen"))
        feld().onEditorAction(EditorInfo.IME_ACTION_GO)
        // The wait ends only when the tab reports the page title, so the page has really loaded.
        Hilfe.warte { a.aktiverTab.seitenTitel == "Lesen" }
    }

    /** Gecko meldet [url] als neue Adresse des Tabs. */
    private fun ort(url: String) = a.aktiverTab.sitzung.let { it.navigationDelegate!!.onLocationChange(it, url, mutableListOf(), false) }

    /**
     * Null if no dialog has been shown; otherwise the message of the latest dialog.
     */
    private fun dialogText() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }

    @Test
    fun spracheWechseltTexteUndSchliessenBautNeuAuf() {
        a = Hilfe.starte()
        aufSeite()
        einstellungen("einst.sprache")
        // Before any choice is made, the page shows the hyphenated label; after English is picked,
        // the check looks for the unhyphenated spelling.
        assertTrue("Well-being" in texte())
        // Picking a language relabels the open sheet straight away, without closing it.
        tippe("Deutsch")
        assertTrue("Sprache" in texte())
        tippe("English")
        // Going back one sheet must show the parent page already in the chosen language.
        a.blaetter.zurueck()
        assertTrue("Wellbeing" in texte())
        tippe(Texte["einst.sprache"])
        tippe("Deutsch")
        // Closing all sheets rebuilds the UI; the checks below need the stored choice, the hint in
        // the new language, and a GeckoView that shows the existing tab session rather than a new
        // one.
        a.blaetter.alleZu()
        assertEquals("de", Einst.sprache)
        assertEquals(Texte["adresse.hinweis"], feld().hint)
        assertTrue(ansichten(a.window.decorView).any { it is GeckoView && it.session === a.aktiverTab.sitzung })
    }

    @Test
    fun darstellungZeigtSichAufDemBildschirm() {
        a = Hilfe.starte()
        // Toggles one bookmark on, so the start page has exactly one entry to show.
        Datenbank.umschalten("https://www.alpha.example/", "Alpha")
        einstellungen("einst.gruppeDarstellung")
        // Switches on dark mode, the bottom address bar, simple mode and the folder start view, in
        // that order.
        listOf("einst.dunkel", "adressleiste.unten", "einfach.titel", "start.ordner").forEach { tippe(Texte[it]) }
        a.blaetter.alleZu()
        assertEquals(Farben.hintergrundDunkel, a.window.statusBarColor)
        val leiste = feld().parent as View
        // A nonzero index means the address bar container is no longer the first child, so it has
        // moved below the content.
        assertNotEquals(0, (leiste.parent as ViewGroup).indexOfChild(leiste))
        assertTrue(ansichten(a.window.decorView).none { it.contentDescription == Texte["knopf.vor"] })
        // The folder view shows the bookmarks heading with the count 1 instead of a tile with the
        // page title.
        assertTrue("${Texte["lesezeichen.titel"]} (1)" in texte())
        assertFalse("Alpha" in texte())
        einstellungen("einst.gruppeDarstellung")
        // Switching back to tiles brings the bookmark title back onto the start page.
        tippe(Texte["start.kacheln"])
        a.blaetter.alleZu()
        assertTrue("Alpha" in texte())
    }

    @Test
    fun schalterWerdenGemerktUndErreichenIhreNutzer() {
        a = Hilfe.starte()
        // Installs the built-in extension; poll() reads the finished result right away.
        val ext = NemoApp.motor().webExtensionController
            .ensureBuiltIn("resource://android/assets/erweiterung/", "nemo@calmelin.com").poll()!!
        val sitzung = a.aktiverTab.sitzung
        // A port without a session stands for the extension's background side.
        val hinten = WebExtension.Port("nemo", WebExtension.MessageSender(ext, null, ""))
        ext.getMessageDelegate("nemo")!!.onConnect(hinten)
        // A port bound to the session stands for the page side; connecting both lets the test read
        // what the app sends on each.
        val seite = WebExtension.Port("nemo", WebExtension.MessageSender(ext, sitzung, ""))
        sitzung.webExtensionController.getMessageDelegate(ext, "nemo")!!.onConnect(seite)
        // One preferred and one hidden site are stored up front for the preferences page at the
        // end.
        Vorlieben.setze("www.alpha.example", Vorlieben.Stufe.BEVORZUGT)
        Vorlieben.setze("www.beta.example", Vorlieben.Stufe.AUSGEBLENDET)

        einstellungen("sehen.titel")
        tippe(Texte["dunkel.titel"])
        assertTrue(Einst.prefs.getBoolean("nemo.seitenDunkel", false))
        // Page dark mode is stored and also pushed at once to the page port under
        // seite.seitenDunkel.
        assertTrue(seite.gesendet.last().getJSONObject("seite").getBoolean("seitenDunkel"))

        a.blaetter.zurueck()
        tippe(Texte["einst.gruppeSchutz"])
        tippe(Texte["blocker.aus"])
        tippe(Texte["sparen.titel"])
        // Reads the latest background message on every call, so each check sees the state after
        // the tap before it.
        val konfig = { hinten.gesendet.last().getJSONObject("konfig") }
        assertEquals("aus", konfig().getString("stufe"))
        assertTrue(konfig().getBoolean("sparen"))
        tippe(Texte["cookie.titel"])
        // After the tap the cookie flag is false.
        assertFalse(konfig().getJSONObject("seite").getBoolean("cookieAblehnen"))

        a.blaetter.zurueck()
        tippe(Texte["einst.gruppeSuche"])
        tippe(Texte["vorschlag.netz"])
        assertFalse(Einst.suchvorschlaege)
        // Types after web suggestions were turned off, then advances one second, sleeps for the
        // background work and idles again before checking that no index suggestion came.
        Vorschlaege.tippe("berl")
        uhr.idleFor(Duration.ofSeconds(1))
        Thread.sleep(300)
        Hilfe.warte()
        assertTrue(Vorschlaege.liste.none { it.art == Vorschlag.Art.INDEX })

        tippe(Texte["vorliebe.titel"])
        knopf(reihe("alpha.example"), Texte["daten.loeschen"]).performClick()
        assertEquals(listOf("beta.example"), Vorlieben.eintraege.keys.toList())
    }

    @Test
    fun datenSeiteZaehltLoeschtUndVergisst() {
        a = Hilfe.starte()
        // Seeds two history entries, a recent search, a bookmark, a camera decision and a consent.
        Datenbank.merke("https://www.a.example/", "A")
        Datenbank.merke("https://www.b.example/", "B")
        LetzteSuchen.merke("wetter")
        Datenbank.umschalten("https://www.a.example/", "A")
        Berechtigungen.merke("www.kamera.example", "kamera", true)
        Einwilligungen.merke("www.shop.example")
        einstellungen("einst.gruppeDaten")
        val verlauf = Texte["verlauf.titel"]
        // The history row shows the count 2 for the two visits.
        assertTrue("2" in texte(reihe(verlauf)))
        // The first Button in the row clears history after the confirmation dialog.
        ansichten(reihe(verlauf)).first { it is Button }.performClick()
        bestaetige()
        assertEquals(0, Datenbank.verlaufAnzahl())
        assertTrue("0" in texte(reihe(verlauf)))
        // Clearing history leaves the recent searches untouched.
        assertEquals(listOf("wetter"), LetzteSuchen.liste)

        // Removing the only saved permission replaces the list with the empty-state text.
        knopf(reihe("www.kamera.example"), Texte["daten.loeschen"]).performClick()
        assertTrue(Berechtigungen.gemerkt.isEmpty())
        assertTrue(Texte["berechtigungen.leer"] in texte())

        // The consent title appears more than once; the first match opens the page with the
        // withdraw option.
        tippe(Texte["zustimmung.titel"], erste = true)
        tippe(Texte["zustimmung.zuruecknehmen"])
        assertTrue(Einwilligungen.eintraege.isEmpty())
        a.blaetter.zurueck()

        // Deleting everything, once confirmed, also clears recent searches and bookmarks.
        tippe(Texte["daten.alles"])
        bestaetige()
        assertTrue(LetzteSuchen.liste.isEmpty())
        assertTrue(Datenbank.lesezeichen().isEmpty())
    }

    /**
     * Native graphics mode draws real pixels into bitmaps, which the QR decoding below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ueberEmpfehlenUndUnterstuetzen() {
        a = Hilfe.starte()
        einstellungen("einst.ueber")
        // The version line combines the version name and the version code.
        assertTrue("1.0 (1)" in texte())
        tippe(Texte["einst.impressum"])
        assertTrue("Musterfirma" in texte())
        a.blaetter.zurueck()
        tippe(Texte["einst.datenschutz"])
        assertTrue(Texte["ds.kurzText"] in texte())
        a.blaetter.zurueck()
        // Two back steps leave the privacy page and then the About page.
        a.blaetter.zurueck()

        tippe(Texte["empfehlen.titel"])
        // Decodes the last ImageView that holds a bitmap: pixels are copied row by row with a
        // stride of the width, then binarized and read with ZXing, which throws if it finds no
        // code.
        fun qr(): String {
            val b = (ansichten(a.window.decorView).filterIsInstance<ImageView>()
                .last { it.drawable is BitmapDrawable }.drawable as BitmapDrawable).bitmap
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
        }
        // Taps share and reads the text inside the chooser's wrapped EXTRA_INTENT, so shared text
        // and QR content can be compared.
        fun geteilt(): String? {
            tippe(Texte["teilen.titel"])
            return shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getStringExtra(Intent.EXTRA_TEXT)
        }
        // The default QR points at Dienste.updateUrl, the same value the @After hook restores.
        assertEquals("https://downloads.example/app.apk", qr())
        assertEquals(qr(), geteilt())
        // Choosing the other platform switches both the QR code and the shared text to an
        // app-store address.
        tippe("iPhone")
        assertTrue(qr().startsWith("https://apps.apple.com/"))
        assertEquals(qr(), geteilt())
        a.blaetter.zurueck()

        tippe(Texte["unterstuetzen.titel"])
        tippe(Texte["unterstuetzen.kopieren"])
        val ablage = a.getSystemService(ClipboardManager::class.java)
        // The copy button puts fixed account text on the clipboard and confirms with a toast.
        assertEquals("DE00000000000000000000", ablage!!.primaryClip!!.getItemAt(0).text)
        assertEquals(Texte["unterstuetzen.kopiert"], ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scrollBremseErinnertNachDenMinutenAufFeedSeiten() {
        a = Hilfe.starte()
        einstellungen("einst.wohlbefinden")
        tippe(Texte["bremse.titel"])
        // The minutes option label is the text with {count} replaced by 15.
        tippe(Texte["bremse.minuten"].replace("{count}", "15"))
        a.blaetter.alleZu()
        aufSeite()
        // Twenty minutes on an ordinary page bring no reminder, so time on it does not count.
        uhr.idleFor(Duration.ofMinutes(20))
        assertNull(dialogText())
        // Reporting a feed address starts the count.
        ort("https://www.youtube.com/feed")
        uhr.idleFor(Duration.ofMinutes(14))
        assertNull(dialogText())
        // 14 minutes plus 62 seconds is 15:02 after the feed address, so the 15-minute reminder is
        // due.
        uhr.idleFor(Duration.ofSeconds(62))
        assertEquals(Texte["scroll.erinnerung"].replace("{minuten}", "15"), dialogText())
    }

    @Test
    fun bremseRuhtOhneSchalterUndZaehltJeFeedNeu() {
        a = Hilfe.starte()
        a.blaetter.alleZu()
        // Minutes are set but the brake stays off, so twenty minutes on a feed bring nothing.
        Einst.scrollMinuten = 15
        aufSeite()
        ort("https://m.youtube.com/")
        uhr.idleFor(Duration.ofMinutes(20))
        Einst.scrollBremse = true
        uhr.idleFor(Duration.ofMinutes(10))
        // Turning the switch on mid-feed and then moving to another feed host restarts the count.
        ort("https://www.tiktok.com/")
        uhr.idleFor(Duration.ofMinutes(10))
        // Twenty minutes have passed since the switch went on, but only ten on this feed, so there
        // is still no reminder.
        assertNull(dialogText())
        // 10 minutes plus 302 seconds is 15:02 on the second feed, so the reminder fires.
        uhr.idleFor(Duration.ofSeconds(302))
        assertEquals(Texte["scroll.erinnerung"].replace("{minuten}", "15"), dialogText())
    }

    @Test
    fun updatePruefungBietetNeuereVersionAn() {
        // The check runs at startup, so the newer version must be announced before the activity
        // starts.
        Dienste.updateVersion = 2
        Dienste.updateName = "2.0"
        a = Hilfe.starte()
        Hilfe.warte { Texte["update.titel"] in texte() }
        assertTrue(Texte["update.text"].replace("{version}", "2.0") in texte())
        tippe(Texte["update.laden"])
        // The download button opens the update URL in the active tab.
        assertEquals("https://downloads.example/app.apk", a.aktiverTab.adresse)
    }

    @Test
    fun updateHoechstensTaeglichUndNurNeuerMitHttps() {
        val letzte = "update.letzteAbfrage"
        // Sets the service values and stamps the last check as one hour ago (3,600,000 ms) or as
        // 0. When the stamp is 0, it waits until the check writes a new one, then gives the result
        // time to reach the UI.
        fun start(version: Long, url: String, gefragt: Boolean): Boolean {
            Dienste.updateVersion = version
            Dienste.updateUrl = url
            Einst.prefs.edit().putLong(letzte, if (gefragt) System.currentTimeMillis() - 3_600_000 else 0).apply()
            a = Hilfe.starte()
            Hilfe.warte { gefragt || Einst.prefs.getLong(letzte, 0) != 0L }
            Thread.sleep(300)
            Hilfe.warte()
            return Texte["update.titel"] in texte()
        }
        // Version 1 matches the app's own version code, so no sheet appears.
        assertFalse(start(1, "https://downloads.example/app.apk", false))
        // A newer version is still refused when its URL is plain http.
        assertFalse(start(2, "http://downloads.example/app.apk", false))
        // A check one hour ago blocks a new one.
        assertFalse(start(2, "https://downloads.example/app.apk", true))
        // 25 hours ago is more than a day, so the sheet must appear; otherwise warte throws.
        Einst.prefs.edit().putLong(letzte, System.currentTimeMillis() - 25 * 3_600_000L).apply()
        a = Hilfe.starte()
        Hilfe.warte { Texte["update.titel"] in texte() }
    }

    @Test
    fun debugBauSchreibtAbsturzNachAbsturzTxt() {
        val app = RuntimeEnvironment.getApplication() as NemoApp
        // Keeps the runner's handler so finally can restore it.
        val alt = Thread.getDefaultUncaughtExceptionHandler()
        var weiter: Throwable? = null
        // Records whatever the app's handler passes on.
        val eigener = Thread.UncaughtExceptionHandler { _, e -> weiter = e }
        try {
            Thread.setDefaultUncaughtExceptionHandler(eigener)
            // With the debuggable flag cleared, onCreate must leave the default handler as it was.
            app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
            app.onCreate()
            assertSame(eigener, Thread.getDefaultUncaughtExceptionHandler())
            app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            app.onCreate()
            val fehler = IllegalStateException("Testabsturz")
            // Calling the installed handler writes absturz.txt and then hands the same throwable
            // to the handler that was set before.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), fehler)
            assertTrue(File(app.filesDir, "absturz.txt").readText().contains("IllegalStateException: Testabsturz"))
            assertSame(fehler, weiter)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(alt)
        }
    }
}
