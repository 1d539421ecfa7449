/*
 * Tests page actions end to end on a freshly started MainActivity. The actions are clean sharing,
 * finding a cancellation path, link previews on long press, camera scans, per-site blocker
 * exceptions and page appearance settings. Helpers open the menu, tap by text or description, and
 * connect WebExtension ports as Gecko would. Replies are fed back through a port's delegate, and
 * the messages in port.gesendet are inspected. Checks on the page script's "stil" message and the
 * background's "konfig" message show that settings reach both the open page and the extension.
 */
package com.calmelin.nemo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession.ContentDelegate.ContextElement
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** Teilen, Kündigen, Link-Vorschau, Kamera, Blocker je Seite, Seitenbild. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SeitenaktionenTest {

    private lateinit var a: MainActivity

    /**
     * Non-text views map to null and are dropped, so only TextView strings remain.
     */
    private fun texte(v: View) = ansichten(v).mapNotNull { (it as? TextView)?.text?.toString() }.toList()

    /** Tippt, was diesen Text oder diese Beschreibung trägt, sonst seinen nächsten antippbaren Vorfahren. */
    private fun tippe(text: String, wurzel: View = a.window.decorView) {
        // Matches either the visible text or the content description. It taps a clickable match if
        // there is one, otherwise the nearest clickable ancestor of the first match, and throws if
        // nothing matches.
        val treffer = ansichten(wurzel).filter { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
        (treffer.firstOrNull { it.isClickable } ?: generateSequence(treffer.first()) { it.parent as? View }.first { it.isClickable })
            .performClick()
        Hilfe.warte()
    }

    /** Menü öffnen und die Zeilen (Schlüssel) nacheinander antippen, Unterlisten eingeschlossen. */
    private fun menue(vararg zeilen: String) {
        tippe(Texte["menue.titel"])
        // The popup's view is taken once, right after opening, so every row given is looked up in
        // that same popup, submenus included.
        val fenster = shadowOf(a.application).latestPopupWindow.contentView
        zeilen.forEach { tippe(Texte[it], fenster) }
    }

    /** Startet und öffnet die Seite, wie ein Nutzer sie eintippt. */
    private fun oeffne(adresse: String, titel: String): NemoTab {
        // Each call starts a new activity. The first EditText in the window is taken to be the
        // address bar.
        a = Hilfe.starte()
        a.blaetter.alleZu()
        val feld = ansichten(a.window.decorView).filterIsInstance<EditText>().first()
        feld.setText(adresse)
        feld.onEditorAction(EditorInfo.IME_ACTION_GO)
        Hilfe.warte { a.aktiverTab.seitenTitel == titel }
        return a.aktiverTab
    }

    /** Verbindet, wie Gecko es täte, den Kanal des Seitenskripts oder den Port des Hintergrunds. */
    private fun kanal(tab: NemoTab, hintergrund: Boolean = false): WebExtension.Port {
        // poll() returns the built-in extension only if the result is already complete; the !!
        // turns an unfinished result into a failure.
        val ext = NemoApp.motor().webExtensionController
            .ensureBuiltIn("resource://android/assets/erweiterung/", "nemo@calmelin.com").poll()!!
        // The sender carries the tab's session and address, so the app treats messages on this
        // port as coming from that page.
        val port = WebExtension.Port("nemo", WebExtension.MessageSender(ext, tab.sitzung, tab.adresse))
        (if (hintergrund) ext.getMessageDelegate("nemo") else tab.sitzung.webExtensionController.getMessageDelegate(ext, "nemo"))!!
            .onConnect(port)
        Hilfe.warte()
        return port
    }

    /** Die Antwort des Seitenskripts (inhalt.js) auf die letzte Frage. */
    private fun antworte(port: WebExtension.Port, daten: String) {
        // Answers the most recent message the app sent on this port, reusing its id so the reply
        // is matched to that request.
        val id = port.gesendet.last().getInt("id")
        port.getDelegate()!!.onPortMessage(JSONObject("""{"typ":"antwort","id":$id,"daten":$daten}"""), port)
        Hilfe.warte()
    }

    private fun letzte(port: WebExtension.Port, typ: String) = port.gesendet.last { it.getString("typ") == typ }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun teilenOhneTrackingAnhaengsel() {
        oeffne(Hilfe.seite("/teilen", "Teilen") + "?utm_source=nl&id=7&FBCLID=x", "Teilen")
        menue("teilen.titel")
        val wahl = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, wahl.action)
        val senden = wahl.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Hilfe.adresse("/teilen") + "?id=7", senden.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun kuendigenFormularLinkOderSuche() {
        val tab = oeffne(Hilfe.seite("/vertrag", "Vertrag"), "Vertrag")
        val port = kanal(tab)
        menue("kuendigen.titel")
        // The menu entry first sends a "kuendigung" request to the page script; the dialog appears
        // only once an answer arrives.
        assertEquals("kuendigung", port.gesendet.last().getString("typ"))
        antworte(port, """["seite"]""")
        // An answer of ["seite"] means the current page, so the dialog shows the tab's own
        // address.
        assertEquals(Texte["kuendigen.gefunden"] + "\n\n" + tab.adresse, shadowOf(dialog()).message)

        val ziel = Hilfe.seite("/kuendigen", "Kündigen")
        menue("kuendigen.titel")
        // A ["link", address] answer shows that address and, as the wait below shows, also loads
        // it in the tab.
        antworte(port, """["link","$ziel"]""")
        assertEquals(Texte["kuendigen.seite"] + "\n\n" + ziel, shadowOf(dialog()).message)
        Hilfe.warte { tab.seitenTitel == "Kündigen" }

        menue("kuendigen.titel")
        // A null answer leads to the nothing-found dialog, whose positive button switches the tab
        // to a search ending in the cancellation keyword.
        antworte(port, "null")
        assertEquals(Texte["kuendigen.nichts"], shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Hilfe.warte()
        assertEquals(NemoTab.Anzeige.SUCHE, tab.anzeige)
        assertTrue(tab.suche.begriff.endsWith(Texte["kuendigen.suchwort"]))
    }

    @Test
    fun linkVorschauBeimLangenDruecken() {
        val tab = oeffne(Hilfe.seite("/links", "Links"), "Links")
        val ziel = Hilfe.seite("/ziel", "Ziel") + "?utm_source=a&id=3&gclid=b"
        fun druecke(t: NemoTab): View {
            // A long press on a redirect link from another site, with the real target URL-encoded
            // in its u parameter.
            t.sitzung.contentDelegate!!.onContextMenu(t.sitzung, 0, 0,
                ContextElement(null, "https://l.facebook.com/l.php?u=" + Uri.encode(ziel)))
            return shadowOf(dialog()).view
        }
        val vorschau = druecke(tab)
        // The preview shows the unwrapped target and its host. It counts 2 tracking parts,
        // utm_source and gclid, while id=3 is not counted.
        assertTrue(texte(vorschau).containsAll(listOf("127.0.0.1", ziel, Texte["link.tracking"].replace("{count}", "2"))))
        tippe(Texte["link.kopieren"], vorschau)
        val ablage = a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // Copying strips both tracking parameters and keeps only id=3.
        assertEquals(Hilfe.adresse("/ziel") + "?id=3", ablage)

        tippe(Texte["link.privat"], druecke(tab))
        Hilfe.warte { a.aktiverTab.seitenTitel == "Ziel" }
        val privat = a.aktiverTab
        assertTrue(privat.privat)
        // The private tab keeps the full target, tracking parameters included.
        assertEquals(ziel, privat.adresse)
        // Aus einem privaten Tab öffnet schon „neuer Tab" privat; den zweiten Knopf gibt es dort nicht.
        val dort = druecke(privat)
        assertFalse(Texte["link.privat"] in texte(dort))
        tippe(Texte["link.neuerTab"], dort)
        // The original tab, the private tab and this new one give three tabs, and the new one is
        // private too.
        assertEquals(3, TabVerwaltung.tabs.size)
        assertTrue(a.aktiverTab.privat)
    }

    private fun weiss(b: Int, h: Int) = Bitmap.createBitmap(b, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    private fun code(inhalt: String, art: BarcodeFormat, b: Int, h: Int) = weiss(b, h).apply {
        val m = MultiFormatWriter().encode(inhalt, art, b, h)
        // The encoded matrix is indexed [x, y]; each set cell becomes one black pixel on the white
        // bitmap of the same size.
        for (x in 0 until b) for (y in 0 until h) if (m[x, y]) setPixel(x, y, Color.BLACK)
    }

    /** Menü „Scannen", die System-Kamera schreibt [bild] in Kamera.fotoDatei und meldet Erfolg. */
    private fun fotografiere(bild: Bitmap) {
        menue("kamera.titel")
        val auftrag = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, auftrag.intent.action)
        // Writes the picture to the file the app asked the camera to fill, before the result is
        // delivered.
        Kamera.fotoDatei(a).outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers RESULT_OK to the pending camera request, as if the system camera had returned.
        shadowOf(a).receiveResult(auftrag.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun kameraLiestAdresseNummerUndText() {
        a = Hilfe.starte()
        a.blaetter.alleZu()
        // Camera permission is granted first, so the menu goes straight to the capture intent.
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)

        // Ein fester Inhalt: liest die Texterkennung im Muster etwas, fragt Nemo zwischen Adresse und Text.
        val qr = "http://127.0.0.1:9/qr"
        fotografiere(code(qr, BarcodeFormat.QR_CODE, 400, 400))
        Hilfe.warte { a.blaetter.offen }
        assertTrue(texte(a.window.decorView).containsAll(listOf(Texte["qr.unsicher"], Texte["qr.ip"])))
        tippe(Texte["qr.oeffnen"])
        // Choosing to open loads the scanned address unchanged and closes the sheet.
        assertEquals(qr, a.aktiverTab.adresse)
        assertFalse(a.blaetter.offen)

        fotografiere(code("4006381333931", BarcodeFormat.EAN_13, 600, 240))
        Hilfe.warte { a.aktiverTab.anzeige == NemoTab.Anzeige.SUCHE }
        // A product barcode must lead to a search for the product's name, not to a page.
        assertEquals("Alpenhof Vollmilch 3,5 %", a.aktiverTab.suche.begriff)

        fotografiere(weiss(1000, 240).apply {
            Canvas(this).drawText("Nemo liest vor", 40f, 150f, Paint().apply { textSize = 90f; isAntiAlias = true })
        })
        // A photo with only printed text must start reading it aloud.
        Hilfe.warte { Vorleser.zustand == Vorleser.Zustand.LIEST }
        // Die Sprachausgabe des Geräts meldet sich bereit und spricht.
        val tts = shadowOf(Vorleser::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(Vorleser) as TextToSpeech)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        Hilfe.warte { tts.lastSpokenText == "Nemo liest vor" }

        // A blank photo yields nothing. The hint sheet then offers the camera again, and tapping
        // it must start a new capture.
        fotografiere(weiss(400, 400))
        Hilfe.warte { a.blaetter.offen }
        assertTrue(Texte["kamera.hinweis"] in texte(a.window.decorView))
        tippe(Texte["kamera.titel"])
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).nextStartedActivityForResult.intent.action)
    }

    private fun konfig(port: WebExtension.Port) = letzte(port, "konfig").getJSONObject("konfig")

    @Test
    fun blockerAusnahmeAusMenueUndBericht() {
        val tab = oeffne(Hilfe.seite("/shop", "Shop"), "Shop")
        val hinten = kanal(tab, hintergrund = true)
        // The page is changed before the action, so the new title later proves the tab reloaded.
        Hilfe.seite("/shop", "Shop 2")
        menue("menue.schutz", "blocker.seiteAus")
        // The exception is stored as the host only, without port or path, in the background's
        // config.
        assertEquals("[\"127.0.0.1\"]", konfig(hinten).getJSONArray("ausnahmen").toString())
        Hilfe.warte { tab.seitenTitel == "Shop 2" }

        Hilfe.seite("/shop", "Shop 3")
        menue("menue.schutz", "wer.titel")
        tippe(Texte["blocker.seiteAn"])
        // The button in the report sheet removes the exception again, closes the sheet and reloads
        // the page.
        assertEquals(0, konfig(hinten).getJSONArray("ausnahmen").length())
        assertFalse(a.blaetter.offen)
        Hilfe.warte { tab.seitenTitel == "Shop 3" }

        menue("einst.titel")
        tippe(Texte["einst.gruppeSchutz"])
        tippe(Texte["blocker.standard"])
        // Choosing the standard level in the protection settings must show up as "standard" in the
        // next config message.
        assertEquals("standard", konfig(hinten).getString("stufe"))
    }

    @Test
    fun seitenbildErreichtOffeneSeitenUndErweiterung() {
        val tab = oeffne(Hilfe.seite("/artikel", "Artikel"), "Artikel")
        val port = kanal(tab)
        val hinten = kanal(tab, hintergrund = true)
        // Each setting must reach both the page script's latest "stil" message and the
        // background's latest config, with the same value.
        fun gilt(schluessel: String, wert: Any) {
            assertEquals(wert, letzte(port, "stil").getJSONObject("seite").get(schluessel))
            assertEquals(wert, konfig(hinten).getJSONObject("seite").get(schluessel))
        }
        menue("einst.titel")
        tippe(Texte["sehen.titel"])
        for ((text, schluessel) in listOf("dunkel.titel" to "seitenDunkel", "sehen.leseschrift" to "leseschrift",
            "sehen.zeilenabstand" to "zeilenabstand", "fokus.titel" to "ablenkungsfrei")) {
            tippe(Texte[text])
            gilt(schluessel, true)
        }
        tippe(Texte["sehen.graustufen"])
        gilt("farbfilter", "graustufen")
        a.blaetter.alleZu()
        // The quick action in the protection menu turns focus mode off again, without going
        // through the settings.
        menue("menue.schutz", "fokus.aus")
        gilt("ablenkungsfrei", false)

        menue("einst.titel")
        tippe(Texte["einst.gruppeSchutz"])
        tippe(Texte["formular.titel"])
        // After one tap each, form marking and cookie refusal must both be false.
        gilt("formularMarkieren", false)
        tippe(Texte["cookie.titel"])
        gilt("cookieAblehnen", false)
        tippe(Texte["sparen.titel"])
        assertTrue(konfig(hinten).getBoolean("sparen"))
        a.blaetter.alleZu()
        Hilfe.seite("/artikel", "Artikel mit Bildern")
        menue("menue.werkzeuge", "sparen.bilderLaden")
        assertEquals("bilder", port.gesendet.last().getString("typ"))
        // The page script answers the image request with true, after which the tab reloads to the
        // newly registered title.
        antworte(port, "true")
        Hilfe.warte { tab.seitenTitel == "Artikel mit Bildern" }
    }
}
